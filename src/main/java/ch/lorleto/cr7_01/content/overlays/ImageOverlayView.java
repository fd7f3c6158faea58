package ch.lorleto.cr7_01.content.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import ch.lorleto.cr7_01.content.AbstractBitmapView;
import ch.lorleto.cr7_01.content.AbstractRenderer;
import ch.lorleto.cr7_01.content.LoadPriority;
import ch.lorleto.cr7_01.foliomodel.Asset;
import ch.lorleto.cr7_01.foliomodel.Dimension;
import ch.lorleto.cr7_01.foliomodel.HorizontalJustification;
import ch.lorleto.cr7_01.foliomodel.ImageOverlay;
import ch.lorleto.cr7_01.foliomodel.RasterAsset;
import ch.lorleto.cr7_01.foliomodel.ScalingBehavior;
import ch.lorleto.cr7_01.foliomodel.VerticalJustification;
import ch.lorleto.cr7_01.image.PdfBitmap;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.model.Orientation;

/**
 * Draws an overlay bitmap into a rect inside the view and fills the rest with the overlay's
 * background color.
 */
public class ImageOverlayView extends AbstractBitmapView implements IOverlayView {
	private final Article _article;
	private final ImageOverlay _overlay;
	private final Dimension _overlayDimensions;
	private final Dimension _assetDimensions;

	private Rect _screenRect = new Rect();
	private Rect _cropBox = new Rect();

	private final Background _background = new Background();

	/**
	 * Article, overlay, asset and asset size are all required. A null throws
	 * IllegalArgumentException.
	 */
	public ImageOverlayView(Context context, Article article, ImageOverlay overlay, Asset asset,
			Orientation orientation, AbstractRenderer renderer, LoadPriority.ContentType type) {
		super(context, renderer, type);

		if (article == null) {
			throw new IllegalArgumentException("Article is null");
		}
		if (overlay == null) {
			throw new IllegalArgumentException("Overlay is null");
		}
		if (asset == null) {
			throw new IllegalArgumentException("Asset is null");
		}
		if (asset.size == null) {
			throw new IllegalArgumentException("Asset size is null");
		}

		_article = article;
		_overlay = overlay;
		_asset = asset;

		// Any orientation other than PORTRAIT uses the landscape bounds.
		if (orientation == Orientation.PORTRAIT) {
			_screenRect.set(0, 0, _overlay.portraitBounds.width(), _overlay.portraitBounds.height());
			_overlayDimensions = new Dimension(_overlay.portraitBounds.width(), _overlay.portraitBounds.height());
		} else {
			_screenRect.set(0, 0, _overlay.landscapeBounds.width(), _overlay.landscapeBounds.height());
			_overlayDimensions = new Dimension(_overlay.landscapeBounds.width(), _overlay.landscapeBounds.height());
		}

		// Update the rect (used when clamping)
		if (_asset instanceof RasterAsset) {
			// For raster assets, the size comes from the overlay's asset for this orientation,
			// which must have a size.
			final Asset pdfAsset = orientation == Orientation.PORTRAIT ? overlay.portraitAsset : overlay.landscapeAsset;
			if (pdfAsset.size == null) {
				throw new IllegalArgumentException("pdfAsset size is null");
			}
			_cropBox.set(0, 0, pdfAsset.size.width, pdfAsset.size.height);
			_assetDimensions = new Dimension(pdfAsset.size.width, pdfAsset.size.height);
		} else {
			_cropBox.set(0, 0, _asset.size.width, _asset.size.height);
			_assetDimensions = new Dimension(_asset.size.width, _asset.size.height);
		}

		// Set the scaling behavior and the declared size on the renderer
		_renderer.setScalingBehavior(_overlay.scalingBehavior);
		_renderer.setContentDeclaredSize(_overlayDimensions);
	}

