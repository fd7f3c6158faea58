package ch.lorleto.cr7_01.folioview.controller;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.folioview.cache.ArticleCacheUtilities;
import ch.lorleto.cr7_01.folioview.view.ArticleInfoView;
import ch.lorleto.cr7_01.folioview.view.ArticleView;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.model.PropertyChange;
import ch.lorleto.cr7_01.model.vo.ArticleDescriptor;
import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.utils.factories.StreamFactory;
import ch.lorleto.cr7_01.utils.factories.ViewFactory;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 *	Controls the view of a single article: shows an info view until the article's manifest is loaded
 *  (or cached data is available), then displays the article content through an ArticleContentViewController.
 */
public class ArticleViewController implements ViewController, View.OnAttachStateChangeListener {
	
	@Inject ViewControllerFactory _controllerFactory;
	@Inject ViewFactory _viewFactory;
	@Inject StreamFactory _streamFactory;
	@Inject ArticleCacheUtilities _articleCacheUtilities;
	@Inject FolioViewUtils _folioViewUtils;
	
	private final ArticleView _articleView;
	private ArticleInfoView _articleInfoView;
	
	private Article _article = null;
	private int _index = -1;  
	
	private ArticleDescriptor _cachedArticle = null;
	
	private Context _context = null;
	private ArticleContentViewController _contentController = null;
	
	private int _distanceFromFocusArticle = Integer.MAX_VALUE;
	private boolean _visibleToUser = false;
	private int _nearWindowSize = 0;
	private int _farWindowSize = 0;
	private float _scale = 1;
	
	// If the article's content is updated when the view is detached we postpone the update to
	// the next time we're attached
	private AtomicBoolean _displayContentWhenAttach = new AtomicBoolean(false);

	/**
	 * Creates a new ArticleViewController with the specified distance from the focus and visibility to the user.
	 *
	 * @param article The article whose content is displayed.
	 * @param index The index of the article.
	 * @param context The Context used to create the views.
	 * @param distanceFromFocusArticle The distance from the article in focus.
	 * @param visibleToUser Whether the article is visible to the user.
	 * @param scale The content scale.
	 */
	ArticleViewController(Article article, int index, Context context, int distanceFromFocusArticle, boolean visibleToUser, float scale) {
		
		if (article == null || context == null) {
			throw new IllegalArgumentException("Article and Context must not be null");
		}
		
		MainApplication mainApplication = (MainApplication) context.getApplicationContext();
		mainApplication.getApplicationGraph().inject(this);
		
		_article = article;
		_index = index;
		_context = context;
		_scale = scale;
		_distanceFromFocusArticle = distanceFromFocusArticle;
		_visibleToUser = visibleToUser;
		
		// _viewFactory is only set by the inject() call above, so the view must be created after
		// injection and before initContentViews(), which uses _articleView.
		_articleView =  _viewFactory.createArticleView(_context);
		
		// Now that the injections have occurred and the _viewFactory and _articleView 
		// fields have been initialized, we can perform the methods that rely on those fields.
		initContentViews();
	}
	
	
	private void initContentViews() {
		_articleView.addOnAttachStateChangeListener(this);
		_cachedArticle = null;
		
		// Read the manifest state once, before the change handler is added. This snapshot lets the
		// re-check below spot a load that happened in between.
		boolean initialArticleManifestState = _article.isArticleManifestLoaded();
		
		if (!initialArticleManifestState) {
			File cacheRoot = _article.getRoot();
			_cachedArticle = _articleCacheUtilities.readCachedArticleData(cacheRoot);
		}	
		
		// Content can be built from the loaded manifest or from cached article data. With neither,
		// the info view is shown instead.
		if (initialArticleManifestState ||_cachedArticle != null) {
			displayArticleContent();
		} 
		
		addSignalHandlers();

		// If the manifest loaded between the snapshot and addSignalHandlers(), no change signal
		// will reach this controller, so the display is posted here.
		if (!initialArticleManifestState && _article.isArticleManifestLoaded()) {
			// article wasn't loaded when we read the cache but is now loaded, which means it got loaded before we were able to add the handler
			postDisplayArticleContent();
		}
		
		// Shares the lock with the content creation in displayArticleContent(). The info view is
		// added only while neither the manifest nor a content controller exists, so the two are
		// never shown together.
		synchronized (ArticleViewController.this) {
			if (!_article.isArticleManifestLoaded() && _contentController == null) {
				LayoutInflater inflater = (LayoutInflater) _context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				_articleInfoView = (ArticleInfoView) inflater.inflate(R.layout.view_article_info, null);
				_articleInfoView.setArticle(_article);
				FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				_articleView.addView(_articleInfoView, infoParams);
			}
		}
	}
	
	
	private void addSignalHandlers() {
		_article.getChangedSignal().add(_changeHandler);
	}
	
