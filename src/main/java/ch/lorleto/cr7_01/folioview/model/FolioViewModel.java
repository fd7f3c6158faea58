package ch.lorleto.cr7_01.folioview.model;

import ch.lorleto.cr7_01.content.overlays.binding.OverlayBindingActionService;
import ch.lorleto.cr7_01.foliomodel.Overlay;
import ch.lorleto.cr7_01.foliomodel.SupportedOrientations;
import ch.lorleto.cr7_01.foliomodel.VideoOverlay;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.model.Folio;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * A {@link FolioViewModel} manages the active folio
 */
@Singleton
@ThreadSafe
public class FolioViewModel {
    private static final boolean ENABLE_ROTATION = false;

    /**
     * This is the current Folio in the FolioView
     */
    @GuardedBy("this") // all accesses to active folio occur through this object
    private volatile Folio _currentFolio = null;

    /**
     * This are the overlays currently in the folio view
     */
    @GuardedBy("_currentOverlays") // all accesses to current overlay occur through this object
    private final Map<Overlay, ContentViewModel<?>> _currentOverlays = new HashMap<Overlay, ContentViewModel<?>>();

    /**
     * This is the full screen video overlay. Is null if no previously selected video is in full screen
     */
    @GuardedBy("this") // all accesses to full screen video overlay occur through this object
    private VideoOverlayViewModel _fullscreenVideoOverlay = null;

    private OverlayBindingActionService _bindingService;

    @Inject
    public FolioViewModel(OverlayBindingActionService bindingService) {
        _bindingService = bindingService;
    }

    /**
     * Sets the current folio
     * 
     * @param currentFolio
     *            The folio to set as current folio
     */
    public synchronized void setCurrentFolio(Folio currentFolio) { 
        // The binding service is updated even when the folio is unchanged. The cleanup below runs
        // only when the folio really changes.
        _bindingService.setCurrentFolio(currentFolio);

        // Lock order is this, then _currentOverlays. getOverlay and removeOverlay take only the
        // inner lock, so keep this order to avoid deadlock.
        synchronized (_currentOverlays) { 
            // Setting the same folio again, or replacing null, keeps the cached overlay models.
            if (_currentFolio != null && _currentFolio != currentFolio) { // dispose all old overlays
                // Removes every listener from the old folio and its articles, so none of them keep
                // getting scroll position changes.
                _currentFolio.getScrollPositionChangedSignal().removeAll(); 

                for (Article a : _currentFolio.getArticles()) {
                    a.getScrollPositionChangedSignal().removeAll();
                }

                _currentOverlays.clear();
            }
        }

        _currentFolio = currentFolio;
    }


    /**
     * Returns the current folio
     * 
     * @return The current folio
     */
    public synchronized Folio getCurrentFolio() {
        return _currentFolio;
    }

    /**
     * Returns the view model of an overlay, creating it if needed
     * 
     * @param overlay
     *            The overlay whose view model is returned
     * @return The view model of the specified overlay, or null if the overlay type has none
     */
    public ContentViewModel<?> getOverlay(Overlay overlay, Article article) {
        ContentViewModel<?> result;
        // Lookup and creation happen under one lock, so concurrent callers for the same overlay
        // get the same model instance.
        synchronized (_currentOverlays) {
            result = _currentOverlays.get(overlay);

            if (result == null) { //Create the overlay model
                if (overlay instanceof VideoOverlay) {
                    result = new VideoOverlayViewModel((VideoOverlay)overlay, article);
                    _currentOverlays.put(overlay, result);
                } else {
                    // Only video overlays get a view model. Other types return null and nothing is
                    // cached, so every call repeats the check.
                    result = null;
                }         
            }
        }
        return result;
    }

    /**
     * Removes an overlay viewModel. Is called if an overlay leaves the folioview
     * 
     * @param overlay
     *            The overlay to remove
     */
    public void removeOverlay(Overlay overlay) {
        synchronized (_currentOverlays) {
            _currentOverlays.remove(overlay);
        }
    }

    /**
     * Sets the video overlay to display in full screen
     * 
     * @param overlay
     *            The video overlay to full screen
     */
    public synchronized void setFullscreenVideoOverlay(VideoOverlayViewModel overlay) {
        _fullscreenVideoOverlay = overlay;
    }

    /**
     * Returns the video overlay to be full screen
     * if active
     * 
     * @return The video overlay that should be full screen or null if no overlay is full screen at the moment
     */
    public synchronized VideoOverlayViewModel getFullscreenVideoOverlay() {
        return _fullscreenVideoOverlay;
    }

    /**
     * Returns the setting of the supported orientation
     */
    public SupportedOrientations getOrientationToRequest() {
        // Requires a current folio. With none set, this throws a NullPointerException.
        SupportedOrientations orientation = _currentFolio.getSupportedOrientations();

        // BOTH is narrowed to portrait so that a single fixed orientation is requested. Any other
        // value, including null, maps to NONE.
        if (orientation == SupportedOrientations.BOTH || orientation == SupportedOrientations.PORTRAIT_ONLY) {
            return SupportedOrientations.PORTRAIT_ONLY;
        } else if (orientation == SupportedOrientations.LANDSCAPE_ONLY) {
            return SupportedOrientations.LANDSCAPE_ONLY;
        }

        return SupportedOrientations.NONE;
    }
}
