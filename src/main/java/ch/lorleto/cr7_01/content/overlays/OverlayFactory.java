/*
 * Turns folio overlay model objects into the views that show them for a given article and
 * orientation. contentForOverlay picks a builder by the overlay's runtime type, and each builder
 * passes the new view the injected services it needs. The dependency graph writes those services
 * into the package-private fields before the factory is used. Hyperlink overlays are rewritten
 * into a synthetic button overlay and then take the button path. Multi-state views receive this
 * factory itself, and createStateView passes it on again to each StateView it builds.
 */
package ch.lorleto.cr7_01.content.overlays;

import android.content.Context;
import android.graphics.Rect;

import ch.lorleto.cr7_01.analytics.TrackerService;
import ch.lorleto.cr7_01.analytics.overlays.OverlayTracker;
import ch.lorleto.cr7_01.content.AssetView;
import ch.lorleto.cr7_01.content.CrossfadeView;
import ch.lorleto.cr7_01.content.IContent;
import ch.lorleto.cr7_01.content.LoadPriority;
import ch.lorleto.cr7_01.content.RendererFactory;
import ch.lorleto.cr7_01.content.overlays.binding.OverlayBindingActionService;
import ch.lorleto.cr7_01.content.overlays.web.WebOverlayView;
import ch.lorleto.cr7_01.foliomodel.Asset;
import ch.lorleto.cr7_01.foliomodel.ButtonOverlay;
import ch.lorleto.cr7_01.foliomodel.Dimension;
import ch.lorleto.cr7_01.foliomodel.HyperlinkOverlay;
import ch.lorleto.cr7_01.foliomodel.ImageOverlay;
import ch.lorleto.cr7_01.foliomodel.ImageSequenceOverlay;
import ch.lorleto.cr7_01.foliomodel.MultiStateOverlay;
import ch.lorleto.cr7_01.foliomodel.OnEventOverlayBinding;
import ch.lorleto.cr7_01.foliomodel.OpenLinkAction;
import ch.lorleto.cr7_01.foliomodel.Overlay;
import ch.lorleto.cr7_01.foliomodel.PdfAsset;
import ch.lorleto.cr7_01.foliomodel.RasterAsset;
import ch.lorleto.cr7_01.foliomodel.ScrollableFrameOverlay;
import ch.lorleto.cr7_01.foliomodel.VideoOverlay;
import ch.lorleto.cr7_01.foliomodel.WebviewOverlay;
import ch.lorleto.cr7_01.folioview.controller.FolioViewUtils;
import ch.lorleto.cr7_01.folioview.model.FolioViewModel;
import ch.lorleto.cr7_01.folioview.model.VideoOverlayViewModel;
import ch.lorleto.cr7_01.image.BitmapFactory;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.model.Orientation;
import ch.lorleto.cr7_01.pdf.PdfManager;
import ch.lorleto.cr7_01.signal.SignalFactory;
import ch.lorleto.cr7_01.utils.ActivityLifecycleService;
import ch.lorleto.cr7_01.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OverlayFactory {
    /**
     * These fields are filled by the generated injection adapter after construction, so none of
     * them is available in a constructor. They stay null if the class is created with new outside
     * the graph.
     */
    @Inject
    RendererFactory           _rendererFactory;
    @Inject
    FolioViewUtils            _folioViewUtils;
    @Inject
    BitmapFactory             _bitmapFactory;
    @Inject
    PdfManager                _pdfManager;
    @Inject
    FolioViewModel            _folioViewModel;
    @Inject
    ThreadUtils               _threadUtils;
    @Inject
    SignalFactory             _signalFactory;
    @Inject
    ActivityLifecycleService  _activityLifecycleService;
    @Inject
    OverlayBindingActionService _bindingService;
    @Inject
    TrackerService 			_trackerService;

    /**
     * The types are checked in a fixed order and the first match wins, so an overlay class that
     * extends another listed type takes whichever branch comes first. An unlisted overlay type, or
     * null, matches no branch and yields null, so callers must handle a missing view. The data
     * store reaches only the hyperlink, multi-state, button and web builders.
     */
    public IContent contentForOverlay(final Article article, final Overlay overlay, final IOverlayDataStore dataStore, final Orientation orientation, final Context context) {
        IContent content = null;

        if (overlay instanceof ImageOverlay) {
            content = contentForImageOverlay(article, (ImageOverlay) overlay, orientation, context);
        } else if (overlay instanceof HyperlinkOverlay) {
            content = contentForHyperlinkOverlay(article, (HyperlinkOverlay) overlay, dataStore, orientation, context);
        } else if (overlay instanceof MultiStateOverlay) {
            content = contentForContainerOverlay(article, (MultiStateOverlay) overlay, dataStore, orientation, context);
        } else if (overlay instanceof ButtonOverlay) {
            content = contentForButtonOverlay(article, (ButtonOverlay) overlay, dataStore, orientation, context);
        } else if (overlay instanceof WebviewOverlay) {
            content = contentForWebViewOverlay((WebviewOverlay) overlay, dataStore, orientation, context);
        } else if (overlay instanceof VideoOverlay) {
            content = contentForVideoOverlay(article, (VideoOverlay) overlay, orientation, context);
        } else if (overlay instanceof ScrollableFrameOverlay) {
            content = contentForScrollableFrameOverlay(article, (ScrollableFrameOverlay) overlay, orientation, context);
        } else if (overlay instanceof ImageSequenceOverlay) {
            content = contentForImageSequenceOverlay(article, (ImageSequenceOverlay) overlay, orientation, context);
        }
        return content;
    }

    /**
     * Returns null when the selected asset is neither a raster nor a PDF asset, and also when that
     * asset is null.
     */
    private IContent contentForImageOverlay(final Article article, final ImageOverlay imageOverlay, final Orientation orientation,
            final Context context) {
        // select asset and pdfThumbnail for orientation
        Asset bitmapAsset;
        Asset thumbnailAsset;
        // Any orientation other than PORTRAIT, including null, selects the landscape asset and the
        // landscape thumbnail.
        if (orientation == Orientation.PORTRAIT) {
            bitmapAsset = imageOverlay.portraitAsset;
            thumbnailAsset = imageOverlay.portraitPdfThumbnail;
        } else {
            bitmapAsset = imageOverlay.landscapeAsset;
            thumbnailAsset = imageOverlay.landscapePdfThumbnail;
        }

        IContent view = null;
        // A raster asset becomes a single AssetView loaded at overlay priority.
        if (bitmapAsset instanceof RasterAsset) {
            view = new AssetView(context, _rendererFactory.rendererForAsset(article, bitmapAsset), bitmapAsset, LoadPriority.ContentType.OVERLAY);
            // The automation description is optional and is applied only when the model sets one.
            if (imageOverlay.contentDescriptionForAutomation != null) {
                ((AssetView) view).setContentDescription(imageOverlay.contentDescriptionForAutomation);
            }
        } else if (bitmapAsset instanceof PdfAsset) {
            // A PDF asset becomes three layers of the same overlay, combined by a CrossfadeView:
            // an optional thumbnail, a full render and a viewport render. The thumbnail layer
            // stays null when there is no PDF thumbnail for this orientation, and the
            // CrossfadeView then receives null as its first layer.
            ImageOverlayView thumbnailView = null;
            if (thumbnailAsset != null) {
                thumbnailView = new ImageOverlayView(context, article, imageOverlay, thumbnailAsset, orientation, _rendererFactory.rendererForAsset(
                        article, thumbnailAsset),
                        LoadPriority.ContentType.OVERLAY_BACKGROUND);
            }

            // The full layer and the viewport layer differ only in the last flag passed to
            // rendererForPdfAsset and in their load priority.
            ImageOverlayView fullView = new ImageOverlayView(context, article, imageOverlay, bitmapAsset, orientation, _rendererFactory.rendererForPdfAsset(
                    article, (PdfAsset) bitmapAsset, true, false),
                    LoadPriority.ContentType.OVERLAY);

            ImageOverlayView viewportView = new ImageOverlayView(context, article, imageOverlay, bitmapAsset, orientation, _rendererFactory.rendererForPdfAsset(
                    article, (PdfAsset) bitmapAsset, true, true),
                    LoadPriority.ContentType.OVERLAY_VIEWPORT);

            view = new CrossfadeView(context, LoadPriority.ContentType.OVERLAY, thumbnailView, fullView, viewportView);
            if (imageOverlay.contentDescriptionForAutomation != null) {
                ((CrossfadeView) view).setContentDescription(imageOverlay.contentDescriptionForAutomation);
            }
        }
        return view;
    }

    private ButtonOverlayView contentForHyperlinkOverlay(final Article article, final HyperlinkOverlay hyperlinkOverlay, final IOverlayDataStore dataStore,
            final Orientation orientation, final Context context) {
        // The synthetic button keeps the hyperlink's id, both sets of bounds and its automation
        // description. It gets a single click binding that opens the hyperlink's URI with the
        // hyperlink's navigation-confirmation setting.
        ButtonOverlay buttonOverlay = new ButtonOverlay(hyperlinkOverlay.id);
        buttonOverlay.portraitBounds = hyperlinkOverlay.portraitBounds;
        buttonOverlay.landscapeBounds = hyperlinkOverlay.landscapeBounds;
        buttonOverlay.contentDescriptionForAutomation = hyperlinkOverlay.contentDescriptionForAutomation;
        OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
        binding.action = new OpenLinkAction(hyperlinkOverlay.uri, hyperlinkOverlay.requestNavigationConfirmation);
        buttonOverlay.bindings.add(binding);
        // The bounds for the current orientation size the state assets for both orientations. For
        // example, portrait bounds 300 wide and 80 high, built in portrait, give every state asset
        // a 300 x 80 dimension, including the landscape ones.
        Rect bounds;
        if (orientation == Orientation.PORTRAIT) {
            bounds = hyperlinkOverlay.portraitBounds;
        } else {
            bounds = hyperlinkOverlay.landscapeBounds;
        }
        // A state asset is created only when its URI is set; otherwise the button has no image for
        // that state.
        if (hyperlinkOverlay.upStateAssetUri != null) {
            buttonOverlay.portraitNormalAsset = buttonOverlay.landscapeNormalAsset = new RasterAsset(hyperlinkOverlay.upStateAssetUri, new Dimension(
                    bounds.width(), bounds.height()));
        }
        if (hyperlinkOverlay.downStateAssetUri != null) {
            buttonOverlay.portraitDownAsset = buttonOverlay.landscapeDownAsset = new RasterAsset(hyperlinkOverlay.downStateAssetUri, new Dimension(
                    bounds.width(), bounds.height()));
        }
        // Going through the button builder gives the hyperlink the same view and click handling as
        // a real button overlay.
        ButtonOverlayView buttonOverlayView = contentForButtonOverlay(article, buttonOverlay, dataStore, orientation, context);

        // disable own tracking
        buttonOverlayView.getTracker().setOwnTrackingEnabled(false);
        return buttonOverlayView;
    }

    private ButtonOverlayView contentForButtonOverlay(final Article article, final ButtonOverlay buttonOverlay, final IOverlayDataStore dataStore,
            final Orientation orientation, final Context context) {
        // A new view is created on each call and receives the binding, rendering, signal,
        // threading and tracking services.
        return new ButtonOverlayView(article, buttonOverlay, dataStore, context, orientation, _bindingService, _rendererFactory, _signalFactory, _threadUtils, _trackerService);
    }

    private MultiStateOverlayView contentForContainerOverlay(final Article article, final MultiStateOverlay containerOverlay, final IOverlayDataStore dataStore,
            final Orientation orientation, final Context context) {
        // This factory itself is passed in, along with a new slideshow task factory for each view.
        return new MultiStateOverlayView(article, containerOverlay, dataStore, context, orientation, this, _activityLifecycleService,
                new MultiStateOverlayView.PlaySlideshowTaskFactory(), _signalFactory, _threadUtils, _bindingService, _trackerService);
    }

    private VideoOverlayView contentForVideoOverlay(final Article article, final VideoOverlay videoOverlay, final Orientation orientation, final Context context) {
        // The video view is backed by the model that FolioViewModel holds for this overlay and
        // article. The cast assumes that model is a VideoOverlayViewModel and throws
        // ClassCastException for any other non-null type.
        return new VideoOverlayView(context, article, (VideoOverlayViewModel) _folioViewModel.getOverlay(videoOverlay, article), orientation,
                _bindingService);
    }

    private WebOverlayView contentForWebViewOverlay(final WebviewOverlay webviewOverlay, final IOverlayDataStore dataStore, final Orientation orientation, final Context context) {
        // Only the overlay, the data store and the context are used; the orientation is accepted
        // but not passed on.
        return new WebOverlayView(webviewOverlay, dataStore, context);
    }

    private ScrollableFrameOverlayView contentForScrollableFrameOverlay(final Article article, final ScrollableFrameOverlay scrollableFrameOverlay, final Orientation orientation,
            final Context context) {
        // Scrollable-frame and image-sequence views receive neither injected services nor the data
        // store.
        return new ScrollableFrameOverlayView(context, article, scrollableFrameOverlay, orientation);
    }

    private ImageSequenceOverlayView contentForImageSequenceOverlay(final Article article, final ImageSequenceOverlay imageSequenceOverlay,
            final Orientation orientation, final Context context) {
        return new ImageSequenceOverlayView(article, imageSequenceOverlay, context, orientation);
    }

    /**
     * Package-private helper that builds the view for one state of a multi-state overlay. The
     * owner overlay's tracker and this factory are passed through unchanged.
     */
    StateView createStateView(final Context context, final Article article, final MultiStateOverlay.State state, final IOverlayDataStore dataStore, final Orientation orientation,
    		final OverlayTracker ownerOverlayTracker) {
        return new StateView(context, article, state, dataStore, orientation, this, _folioViewUtils, _threadUtils, ownerOverlayTracker);
    }

}
