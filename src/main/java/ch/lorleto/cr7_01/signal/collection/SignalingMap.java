package ch.lorleto.cr7_01.signal.collection;

import java.util.Map;

/**
 * The map type of the model's keyed collections (folios, sections, parts, operations).
 */
public interface SignalingMap<K, V> extends Map<K, V> {
}
