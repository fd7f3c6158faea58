package ch.lorleto.cr7_01.signal.collection;

import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.signal.SignalFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * A HashMap that signals the keys put and removed once the change is made. Instances are built
 * with new, so the factory comes by static injection.
 */
public class SignalingHashMap<K, V> extends HashMap<K, V> implements SignalingMap<K, V> {

    @Inject
    static SignalFactory _signalFactory;

    private final SignalFactory.SignalImpl<Collection<K>> _putSignal = _signalFactory.createSignal();
    private final SignalFactory.SignalImpl<Collection<K>> _removeSignal = _signalFactory.createSignal();

    @Override
    public Signal<Collection<K>> getPutSignal() {
        return _putSignal;
    }

    @Override
    public Signal<Collection<K>> getRemoveSignal() {
        return _removeSignal;
    }

    @Override
    public V put(K key, V value) {
        V old = super.put(key, value);
        _putSignal.dispatch(Collections.singletonList(key));
        return old;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        super.putAll(map);
        if (!map.isEmpty()) {
            _putSignal.dispatch(new ArrayList<K>(map.keySet()));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public V remove(Object key) {
        boolean had = containsKey(key);
        V old = super.remove(key);
        if (had) {
            _removeSignal.dispatch(Collections.singletonList((K) key));
        }
        return old;
    }

    /**
     * Removes every given key and signals the ones that were there.
     */
    public void removeAll(Collection<K> keys) {
        List<K> removed = new ArrayList<K>();
        for (K key : keys) {
            if (containsKey(key)) {
                super.remove(key);
                removed.add(key);
            }
        }
        if (!removed.isEmpty()) {
            _removeSignal.dispatch(removed);
        }
    }

    @Override
    public void clear() {
        List<K> removed = new ArrayList<K>(keySet());
        super.clear();
        if (!removed.isEmpty()) {
            _removeSignal.dispatch(removed);
        }
    }

    /**
     * A plain HashMap copy: changes made to the copy must not be signalled as changes of this map.
     */
    @Override
    public Object clone() {
        return new HashMap<K, V>(this);
    }
}
