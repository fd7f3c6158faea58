/*
 * Declares an empty type with no fields or methods, passed to KeyValidator.validateKey.
 */
package ch.lorleto.cr7_01.utils;

public class ModificationKey {

}
