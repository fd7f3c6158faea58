package ch.lorleto.cr7_01.folioview.controller;

import ch.lorleto.cr7_01.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Static injector for {@code FolioViewUtils}.
 * <p>
 * Note: This class was created automatically by Dagger. It should not
 * be modified by hand.
 */
public final class FolioViewUtils$$StaticInjection extends StaticInjection {
    private Binding<DeviceUtils> _deviceUtils;

  @Override
  public void attach(Linker linker) {
      // Runs during linking, so inject() may only be called after attach().
      _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("ch.lorleto.cr7_01.utils.DeviceUtils", FolioViewUtils.class);
  }

  @Override
  public void inject() {
      // Sets the static field for all FolioViewUtils instances. Orientation lookups for folios
      // supporting both orientations need this to have run first.
      FolioViewUtils._deviceUtils = _deviceUtils.get();
  }
}
