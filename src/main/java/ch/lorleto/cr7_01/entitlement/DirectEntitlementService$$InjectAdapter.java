/*
 * Dagger binding that builds DirectEntitlementService through its constructor, with no member
 * injection. attach must run before anything else: it asks the linker for the five bindings the
 * constructor needs, each keyed by fully qualified class name. getDependencies then reports them
 * so the linker resolves them, and get pulls one instance from each and passes them in the
 * constructor's parameter order.
 */
package ch.lorleto.cr7_01.entitlement;

import ch.lorleto.cr7_01.configuration.SettingsService;
import ch.lorleto.cr7_01.signal.SignalFactory;
import ch.lorleto.cr7_01.utils.DeviceUtils;
import ch.lorleto.cr7_01.utils.HttpUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This class is an injection adapter and when called via its static dependency
 * injector class (henceforth "the provider"), provides an implementation of DirectEntitlementService with
 * dependencies filled via injection.
 */
public final class DirectEntitlementService$$InjectAdapter extends Binding<DirectEntitlementService> implements
      Provider<DirectEntitlementService> {
   private Binding<SignalFactory> signalFactory;
   private Binding<HttpUtils> httpUtils;
   private Binding<SettingsService> settingsService;
   private Binding<DeviceUtils> deviceUtils;
   private Binding<DirectEntitlementParser> xmlParser;

   public DirectEntitlementService$$InjectAdapter() {
      // The third argument, true, marks the binding as a singleton, in line with the @Singleton on
      // the service.
      super("ch.lorleto.cr7_01.entitlement.DirectEntitlementService",
            "members/ch.lorleto.cr7_01.entitlement.DirectEntitlementService", true,
            ch.lorleto.cr7_01.entitlement.DirectEntitlementService.class);
   }

   @Override
   public void attach(Linker linker) {
      signalFactory = (Binding<SignalFactory>) linker.requestBinding("ch.lorleto.cr7_01.signal.SignalFactory",
            ch.lorleto.cr7_01.entitlement.DirectEntitlementService.class);
      httpUtils = (Binding<HttpUtils>) linker.requestBinding("ch.lorleto.cr7_01.utils.HttpUtils",
            ch.lorleto.cr7_01.entitlement.DirectEntitlementService.class);
      settingsService = (Binding<SettingsService>) linker.requestBinding("ch.lorleto.cr7_01.configuration.SettingsService",
            ch.lorleto.cr7_01.entitlement.DirectEntitlementService.class);
      deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("ch.lorleto.cr7_01.utils.DeviceUtils",
            ch.lorleto.cr7_01.entitlement.DirectEntitlementService.class);
      xmlParser = (Binding<DirectEntitlementParser>) linker.requestBinding("ch.lorleto.cr7_01.entitlement.DirectEntitlementParser",
            ch.lorleto.cr7_01.entitlement.DirectEntitlementService.class);
   }

   @Override
   public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // All five go into getBindings rather than injectMembersBindings because they are
      // constructor arguments that get() requests.
      getBindings.add(signalFactory);
      getBindings.add(httpUtils);
      getBindings.add(settingsService);
      getBindings.add(deviceUtils);
      getBindings.add(xmlParser);
   }

   @Override
   public DirectEntitlementService get() {
      // Resolved values fill the parameters in declaration order; the parser, for example, comes
      // from a singleton binding, so it may be a shared instance.
      return new DirectEntitlementService(signalFactory.get(), httpUtils.get(), settingsService.get(),
            deviceUtils.get(), xmlParser.get());
   }
}
