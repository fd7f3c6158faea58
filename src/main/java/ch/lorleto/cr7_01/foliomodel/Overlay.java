package ch.lorleto.cr7_01.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * An interactive element placed over the tiles of an article.
 */
public abstract class Overlay {
	public String id;
	/** Null means the overlay is not shown in that orientation. */
	public Rect portraitBounds;
	public Rect landscapeBounds;
	/** What this overlay's events trigger and which matches it follows; used by buttons and multi-state overlays. */
	public List<IOverlayBinding> bindings = new ArrayList<IOverlayBinding>();

	public Overlay(String id) {
		this.id = id;
	}
}
