package ch.lorleto.cr7_01.content.overlays;

import ch.lorleto.cr7_01.foliomodel.Overlay;

/**
 * This interface is used to abstract reading and writing data to overlays that
 * need to persist beyond the lifetime of the view that uses it.
 * 
 */
public interface IOverlayDataStore {
	/**
	 * Returns whatever was stored earlier for this overlay, so state can outlive the view.
	 */
	Object retrieveDataForOverlay(Overlay overlay);
	void storeDataForOverlay(Overlay overlay, Object data);
}
