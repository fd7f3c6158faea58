package ch.lorleto.cr7_01.folioview.controller;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Binding for {@code FolioViewUtils}.
 * <p>
 * Note: This class was created automatically by Dagger. It should not
 * be modified by hand.
 */
public final class FolioViewUtils$$InjectAdapter extends Binding<FolioViewUtils> implements Provider<FolioViewUtils> {

  public FolioViewUtils$$InjectAdapter() {
    // The key strings must match the names other bindings request. true makes this a singleton
    // binding, matching @Singleton.
    super("ch.lorleto.cr7_01.folioview.controller.FolioViewUtils", "members/ch.lorleto.cr7_01.folioview.controller.FolioViewUtils", true, FolioViewUtils.class);
  }

  @Override
  public FolioViewUtils get() {
    // No members are injected here. The static DeviceUtils field is set separately by the static
    // injector.
    return new FolioViewUtils();
  }
}
