package ch.lorleto.cr7_01.model;

import ch.lorleto.cr7_01.signal.Signal;

import java.util.List;

/**
 * A piece of downloadable content of the library: a Folio, a Section or a part of a Folio.
 */
public interface Content<T> {

	String getLocalStorageId();

	boolean isInstalled();

	long getDownloadSize();

	Signal<List<PropertyChange<T>>> getChangedSignal();
}
