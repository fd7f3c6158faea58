package ch.lorleto.cr7_01.pdf;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.signal.SignalFactory;
import ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor;
import ch.lorleto.cr7_01.utils.concurrent.PrioritizedTaskScheduler;

import com.adobe.reader.PdfLibrary;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance per Dagger graph; the injected fields are set after the constructor returns, so the
 * constructor can use only the executor.
 */
@Singleton
public class PdfManager {

	BackgroundExecutor _backgroundExecutor;
	@Inject
	SignalFactory _signalFactory;

	PrioritizedTaskScheduler<Integer> _taskScheduler;

	@Inject
	public PdfManager(BackgroundExecutor backgroundExecutor) {
		// Do not create instances use Dagger Injection
		_backgroundExecutor = backgroundExecutor;
		_taskScheduler = new PrioritizedTaskScheduler<Integer>(_backgroundExecutor, 1);
	}

	public PdfLibrary getPdfLibrary() {
		return PdfLibraryHolder.instance;
	}

	/**
	 * The holder class delays creating the PdfLibrary until the first getPdfLibrary call. Class
	 * initialization makes sure that creation happens once, even across threads.
	 */
	private static class PdfLibraryHolder {
		public static final PdfLibrary instance = new PdfLibrary(MainApplication.getAppContext());
	}
}
