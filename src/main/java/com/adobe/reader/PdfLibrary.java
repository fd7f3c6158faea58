/*
 * Owns native PDF library setup and a path-keyed cache of reference-counted PdfDocument objects.
 * newPdfDocument hands out documents and raises their counts, and releasePdfDocument lowers them,
 * closing and evicting a document at zero. Rendering calls onGetPageBitmap, which moves an extra
 * hold onto the document being rendered. Viewer-backed calls such as worker posting, cache
 * trimming and DPI pass through to the viewer when one exists.
 */
package com.adobe.reader;

import android.content.Context;

import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;

import java.util.concurrent.ConcurrentHashMap;

public class PdfLibrary {
	/**
	 * These fields are static, so every PdfLibrary instance shares them; a later constructor or
	 * close() affects all instances.
	 */
	private static ConcurrentHashMap<String, PdfDocument> _pdfDocMap = null;
	private static PdfDocument _currentPdf = null;
	private static ARViewer _arViewer = null;
	private static Context _appContext = null;
	private static boolean _initialized = false;

	public PdfLibrary(Context context) {
		if (context != null) {
			// Retrieve the path of the extracted native library
			String libPath = context.getApplicationInfo().dataDir + "/lib/libAdobeReader.so";
			// If native initialization fails, the error is logged and the library stays
			// uninitialized, so newPdfDocument returns null and the viewer-backed calls do
			// nothing.
			_initialized = JNIInitializer.ensureInit(libPath);
			if (_initialized) {
				_appContext = context;
				ARApp.init(_appContext);
				_pdfDocMap = new ConcurrentHashMap<String, PdfDocument>();
				_arViewer = new ARViewer(_appContext, this);
			} else {
				DpsLog.e(DpsLogCategory.PDF, "PdfLibrary initialization failed.");
			}
		} else {
			throw new NullPointerException("context was null");
		}
	}

	public synchronized void close() {
		if (_initialized) {
			// Drops the current document's extra hold first, then tears down the viewer and the
			// map. Later calls find null fields and do nothing until a new instance initializes.
			releasePdfDocument(_currentPdf);
			_currentPdf = null;
			if (_arViewer != null) {
				_arViewer.close();
				_arViewer = null;
			}
			if (_pdfDocMap != null) {
				_pdfDocMap.clear();
				_pdfDocMap = null;
			}
			ARApp.close();
			_appContext = null;
			_initialized = false;
		}
	}

	/**
	 * Create a PdfDocument instance with a filePath to a local PDF file. The
	 * real PDF loading and rendering is deferred until the user calls
	 * PdfDocument.getPageBitmap() method.
	 * 
	 * @param filePath
	 *            The path to the PDF document file.
	 * @return The PdfDocument object instance, or null if the library is not
	 *         initialized
	 */
	public synchronized PdfDocument newPdfDocument(String filePath) {
		PdfDocument pdf = null;

		if (filePath == null || filePath.isEmpty()) {
			throw new IllegalArgumentException("PDF filePath argument is invalid.");
		}

		if (_initialized) {
			ARApp.getBitmapPool().onNewPDFDocument();
			// The map keeps one PdfDocument per path, so a repeat request returns the cached
			// object with its count raised. For example, two calls for a.pdf return one object
			// with a count of 2.
			pdf = _pdfDocMap.get(filePath);
			if (pdf == null) {
				pdf = new PdfDocument(this, filePath);
				_pdfDocMap.put(filePath, pdf);
			}
			pdf.AddRef();
		}
		return pdf;
	}

	public synchronized void releasePdfDocument(PdfDocument pdf) {
		if (_initialized && pdf != null) {
			// The document is closed and evicted only when its count reaches zero; Release()
			// throws if the count was already zero.
			if (pdf.Release() == 0) {
				DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.releasePdfDocument: %s", pdf.getFilePath());
				pdf.close();
				_pdfDocMap.remove(pdf.getFilePath());
			}
		}
	}

	public synchronized void onGetPageBitmap(PdfDocument pdf) {
		DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.onGetPageBitmap: %s", pdf.getFilePath());
		// Keeps one extra reference on the document that rendered last, so it stays open after its
		// callers release it. Switching documents releases the hold on the previous one.
		releasePdfDocument(_currentPdf); // release the last one
		_currentPdf = pdf;
		_currentPdf.AddRef();
	}

	/**
	 * The task is dropped without notice when there is no viewer, e.g. after close() or a failed
	 * initialization.
	 */
	public void postToWorkerThread(Runnable runnable) {
		if (_arViewer != null) {
			_arViewer.postToWorkerThread(runnable);
		}
	}

	public synchronized void releaseResources() {
		if (_initialized) {
			releasePdfDocument(_currentPdf);
			_currentPdf = null;
			// Once the current document's hold is dropped, any entry still in the map means a
			// caller never released it; the map is cleared anyway.
			if (!_pdfDocMap.isEmpty()) {
				DpsLog.w(DpsLogCategory.PDF, "PdfLibrary.releaseResources: PdfDocument leak is detected");
				_pdfDocMap.clear();
			}
			ARApp.getBitmapPool().onReleaseResource();
		}
	}

	public synchronized void trimCache(ARDocViewManager viewer) {
		if (_arViewer != null)
			_arViewer.trimCache(viewer);
	}

	public void setDPI(double desiredDisplayDpi) {
		if (_arViewer != null) {
			_arViewer.setDPI(desiredDisplayDpi);
		}
	}

	/**
	 * Returns 0 when no viewer exists.
	 */
	public double getDPI() {
		if (_arViewer != null)
			return _arViewer.getDPI();
		else
			return 0;
	}

	public PdfDocument getCurrentPdf() {
		return _currentPdf;
	}

}
