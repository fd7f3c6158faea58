package ch.lorleto.cr7_01.content.overlays;

import ch.lorleto.cr7_01.content.IContent;
import ch.lorleto.cr7_01.foliomodel.Overlay;
import ch.lorleto.cr7_01.model.Article;

/**
 * View info for the view displayed on an overlay
 * 
 */
public interface IOverlayView extends IContent {
	/**
	 * The overlay model this view displays.
	 */
	Overlay getData();

	Article getArticle();

	/**
	 * Hook run after construction. Some implementations do nothing.
	 */
	void postInitialize();

	/**
	 * Resets the view back to an initial state. Example: de-selecting all radio
	 * or check boxes, restoring rich html or text editing fields, etc
	 */
	void resetToInitialState();
}
