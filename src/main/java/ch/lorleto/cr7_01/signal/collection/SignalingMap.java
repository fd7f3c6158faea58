package ch.lorleto.cr7_01.signal.collection;

import ch.lorleto.cr7_01.signal.Signal;

import java.util.Collection;
import java.util.Map;

/**
 * A map that signals its changes: the keys put and the keys removed.
 */
public interface SignalingMap<K, V> extends Map<K, V> {

    Signal<Collection<K>> getPutSignal();

    Signal<Collection<K>> getRemoveSignal();
}
