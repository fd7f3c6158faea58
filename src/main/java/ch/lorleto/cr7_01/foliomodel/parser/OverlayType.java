package ch.lorleto.cr7_01.foliomodel.parser;

import ch.lorleto.cr7_01.foliomodel.ButtonOverlay;
import ch.lorleto.cr7_01.foliomodel.HyperlinkOverlay;
import ch.lorleto.cr7_01.foliomodel.ImageOverlay;
import ch.lorleto.cr7_01.foliomodel.ImageSequenceOverlay;
import ch.lorleto.cr7_01.foliomodel.MultiStateOverlay;
import ch.lorleto.cr7_01.foliomodel.Overlay;
import ch.lorleto.cr7_01.foliomodel.ScrollableFrameOverlay;
import ch.lorleto.cr7_01.foliomodel.VideoOverlay;
import ch.lorleto.cr7_01.foliomodel.WebviewOverlay;

/**
 * The kinds of overlay: their name is the "type" of an overlay in the folio format and the overlay
 * type reported to analytics. APPLICATION stands for links opened by the application itself.
 */
public enum OverlayType {
	IMAGE("image", ImageOverlay.class),
	BUTTON("button", ButtonOverlay.class),
	HYPERLINK("hyperlink", HyperlinkOverlay.class),
	SLIDESHOW("slideshow", MultiStateOverlay.class),
	IMAGE_SEQUENCE("imagesequence", ImageSequenceOverlay.class),
	SCROLLABLE_FRAME("scrollableframe", ScrollableFrameOverlay.class),
	VIDEO("video", VideoOverlay.class),
	WEBVIEW("webview", WebviewOverlay.class),
	APPLICATION("application", null);

	private final String _name;
	final Class<? extends Overlay> overlayClass;

	OverlayType(String name, Class<? extends Overlay> overlayClass) {
		_name = name;
		this.overlayClass = overlayClass;
	}

	/**
	 * @return the type of that name (any case), or null
	 */
	public static OverlayType fromString(String name) {
		for (OverlayType type : values()) {
			if (type._name.equalsIgnoreCase(name)) {
				return type;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return _name;
	}
}
