package ch.lorleto.cr7_01.model;

import ch.lorleto.cr7_01.signal.collection.SignalingMap;

/**
 * Content that holds FolioParts, keyed by part id.
 */
public interface PartGroup<T> {

	SignalingMap<String, FolioPart<?>> getPartsMap();
}
