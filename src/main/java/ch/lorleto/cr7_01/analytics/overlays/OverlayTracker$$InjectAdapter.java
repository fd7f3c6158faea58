/*
 * Dagger members injector for OverlayTracker. attach asks the linker for the FolioViewUtils
 * binding, getDependencies reports it as a member-injection dependency, and injectMembers writes
 * the bound instance into the tracker's _folioViewUtils field. attach must run before
 * injectMembers, or the binding is still null.
 */
package ch.lorleto.cr7_01.analytics.overlays;

import ch.lorleto.cr7_01.folioview.controller.FolioViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} implementation which inject the members marked with the
 * {@link javax.inject.Inject} annotations
 * 
 */
public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker> implements
		MembersInjector<OverlayTracker> {
	private Binding<FolioViewUtils> _folioViewUtils;

	public OverlayTracker$$InjectAdapter() {
		// The null provide key, the "members/" key and false register field injection only, with
		// no provided or singleton instance.
		super(null,
				"members/ch.lorleto.cr7_01.analytics.overlays.OverlayTracker",
				false, OverlayTracker.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		_folioViewUtils = (Binding<FolioViewUtils>) linker
				.requestBinding("ch.lorleto.cr7_01.folioview.controller.FolioViewUtils",
						OverlayTracker.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_folioViewUtils);
	}

	@Override
	public void injectMembers(OverlayTracker object) {
		// Sets a package-visible field directly, which is why this class shares OverlayTracker's
		// package.
		object._folioViewUtils = _folioViewUtils.get();
	}

}
