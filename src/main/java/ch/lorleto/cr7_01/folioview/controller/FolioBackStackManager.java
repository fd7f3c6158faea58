/*
 * Keeps a bounded stack of reading positions for a folio so the reader can navigate back to where
 * they were. The constructor subscribes to folio scroll changes and to each article's change
 * signal. Once an article's manifest is loaded, it also listens to that article's scroll changes
 * if its layout is horizontal, and it saves a position if that article has focus. Scroll changes
 * sent by anyone else call saveCurrentReadingPosition. goBackToLastSavedLocation pops the top
 * entry and restores the one below it, sending as this manager so the resulting signals are
 * ignored.
 */
package ch.lorleto.cr7_01.folioview.controller;

import ch.lorleto.cr7_01.foliomodel.Dimension;
import ch.lorleto.cr7_01.foliomodel.LayoutType;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.model.PropertyChange;
import ch.lorleto.cr7_01.model.ScrollPosition;
import ch.lorleto.cr7_01.signal.ChangeSignalMessage;
import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.signal.SignalFactory;

import java.util.List;
import java.util.Stack;

public class FolioBackStackManager {
	/**
	 * With 26 entries, a push makes 27 and the oldest entry is dropped, leaving 26.
	 */
	private static final int MAX_ELEMENTS = 26;
	/**
	 * Sentinel compared by reference in goBackToLastSavedLocation: an entry still holding this
	 * exact object skips restoring the article's scroll.
	 */
	private static final ScrollPosition DEFAULT_ARTICLE_POSITION = new ScrollPosition(-1,-1,-1,-1);
	
	private Folio _folio = null;
	
	FolioViewUtils _folioViewUtils;
	
	private Stack<ReadingPosition> _readingPositions = new Stack<ReadingPosition>();
	
	private final SignalFactory.SignalImpl<Void> _newPositionSavedSignal;
	private final SignalFactory.SignalImpl<Void> _navigatedBackSignal;
	
