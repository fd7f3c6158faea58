/*
 * Still-image overlay with an asset for each orientation, plus optional PDF thumbnails.
 */
package ch.lorleto.cr7_01.foliomodel;

public class ImageOverlay extends Overlay {
	public Asset portraitAsset;
	public Asset landscapeAsset;
	public Asset portraitPdfThumbnail;
	public Asset landscapePdfThumbnail;
	public String contentDescriptionForAutomation;
	/**
	 * Read as #RRGGBB (made opaque), #AARRGGBB or a decimal integer by the reader's int
	 * conversion.
	 */
	public int backgroundColor;
	public int pdfBackgroundColor;
	public HorizontalJustification horizontalJustification;
	public VerticalJustification verticalJustification;
	public ScalingBehavior scalingBehavior;

	public ImageOverlay(String id) {
		super(id);
	}
}
