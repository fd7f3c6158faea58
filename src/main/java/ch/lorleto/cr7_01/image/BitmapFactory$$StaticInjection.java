package ch.lorleto.cr7_01.image;

import ch.lorleto.cr7_01.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class BitmapFactory$$StaticInjection extends StaticInjection {
	private Binding<DeviceUtils> _deviceUtils;

	/**
	 * Used internally to link bindings/providers together at run time according
	 * to their dependency graph.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(final Linker linker) {
		_deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("ch.lorleto.cr7_01.utils.DeviceUtils",
				BitmapFactory.class);
	}

	/**
	 * Used internally to inject static fields of the injectable class.
	 */
	@SuppressWarnings("synthetic-access")
	@Override
	public void inject() {
		// Sets the static field shared by every BitmapFactory. This must happen before the first
		// instance is constructed.
		BitmapFactory._deviceUtils = _deviceUtils.get();
	}

}