	/**
	 * Called when size changes and we should recompute the internal screen rect
	 */
	@Override
	public synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Synchronized with onDraw so drawing never sees a half-updated screen rect.
		_screenRect.set(0, 0, w, h);
	}

	/**
	 * Overriding on draw to update the canvas rect if needed before drawing.
	 */
	@Override
	public synchronized void onDraw(Canvas canvas) {
		// Reconcile the canvas bitmap if needed
		if (_postedBitmap != null) {
			// The old bitmap is released before the posted one takes its place.
			if (_canvasBitmap != null) {
				_canvasBitmap.release();
				_canvasBitmap = null;
			}
			_canvasBitmap = _postedBitmap;
			_postedBitmap = null;
		}

		updateCanvasRect();

		// Always paint the background (for small bitmaps)
		paintBackgroundColor(canvas, _canvasBitmapRect, _overlay.backgroundColor);

		if (_canvasBitmap == null || _canvasBitmap.getBitmap() == null) {
			// We have to clip the canvas to the rect where we will render
			canvas.clipRect(_canvasBitmapRect, Region.Op.INTERSECT);

			// Always paint the background
			canvas.drawColor(_overlay.pdfBackgroundColor);
		} else {
			// Draw bitmap to canvas
			canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
		}
	}

	private void paintBackgroundColor(Canvas canvas, Rect r, int color) {
		// Top and bottom bands span the full width. The left and right bands cover only r.top to
		// r.bottom, so no band overlaps another.
		_background.above.set(0, 0, canvas.getWidth(), r.top);
		_background.bottom.set(0, r.bottom, canvas.getWidth(), canvas.getHeight());
		_background.left.set(0, r.top, r.left, r.bottom);
		_background.right.set(r.right, r.top, canvas.getWidth(), r.bottom);

		_background.paint.setColor(color);

		if (!_background.above.isEmpty()) {
			canvas.drawRect(_background.above, _background.paint);
		}
		if (!_background.left.isEmpty()) {
			canvas.drawRect(_background.left, _background.paint);
		}
		if (!_background.right.isEmpty()) {
			canvas.drawRect(_background.right, _background.paint);
		}
		if (!_background.bottom.isEmpty()) {
			canvas.drawRect(_background.bottom, _background.paint);
		}
	}

	private void updateCanvasRect() {
		// If the canvas has already been drawn to and it is a pdf bitmap, then
		// get the crop box from it
		Rect canvasCrop = null;
		if (_canvasBitmap instanceof PdfBitmap && _canvasBitmap.getBitmap() != null) {
			canvasCrop = ((PdfBitmap) _canvasBitmap).getCropBox();
		}
		// An empty crop box from the bitmap is ignored and the previous one is kept.
		if (canvasCrop != null && !canvasCrop.isEmpty()) {
			_cropBox.set(canvasCrop);
		}

		// If we are drawing the asset isomorphically, and the overlay is
		// isomorphic then we can just set the size to the screen rect
		if (_overlay.scalingBehavior == ScalingBehavior.ISOMORPHIC && _overlayDimensions.equals(_assetDimensions)) {
			_canvasBitmapRect.set(_screenRect);
		} else {
			// Compute the width and height relative scaling factors
			float xScalingFactor = !_cropBox.isEmpty() ? (float) _screenRect.width() / _cropBox.width() : 1;
			float yScalingFactor = !_cropBox.isEmpty() ? (float) _screenRect.height() / _cropBox.height() : 1;

			// Adjust the scaling factors based on the scaling behavior
			if (_overlay.scalingBehavior == ScalingBehavior.ISOMORPHIC) {
				// If we are force the scaling to be isomorphic, we take the
				// minimum scaling factor
				xScalingFactor = yScalingFactor = Math.min(xScalingFactor, yScalingFactor);
			} else if (_overlay.scalingBehavior != ScalingBehavior.ANISOMORPHIC) {
				// Otherwise we are in one size fits all mode..
				xScalingFactor = yScalingFactor = _scalingFactor;
			}

			// Calculate the rect width to draw the bitmap to
			final int xSize = Math.min(Math.round(xScalingFactor * _cropBox.width()), _screenRect.width());
			final int ySize = Math.min(Math.round(yScalingFactor * _cropBox.height()), _screenRect.height());

			final int top, left;
			if (_overlay.verticalJustification == VerticalJustification.TOP) {
				top = 0;
			} else if (_overlay.verticalJustification == VerticalJustification.BOTTOM) {
				top = _screenRect.height() - ySize;
			} else {
				// Anything other than TOP or BOTTOM is centered, and integer division rounds down.
				top = (_screenRect.height() - ySize) / 2;
			}

			if (_overlay.horizontalJustification == HorizontalJustification.LEFT) {
				left = 0;
			} else if (_overlay.horizontalJustification == HorizontalJustification.RIGHT) {
				left = _screenRect.width() - xSize;
			} else {
				left = (_screenRect.width() - xSize) / 2;
			}

			// Update the bitmap rect
			_canvasBitmapRect.set(left, top, left + xSize, top + ySize);
		}
	}

	@Override
	public ImageOverlay getData() {
		return _overlay;
	}

	@Override
	public Article getArticle() {
		return _article;
	}

	@Override
	public void resetToInitialState() {
		// Do nothing
	}

	@Override
	public void postInitialize() {
		// Do nothing
	}

	/**
	 * These rects and the paint are reused on every draw instead of being allocated each time.
	 */
	private class Background {
		public final Rect above = new Rect();
		public final Rect bottom = new Rect();
		public final Rect left = new Rect();
		public final Rect right = new Rect();
		public final Paint paint = new Paint();
	}
}
