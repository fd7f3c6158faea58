/*
 * Builds FolioViewGestureListener instances for the Dagger object graph. attach resolves the
 * Context binding through the linker, getDependencies reports that binding, and get constructs a
 * listener from the resolved Context. attach must run before get, because context is null until
 * then.
 */
package ch.lorleto.cr7_01.folioview.gesture;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that constructs {@link FolioViewGestureListener} from a {@link Context}.
 */
public final class FolioViewGestureListener$$InjectAdapter extends Binding<FolioViewGestureListener> implements Provider<FolioViewGestureListener> {
	private Binding<Context> context;

	public FolioViewGestureListener$$InjectAdapter() {
		// The third argument marks the binding as singleton-scoped.
		super("ch.lorleto.cr7_01.folioview.gesture.FolioViewGestureListener", "members/ch.lorleto.cr7_01.folioview.gesture.FolioViewGestureListener", true, FolioViewGestureListener.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		context = (Binding<Context>) linker.requestBinding("android.content.Context", FolioViewGestureListener.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> injectable, Set<Binding<?>> dependencies) {
		injectable.add(context);
	}

	@Override
	public FolioViewGestureListener get() {
		// Each call constructs a new listener, and this method caches nothing.
		return new FolioViewGestureListener(context.get());
	}
}
