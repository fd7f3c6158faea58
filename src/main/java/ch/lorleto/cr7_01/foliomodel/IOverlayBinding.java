package ch.lorleto.cr7_01.foliomodel;

/**
 * A rule of an overlay: an event that runs an action, or a match that sets an attribute.
 */
public interface IOverlayBinding {
}
