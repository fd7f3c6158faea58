package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

import ch.lorleto.cr7_01.pdf.PdfPageBitmapRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reference-counted handle to one PDF file, allowing one pending page-bitmap request at a time and
 * fanning results out to attached sinks.
 */
public class PdfDocument {
	
	private final PdfLibrary _pdfLibrary;
	private final String _filePath;
	private final PageView _pageView;
	private int _refCount;
	private List<IPdfDocumentAdviseSink> _sinkList;
	private AtomicBoolean _renderPending;
	private volatile boolean _opened;

	/**
	 * Create a PdfDocument instance with a filePath to a local PDF file.
	 * 
	 * @param filePath
	 *            The path to the PDF document file.
	 */
	public PdfDocument(PdfLibrary pdfLibrary, String filePath) {
		_refCount = 0;
		_sinkList = new ArrayList<IPdfDocumentAdviseSink>();
		_renderPending = new AtomicBoolean(false);
		_opened = false;
		_pdfLibrary = pdfLibrary;
		_filePath = filePath;
		_pageView = new PageView(this);
	}

	public synchronized void AddRef() {
		_refCount++;
	}

	public synchronized int Release() {
		// Releasing more times than AddRef throws; a return of 0 tells the caller the last
		// reference is gone.
		if (_refCount <= 0) {
			throw new UnsupportedOperationException("Invalid refCount in PdfDocument.Release().");

		}
		return --_refCount;
	}

	public synchronized void attachSink(IPdfDocumentAdviseSink iPdfDocumentAdviseSink) {
		// Null sinks are ignored and the same sink is never added twice.
		if (iPdfDocumentAdviseSink != null) {
			if (!_sinkList.contains(iPdfDocumentAdviseSink)) {
				_sinkList.add(iPdfDocumentAdviseSink);
			}
		}
	}

	public synchronized void detachSink(IPdfDocumentAdviseSink iPdfDocumentAdviseSink) {
		if (iPdfDocumentAdviseSink != null) {
			if (_sinkList.contains(iPdfDocumentAdviseSink)) {
				_sinkList.remove(iPdfDocumentAdviseSink);
			}
		}
	}

	/*
	 * The actual doc open is deferred until the first getPageBitmap call.
	 */
	public boolean open() {
		return true;
	}

	public synchronized boolean isOpened() {
		return _opened;
	}

	public void close() {
		synchronized (this) {
			_renderPending.set(false);
			_opened = false;
		}
		_pageView.closeDocument();
	}

	public void postToWorkerThread(Runnable runnable) {
		if(_pdfLibrary != null)
			_pdfLibrary.postToWorkerThread(runnable);
		else
			throw new IllegalStateException("_pdfLibrary is null");
	}

	/*
	 * Like close(), but closes the page view through closeDocumentInternal().
	 */
	void closeInternal() {
		synchronized (this) {
			_renderPending.set(false);
			_opened = false;
		}
		_pageView.closeDocumentInternal();
	}

	public String getFilePath() {
		return _filePath;
	}

	/**
	 * Request the page bitmap described by the request, opening the document
	 * first if it is not opened yet. Only one request may be pending at a time.
	 * 
	 * @param request
	 *            PdfPageBitmapRequest object to carry over everything about the
	 *            request.
	 */
	public void getPageBitmap(PdfPageBitmapRequest request) {
		// Only the caller that flips the flag from false to true proceeds; a second request before
		// the result or a cancel throws rather than queuing.
		if (_renderPending.compareAndSet(false, true)) {
			// This makes this document the current one and releases the previous one
			_pdfLibrary.onGetPageBitmap(this);
			// The first request opens the document; onOpened() later sets the flag, so later
			// requests render directly.
			if (!_opened) {
				_pageView.openDocument(request);
			} else {
				_pageView.getPageBitmap(request);
			}
		} else {
			throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
		}
	}

	public void cancelGetPageBitmap() {
		// getAndSet forwards the cancel only when a request was pending, so repeated cancels do
		// nothing.
		if (_renderPending.getAndSet(false)) {
			_pageView.cancelGetPageBitmap();
		}
	}

	public void trimCache(ARDocViewManager viewer) {
		if (_pdfLibrary != null) {
			_pdfLibrary.trimCache(viewer);
		}
	}

	public synchronized void onOpened() {
		_opened = true;
	}

	public PageView getPageView() {
		return _pageView;
	}

	public void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox) {
		// The flag is cleared before sinks run so a sink can issue the next getPageBitmap from its
		// callback.
		_renderPending.set(false);
		// Create the snapshot before invoking callback list
		List<IPdfDocumentAdviseSink> snapshot = null;
		synchronized (this) {
			// Sinks are called on a copy, outside the lock, so they may attach or detach during
			// the callback.
			snapshot = new ArrayList<IPdfDocumentAdviseSink>(_sinkList);
		}
		for (IPdfDocumentAdviseSink sink : snapshot) {
			sink.onPageBitmapReady(status, pageNum, bitmap, cropBox);
		}
	}
}
