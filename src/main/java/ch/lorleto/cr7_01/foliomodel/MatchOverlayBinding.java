package ch.lorleto.cr7_01.foliomodel;

/**
 * Sets attributeToSet on the overlay that owns this binding while the property propertyName of the
 * overlay overlayId (same article) equals value.
 */
public class MatchOverlayBinding implements IOverlayBinding {
	public String overlayId;
	public String propertyName;
	public String value;
	public String attributeToSet;
}
