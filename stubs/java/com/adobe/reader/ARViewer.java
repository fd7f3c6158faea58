package com.adobe.reader;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the PDF engine's viewer host: one worker thread on which every page of every
 * document is opened, rendered and closed (PageView posts its work here).
 */
public class ARViewer {

	private final ExecutorService _worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "ARViewer worker");
			thread.setDaemon(true);
			return thread;
		}
	});
	private double _dpi;

	public ARViewer(Context appContext, PdfLibrary library) {
		_dpi = appContext.getResources().getDisplayMetrics().densityDpi;
	}

	public void postToWorkerThread(Runnable runnable) {
		_worker.execute(runnable);
	}

	public void close() {
		_worker.shutdownNow();
	}

	public void trimCache(ARDocViewManager viewer) {
		postToWorkerThread(new Runnable() {
			@Override
			public void run() {
				ARApp.getBitmapPool().clear();
			}
		});
	}

	public void setDPI(double dpi) {
		_dpi = dpi;
	}

	public double getDPI() {
		return _dpi;
	}
}
