package ch.lorleto.cr7_01.signal.collection;

import ch.lorleto.cr7_01.signal.SignalFactory;

import java.util.Collection;
import java.util.HashMap;

import javax.inject.Inject;

/**
 * The HashMap behind the model's keyed collections. No code listens to their changes, so none
 * are signalled.
 */
public class SignalingHashMap<K, V> extends HashMap<K, V> implements SignalingMap<K, V> {

    /** ApplicationModule lists this class under staticInjections, which needs an injected static field. */
    @Inject
    static SignalFactory _signalFactory;

    public void removeAll(Collection<K> keys) {
        keySet().removeAll(keys);
    }
}
