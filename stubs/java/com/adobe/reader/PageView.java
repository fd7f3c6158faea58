package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.foliomodel.ScalingBehavior;
import ch.lorleto.cr7_01.pdf.PdfPageBitmapRequest;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the PDF engine's page view (the native page renderer of one PdfDocument). It renders
 * pages with Apache PDFBox on the ARViewer worker thread and answers each request exactly once
 * through PdfDocument.onPageBitmapReady(status, pageNum, bitmap, cropBox), the order in which the
 * sink reads them: status 0 with a bitmap of the request's srcRect size, or 1 when the file or page
 * cannot be rendered. A request that is cancelled (or whose document is closed) before its answer
 * is delivered gets no answer.
 */
public class PageView {

	private final PdfDocument _doc;
	/** Bumped by every cancel and close; a request posted before the bump delivers nothing. */
	private final AtomicInteger _generation = new AtomicInteger();
	/** Only used on the worker thread. */
	private PDDocument _pdf = null;
	private PDFRenderer _renderer = null;

	PageView(PdfDocument doc) {
		_doc = doc;
	}

	void openDocument(PdfPageBitmapRequest request) {
		post(request, true);
	}

	void getPageBitmap(PdfPageBitmapRequest request) {
		post(request, false);
	}

	void cancelGetPageBitmap() {
		_generation.incrementAndGet();
	}

	void closeDocument() {
		_generation.incrementAndGet();
		_doc.postToWorkerThread(new Runnable() {
			@Override
			public void run() {
				if (_pdf != null) {
					try {
						_pdf.close();
					} catch (IOException e) {
						DpsLog.w(DpsLogCategory.PDF, e, "PageView: closing %s failed", _doc.getFilePath());
					}
					_pdf = null;
					_renderer = null;
				}
			}
		});
	}

	void closeDocumentInternal() {
		closeDocument();
	}

	private void post(final PdfPageBitmapRequest request, final boolean open) {
		final int generation = _generation.get();
		_doc.postToWorkerThread(new Runnable() {
			@Override
			public void run() {
				if (generation != _generation.get()) {
					return;
				}
				Bitmap bitmap = null;
				try {
					if (open) {
						if (_pdf == null) {
							_pdf = Loader.loadPDF(new File(request.filePath));
							_renderer = new PDFRenderer(_pdf);
						}
						_doc.onOpened();
					}
					bitmap = render(request);
				} catch (IOException | RuntimeException e) {
					DpsLog.e(DpsLogCategory.PDF, e, "PageView: rendering %s page %d failed", request.filePath, request.pageNum);
				}
				if (generation == _generation.get()) {
					_doc.onPageBitmapReady(bitmap != null ? 0 : 1, request.pageNum, bitmap, null);
				}
			}
		});
	}

	/**
	 * Renders the srcRect part of the page. The whole page fills the request's frame: the declared
	 * size at the zoom level for page tiles, the srcRect itself for image overlays (fitted and
	 * centred when isomorphic). Returns null for an empty srcRect or a page that does not exist.
	 */
	private Bitmap render(PdfPageBitmapRequest request) throws IOException {
		Rect src = request.srcRect;
		if (_pdf == null || src == null || src.isEmpty() || request.pageNum < 0 || request.pageNum >= _pdf.getNumberOfPages()) {
			return null;
		}
		PDPage page = _pdf.getPage(request.pageNum);
		PDRectangle box = page.getCropBox();
		boolean turned = page.getRotation() % 180 != 0;
		float pageWidth = turned ? box.getHeight() : box.getWidth();
		float pageHeight = turned ? box.getWidth() : box.getHeight();

		float frameWidth = request.scalingBehavior == null ? (float) (request.declaredSize.width * request.zoomLevel) : src.width();
		float frameHeight = request.scalingBehavior == null ? (float) (request.declaredSize.height * request.zoomLevel) : src.height();
		float scaleX = frameWidth / pageWidth;
		float scaleY = frameHeight / pageHeight;
		float offsetX = 0;
		float offsetY = 0;
		if (request.scalingBehavior == ScalingBehavior.ISOMORPHIC) {
			scaleX = scaleY = Math.min(scaleX, scaleY);
			offsetX = (frameWidth - pageWidth * scaleX) / 2;
			offsetY = (frameHeight - pageHeight * scaleY) / 2;
		}

		int width = src.width();
		int height = src.height();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		// PDFBox clears the page area with the background colour; paper is white.
		graphics.setBackground(Color.WHITE);
		graphics.clearRect(0, 0, width, height);
		graphics.translate(offsetX - src.left, offsetY - src.top);
		_renderer.renderPageToGraphics(request.pageNum, graphics, scaleX, scaleY);
		graphics.dispose();

		Bitmap bitmap = ARApp.getBitmapPool().obtain(width, height);
		bitmap.setPixels(image.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height);
		return bitmap;
	}
}
