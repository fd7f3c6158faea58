/*
 * Dagger binding that provides PersistentCacheUtils by calling its no-argument constructor; it has
 * no dependencies or injected fields, so it overrides neither attach nor injectMembers.
 */
package ch.lorleto.cr7_01.persistentcache;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class PersistentCacheUtils$$InjectAdapter extends Binding<PersistentCacheUtils>
        implements Provider<PersistentCacheUtils> {
	
    public PersistentCacheUtils$$InjectAdapter() {
        super("ch.lorleto.cr7_01.persistentcache.PersistentCacheUtils", "members/ch.lorleto.cr7_01.persistentcache.PersistentCacheUtils", true, PersistentCacheUtils.class);
    }
    
    @Override
    public PersistentCacheUtils get() {
        
    	PersistentCacheUtils persistentCacheUtils = new PersistentCacheUtils();
 
        return persistentCacheUtils;
    }
}
