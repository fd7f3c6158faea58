/*
 * Supplies ViewControllerFactory instances to a Dagger object graph by field injection. attach
 * must run first: it asks the Linker for the SignalFactory and FolioViewUtils bindings and keeps
 * them in two fields. getDependencies reports both to the graph, and get builds the factory with
 * its no-argument constructor and then hands it to injectMembers, which copies each binding's
 * value into the factory's package-visible fields.
 */
package ch.lorleto.cr7_01.folioview.controller;

import ch.lorleto.cr7_01.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection adapter for the {@link ch.lorleto.cr7_01.folioview.controller.ViewControllerFactory}
 * class.
 */
public final class ViewControllerFactory$$InjectAdapter extends Binding<ViewControllerFactory> implements Provider<ViewControllerFactory>, MembersInjector<ViewControllerFactory> {
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<SignalFactory> _signalFactory;

  public ViewControllerFactory$$InjectAdapter() {
    // The third argument is true, matching the @Singleton annotation on ViewControllerFactory.
    super("ch.lorleto.cr7_01.folioview.controller.ViewControllerFactory", "members/ch.lorleto.cr7_01.folioview.controller.ViewControllerFactory", true, ViewControllerFactory.class);
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("ch.lorleto.cr7_01.signal.SignalFactory", ViewControllerFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("ch.lorleto.cr7_01.folioview.controller.FolioViewUtils", ViewControllerFactory.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These go into injectMembersBindings rather than getBindings because they fill fields after
    // construction and are not constructor arguments.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_folioViewUtils);
  }

  /**
   * {@inheritDoc}
   */
  @Override public ViewControllerFactory get() {
    ViewControllerFactory result = new ViewControllerFactory();
    // The fields are assigned only after the constructor returns, so the constructor cannot use
    // them.
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override public void injectMembers(ViewControllerFactory object) {
    // Both bindings are null until attach has run.
    object._signalFactory = _signalFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
  }

}
