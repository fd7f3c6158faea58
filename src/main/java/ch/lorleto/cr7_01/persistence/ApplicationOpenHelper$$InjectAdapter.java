/*
 * Dagger binding that creates the ApplicationOpenHelper singleton. attach looks up bindings for
 * the Context, the UpgradeHelper and the superclass members. get then calls the constructor with
 * the Context and runs injectMembers. attach must run before get or injectMembers, because these
 * binding fields are null until then. Since _upgradeHelper is assigned after construction, it is
 * still unset while the constructor body runs.
 */
package ch.lorleto.cr7_01.persistence;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link ApplicationOpenHelper}.
 * 
 */
public final class ApplicationOpenHelper$$InjectAdapter extends Binding<ApplicationOpenHelper> implements Provider<ApplicationOpenHelper>, MembersInjector<ApplicationOpenHelper> {
	private Binding<Context> parameter_context;
	private Binding<UpgradeHelper> field__upgradeHelper;
	private Binding<OrmLiteSqliteOpenHelper> supertype;

	public ApplicationOpenHelper$$InjectAdapter() {
		super("ch.lorleto.cr7_01.persistence.ApplicationOpenHelper", "members/ch.lorleto.cr7_01.persistence.ApplicationOpenHelper", true, ApplicationOpenHelper.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		parameter_context = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationOpenHelper.class);
		field__upgradeHelper = (Binding<UpgradeHelper>) linker.requestBinding("ch.lorleto.cr7_01.persistence.UpgradeHelper", ApplicationOpenHelper.class);
		// Uses the members key of OrmLiteSqliteOpenHelper; the false and true arguments let it
		// resolve as a library binding even when it has no injectable members.
		supertype = (Binding<OrmLiteSqliteOpenHelper>) linker.requestBinding("members/com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper", ApplicationOpenHelper.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Only the Context is needed to construct the helper; the other two are used only for
		// member injection.
		getBindings.add(parameter_context);
		injectMembersBindings.add(field__upgradeHelper);
		injectMembersBindings.add(supertype);
	}

	@Override
	public ApplicationOpenHelper get() {
		ApplicationOpenHelper result = new ApplicationOpenHelper(parameter_context.get());
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(ApplicationOpenHelper object) {
		object._upgradeHelper = field__upgradeHelper.get();
		supertype.injectMembers(object);
	}

}
