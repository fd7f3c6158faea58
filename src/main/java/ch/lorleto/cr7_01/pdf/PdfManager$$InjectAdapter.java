package ch.lorleto.cr7_01.pdf;

import ch.lorleto.cr7_01.signal.SignalFactory;
import ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link PdfManager}.
 * 
 */
public final class PdfManager$$InjectAdapter extends Binding<PdfManager> implements Provider<PdfManager>, MembersInjector<PdfManager> {
	/**
	 * The executor is a constructor parameter and the signal factory a field injection.
	 * getDependencies lists them as a constructor binding and a members binding.
	 */
	private Binding<BackgroundExecutor> _backgroundExecutor;
	private Binding<SignalFactory> _signalFactory;

	public PdfManager$$InjectAdapter() {
		super("ch.lorleto.cr7_01.pdf.PdfManager", "members/ch.lorleto.cr7_01.pdf.PdfManager", true, PdfManager.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		// The key strings must equal the fully qualified class names. Renaming a class without
		// changing its key breaks linking.
		_backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor", PdfManager.class);
		_signalFactory = (Binding<SignalFactory>) linker.requestBinding("ch.lorleto.cr7_01.signal.SignalFactory", PdfManager.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		getBindings.add(_backgroundExecutor);
		injectMembersBindings.add(_signalFactory);
	}

	@Override
	public PdfManager get() {
		// The constructor runs first and injectMembers then sets the field. The field is set
		// only by that second step.
		PdfManager result = new PdfManager(_backgroundExecutor.get());
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(PdfManager object) {
		// Each call returns what the linked binding provides; singleton bindings return their
		// shared instance.
		object._signalFactory = _signalFactory.get();
	}

}
