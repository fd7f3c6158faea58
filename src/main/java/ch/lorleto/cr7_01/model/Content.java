package ch.lorleto.cr7_01.model;

/**
 * A piece of downloadable content of the library: a Folio, a Section or a part of a Folio.
 */
public interface Content<T> {
}
