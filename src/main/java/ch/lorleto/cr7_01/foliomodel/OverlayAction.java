package ch.lorleto.cr7_01.foliomodel;

/**
 * What a binding does. It acts on the overlay with id targetId in the same article; null targets the
 * overlay that owns the binding.
 */
public abstract class OverlayAction {
	public String targetId;
}