	FolioBackStackManager(Folio folio, SignalFactory signalFactory, FolioViewUtils folioViewUtils) {
		
		if (folio == null) {
			throw new IllegalArgumentException("Null Folio passed into FolioBackStackManager");
		}
		_folioViewUtils = folioViewUtils;
		_newPositionSavedSignal = signalFactory.createSignal();
		_navigatedBackSignal = signalFactory.createSignal();
		_folio = folio;
		_folio.getScrollPositionChangedSignal().add(_folioPositionChangedHandler);
		
		// Articles whose manifest is not yet loaded are handled later through _changeHandler and
		// parsedArticle.
		for (Article article : _folio.getArticles()) {
			
			article.getChangedSignal().add(_changeHandler);
			
			if (article.isArticleManifestLoaded()) {
				
				if (_folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL) {
					article.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);
				}
				if (_folio.getArticles().indexOf(article) == _folio.getScrollPosition().getFocusIndex()) {
					saveCurrentReadingPosition();
				}
				
			} 
			// else we can't do anything about the layout policy and we'll wait for it to be loaded
		}
	}

	/**
	 * Runs when an article's manifest finishes loading and repeats the constructor's steps for a
	 * loaded article.
	 */
	private void parsedArticle(Article article) {
		
		if (_folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL) {
			
			article.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);
		}
		
		if (_folio.getArticles().indexOf(article) == _folio.getScrollPosition().getFocusIndex()) {
			saveCurrentReadingPosition();
		}
	}
	
	private void saveReadingPosition(ReadingPosition readingPosition) {

		// Keep at most MAX_ELEMENTS positions, dropping the oldest one
		_readingPositions.push(readingPosition);
		// Index 0 of a Stack is its bottom, so this removes the oldest position.
		if (_readingPositions.size() > MAX_ELEMENTS) {
			_readingPositions.remove(0);
		}
		// Only signals when the stack holds at least two entries, that is, when going back is
		// possible.
		if (canGoToPreviousReadingPosition()) {
			_newPositionSavedSignal.dispatch(null);
		}
	}

	private void saveCurrentReadingPosition() {

		ReadingPosition lastReadingPosition;
		boolean shouldSave;
		
		// With an empty stack the comparison is against the current folio position itself, and
		// shouldSave starts true, so the first call always saves.
		if (_readingPositions.isEmpty()) {
			
			lastReadingPosition = new ReadingPosition();
			lastReadingPosition.folioPosition = _folio.getScrollPosition();
			shouldSave = true;
			
		} else {
			
			lastReadingPosition = _readingPositions.peek();
			shouldSave = false;
		}
		
		
		ScrollPosition lastFolioPosition = lastReadingPosition.folioPosition;
		int lastIndex = lastFolioPosition.getFocusIndex();
		
		ScrollPosition thisFolioPosition = _folio.getScrollPosition();
		int index = thisFolioPosition.getFocusIndex();

		ReadingPosition thisReadingPosition = new ReadingPosition();
		thisReadingPosition.folioPosition = lastFolioPosition;
		
		Dimension dimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);
		
		// For example, if the last focus was 2 and is now 5 with width 768, the folio position
		// becomes ScrollPosition(3840, 5, 5, 5).
		if (index != lastIndex) {
			
			lastFolioPosition = new ScrollPosition(index * dimensions.width, index, index, index);
			thisReadingPosition.folioPosition = lastFolioPosition;
			shouldSave = true;
		}
		// index is used directly, so the focus index must be a valid article index.
		Article thisArticle = _folio.getArticles().get(index);
		if(_folioViewUtils.getCurrentArticleLayoutPolicy(thisArticle, null) == LayoutType.HORIZONTAL){
	
			// An entry not saved from a horizontal article keeps DEFAULT_ARTICLE_POSITION with
			// first index -1, so any leftIndex of 0 or more takes the second branch and saves.
			ScrollPosition lastPosition = lastReadingPosition.articlePosition;
			int lastLeftIndex = lastPosition.getFirstIndex();
			ScrollPosition articlePosition = thisArticle.getScrollPosition();
			int leftIndex = articlePosition. getFirstIndex();
			int rightIndex = articlePosition. getLastIndex();
			// Example: last left page 4, now showing pages 1 to 2, so page 2 is saved at 2 *
			// width. A range touching the last page keeps the current position and saves only if
			// the focus changed.
			if (leftIndex < lastLeftIndex && rightIndex < lastLeftIndex) {
				thisReadingPosition.articlePosition = new ScrollPosition(rightIndex * dimensions.width, rightIndex, rightIndex, rightIndex);
				shouldSave = true;
			} else if (leftIndex > lastLeftIndex && rightIndex > lastLeftIndex) {
				thisReadingPosition.articlePosition = new ScrollPosition(leftIndex * dimensions.width, leftIndex, leftIndex, leftIndex);
				shouldSave = true;
			} else {
				thisReadingPosition.articlePosition = articlePosition;
			}
		}
		if (shouldSave) {
			saveReadingPosition(thisReadingPosition);
		}
	}

	public void goBackToLastSavedLocation() {

		// Needing two entries guarantees the stack is not empty after the pop, so peek has an
		// entry to restore.
		if (canGoToPreviousReadingPosition()) {
			_readingPositions.pop();
			ReadingPosition readingPosition = _readingPositions.peek();
			// Restores the article's page before the folio, so the folio lands on an article
			// already at its saved page.
			if (readingPosition.articlePosition != DEFAULT_ARTICLE_POSITION)
				_folio.getArticles().get(readingPosition.folioPosition.getFocusIndex()).setScrollPosition(readingPosition.articlePosition, this,true);
			_folio.setScrollPosition(readingPosition.folioPosition, this, true);
			_navigatedBackSignal.dispatch(null);
		}
	}

	public boolean canGoToPreviousReadingPosition() {
		return _readingPositions.size() >= 2;
	}
	

	// region Signal Handlers
	
	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioPositionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {

		@Override
		public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
			// Ignoring its own sender keeps positions restored by goBackToLastSavedLocation from
			// being pushed again.
			if (message.getSender() != FolioBackStackManager.this) {
				saveCurrentReadingPosition();
			}
		}
	};
	
	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _horizontalArticlePositionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {

		@Override
		public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
			if (message.getSender() != FolioBackStackManager.this) {
				saveCurrentReadingPosition();
			}
		}
	};	
	
	private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
		@Override
		public void onDispatch(List<PropertyChange<Article>> messages) {

			// Only the first isArticleManifestLoaded change in a batch is handled.
			for (PropertyChange<Article> message : messages) {

				if (message.getPropertyName().equals("isArticleManifestLoaded")) {
					parsedArticle(message.getChangedObject());
					break;
				}
			}
		}
	};
	// endregion
	
	// region Accessors
	public Signal<Void> getNewPositionSavedSignal() {
		// Dispatched with a null payload after a save that leaves at least two entries.
		return _newPositionSavedSignal;
	}

	public SignalFactory.SignalImpl<Void> getNavigatedBackSignal() {
		return _navigatedBackSignal;
	}
	// endregion
	
	private class ReadingPosition {
		/**
		 * folioPosition is always overwritten before an entry is pushed.
		 */
		public ScrollPosition folioPosition = ScrollPosition.BEGINNING;
		public ScrollPosition articlePosition = DEFAULT_ARTICLE_POSITION;
	}
	
}
