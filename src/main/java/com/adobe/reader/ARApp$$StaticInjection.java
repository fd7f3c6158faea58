/*
 * Supplies ARApp's static DeviceUtils field: attach requests the binding from the linker, and
 * inject later copies the bound instance into ARApp._deviceUtils, so attach must run first.
 */
package com.adobe.reader;

import ch.lorleto.cr7_01.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Static fields for com.adobe.reader.ARApp.
 */
public final class ARApp$$StaticInjection extends StaticInjection {
  private Binding<DeviceUtils> _deviceUtils;

  @Override public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("ch.lorleto.cr7_01.utils.DeviceUtils", ARApp.class);
  }

  @Override public void inject() {
    ARApp._deviceUtils = _deviceUtils.get();
  }
}
