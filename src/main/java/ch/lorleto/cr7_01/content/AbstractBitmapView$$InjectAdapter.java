/*
 * Fills the two injected fields of an AbstractBitmapView from Dagger's graph; the view's
 * constructor triggers this through inject(this). Dagger calls attach first to resolve one binding
 * per field by type key, then getDependencies to report them, then injectMembers to copy each
 * binding's value into the view.
 */
package ch.lorleto.cr7_01.content;

import ch.lorleto.cr7_01.persistentcache.PersistentCacheManager;
import ch.lorleto.cr7_01.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding to inject dependencies into AbstractBitmapView's fields. 
 */
public final class AbstractBitmapView$$InjectAdapter extends Binding<AbstractBitmapView> implements MembersInjector<AbstractBitmapView> {

    // Field bindings.
    private Binding<PersistentCacheManager> _persistentCacheManager;
    private Binding<ThreadUtils> _threadUtils;

    // Constructor.
    public AbstractBitmapView$$InjectAdapter() {
        // A null provide key with a members/ key makes this binding fill fields of existing
        // instances only; it is not a singleton.
        super(null, "members/ch.lorleto.cr7_01.content.AbstractBitmapView", false, AbstractBitmapView.class);
    }

    // Link the bindings with Dagger.
    @SuppressWarnings("unchecked")
	@Override
    public void attach(final Linker linker) {

        // Get field bindings.
    	_persistentCacheManager =
                (Binding<PersistentCacheManager>) linker.requestBinding(
                		"ch.lorleto.cr7_01.persistentcache.PersistentCacheManager", AbstractBitmapView.class);
    	_threadUtils =
                (Binding<ThreadUtils>) linker.requestBinding(
                		"ch.lorleto.cr7_01.utils.concurrent.ThreadUtils", AbstractBitmapView.class);
    }

    // Report the bindings needed for member injection.
    @Override
    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
        // Both go in the member set rather than the get set because they serve only field
        // injection.
        injectMembersBindings.add(_persistentCacheManager);
        injectMembersBindings.add(_threadUtils);
    }

    @Override
    public void injectMembers(final AbstractBitmapView object) {
        // This relies on attach having run first. The fields are package-private, which lets this
        // same-package adapter assign them directly.
        object._persistentCacheManager = _persistentCacheManager.get();
        object._threadUtils = _threadUtils.get();
    }    
}
