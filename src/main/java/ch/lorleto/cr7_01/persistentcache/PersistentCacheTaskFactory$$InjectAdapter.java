/*
 * Dagger binding that builds the singleton PersistentCacheTaskFactory and fills in its injected
 * fields. The linker first calls attach to look up the five dependency bindings by key.
 * getDependencies then reports them split into the constructor dependency and the field
 * dependencies. get constructs the factory with the executor and passes it to injectMembers for
 * the remaining four fields. The looked-up bindings live in this adapter's fields, so attach must
 * run before get or injectMembers.
 */
package ch.lorleto.cr7_01.persistentcache;

import ch.lorleto.cr7_01.image.BitmapFactory;
import ch.lorleto.cr7_01.utils.FileUtils;
import ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor;
import ch.lorleto.cr7_01.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PersistentCacheTaskFactory$$InjectAdapter extends Binding<PersistentCacheTaskFactory>
        implements Provider<PersistentCacheTaskFactory>, MembersInjector<PersistentCacheTaskFactory> {
	private Binding<BackgroundExecutor> parameter_executor;
	private Binding<FileUtils> field__fileUtils;
	private Binding<PersistentCacheUtils> field__persistentCacheUtils;
	private Binding<StreamFactory> field__streamFactory;
	private Binding<BitmapFactory> field__bitmapFactory;
    public PersistentCacheTaskFactory$$InjectAdapter() {
        // The first key is used to provide instances and the "members/" key to inject fields into
        // existing ones. The true flag marks the binding as a singleton, matching the class's
        // @Singleton.
        super("ch.lorleto.cr7_01.persistentcache.PersistentCacheTaskFactory", "members/ch.lorleto.cr7_01.persistentcache.PersistentCacheTaskFactory", true, PersistentCacheTaskFactory.class);
    }
    
    @SuppressWarnings("unchecked")
    @Override 
    public void attach(Linker linker) {
        parameter_executor = (Binding<BackgroundExecutor>) linker.requestBinding("ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor", PersistentCacheTaskFactory.class);
        field__fileUtils = (Binding<FileUtils>) linker.requestBinding("ch.lorleto.cr7_01.utils.FileUtils", PersistentCacheTaskFactory.class);
        field__persistentCacheUtils = (Binding<PersistentCacheUtils>) linker.requestBinding("ch.lorleto.cr7_01.persistentcache.PersistentCacheUtils", PersistentCacheTaskFactory.class);
        field__streamFactory = (Binding<StreamFactory>) linker.requestBinding("ch.lorleto.cr7_01.utils.factories.StreamFactory", PersistentCacheTaskFactory.class);
        field__bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("ch.lorleto.cr7_01.image.BitmapFactory", PersistentCacheTaskFactory.class);
    }
 
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) 
    {
        // Only the executor is a constructor argument, so it is the single provision dependency;
        // the other four are field dependencies.
        getBindings.add(parameter_executor);
        injectMembersBindings.add(field__fileUtils);
        injectMembersBindings.add(field__persistentCacheUtils);
        injectMembersBindings.add(field__streamFactory);
        injectMembersBindings.add(field__bitmapFactory);
    }
    
    @Override
    public PersistentCacheTaskFactory get() {
        
    	PersistentCacheTaskFactory persistentCacheTaskFactory = new PersistentCacheTaskFactory(parameter_executor.get());
    	
        // Fields are set only after the constructor returns, so the factory's constructor can rely
        // on the executor alone.
        injectMembers(persistentCacheTaskFactory);
        return persistentCacheTaskFactory;
    }
 
    @Override
    public void injectMembers(PersistentCacheTaskFactory o) 
    {
    	o._fileUtils = field__fileUtils.get();
    	o._persistentCacheUtils = field__persistentCacheUtils.get();
    	o._streamFactory = field__streamFactory.get();
    	o._bitmapFactory = field__bitmapFactory.get();
    }
    
}