	private void removeSignalHandlers() {
		
		_article.getChangedSignal().remove(_changeHandler);
	}
	
	// whether on a different thread or on the UI thread, post it to the UI thread
	private void postDisplayArticleContent() {
		
		// The cached descriptor is cleared before posting, so the deferred display builds its
		// controller from the loaded manifest rather than the cache.
		_cachedArticle = null;
		
		// Android returns no Handler while the view is not attached to a window. In that case the
		// display waits for onViewAttachedToWindow.
		Handler uiHandler = _articleView.getHandler();
		
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					
					displayArticleContent();
				}
			});
		} else {
			DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, "ArticleView: no handler while attempting to post displayArticleContent");
			_displayContentWhenAttach.set(true);
		}
	}
	
	void displayArticleContent() {
		
		if (_contentController != null) {
			
			// An existing controller is updated in place. The cached descriptor is kept until the
			// manifest is loaded.
			_contentController.updateContent();
			
			if (_article.isArticleManifestLoaded()) {
				_cachedArticle = null;
			}
			
		} else {
			
			// Without current tiles nothing changes, and the info view (if any) stays until a
			// later call succeeds.
			if (_folioViewUtils.getCurrentArticleTiles(_article, _cachedArticle) != null) {
				
				synchronized (ArticleViewController.this) {
					
					if (_articleInfoView != null) {
						// The info view is removed before the content view is added, so the frame
						// only ever holds one of them.
						_articleView.removeAllViews();
						_articleInfoView.removeContent();
						_articleInfoView = null;
					}
					
	
					_contentController = _controllerFactory.createArticleContentController(_article, _cachedArticle, _context, _distanceFromFocusArticle, _visibleToUser, _scale);
					// Window sizes may have been set before this controller existed, so the stored
					// values are passed on here.
					_contentController.setNearAndFarWindowSize(_nearWindowSize, _farWindowSize);
					
					View view = _contentController.getView();
					FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
					_articleView.addView(view, frameParams);
				}
			}
		}	
	}
	
	public Article getArticle() {
		return _article;
	}
	
	/** 
	 * Removes the article content and stops listening for article changes
	 */
	public void removeContent() {
		if (_contentController != null) {
			_contentController.removeContent();
		}
		removeSignalHandlers();
	}

	void setDistanceFromFocusArticle(int newDistance, boolean visibleToUser) {
	
		// Stored so that a content controller created later starts with the current distance and
		// visibility.
		_distanceFromFocusArticle = newDistance;
		_visibleToUser = visibleToUser;
		
		if (_contentController != null) {
			_contentController.setDistanceFromFocusArticle(newDistance, visibleToUser);
		} else if (_articleInfoView != null) {
			_articleInfoView.setDistanceFromFocusArticle(newDistance);
		}
	}
	
	void setNearAndFarWindowSize(int nearSize, int farSize) {
		
		// Equal sizes are allowed; only near > far is rejected.
		if (nearSize > farSize) {
			throw new IllegalArgumentException("FAR window cannot be smaller than the NEAR window");
		}
		
		_nearWindowSize = nearSize;
		_farWindowSize = farSize;
		
		if (_contentController != null) {
			_contentController.setNearAndFarWindowSize(nearSize, farSize);
		}
	}
	
	void setImmediateVisibility(boolean visible) {
		
		if (_visibleToUser != visible) {
			
			_visibleToUser = visible;
			
			if (_contentController != null) {
				_contentController.setImmediateVisibility(visible);
			}
		}
	}
	
	void setScale(float scale) {
		
		// Only stored. It affects a content controller created after this call, not an existing
		// one.
		_scale = scale;
	}
	
	int getIndex(){
		return _index;
	}
	
	public void setArticleScaleToDefault() {
		
		if (_contentController != null) {
			_contentController.setContentScaleToDefault();
		}
	}
	

	// region Signal Handlers
	
	private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
		@Override
		public void onDispatch(List<PropertyChange<Article>> messages) {
			
			for (PropertyChange<Article> message : messages) {
			
				if (message.getPropertyName().equals("isArticleManifestLoaded")) {
					DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Article (%s) manifest is loaded", message.getChangedObject());
					postDisplayArticleContent();
					// One manifest-loaded change is enough; break so a batch posts at most one
					// display.
					break;
				}
			}
		}
	};
	
	// endregion
	
	@Override
	public View getView()
	{
		return _articleView;
	}

	@Override
	public void onViewAttachedToWindow(View v) {
		
		// compareAndSet clears the flag, so a deferred display runs once per postponed update even
		// across repeated attaches.
		if (_displayContentWhenAttach.compareAndSet(true, false)) {
			displayArticleContent();
		}
		
	}

	@Override
	public void onViewDetachedFromWindow(View v) {
		
	}
}
