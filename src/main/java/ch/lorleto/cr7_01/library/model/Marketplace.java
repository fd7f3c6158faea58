/*
 * Lists the possible marketplace values, including NONE for having none.
 */
package ch.lorleto.cr7_01.library.model;

public enum Marketplace
{
    AMAZON,
    GOOGLE,
    NONE
}
