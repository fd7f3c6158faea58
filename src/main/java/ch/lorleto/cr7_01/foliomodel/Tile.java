package ch.lorleto.cr7_01.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * One page (or screen) of an article in one orientation.
 */
public class Tile {
	/** 0-based within the article. */
	public int index;
	/** In article-content coordinates. */
	public Rect bounds;
	public Asset content;
	public Asset browseThumbnail;
	/** Bottom to top in z-order. */
	public List<Overlay> overlays = new ArrayList<Overlay>();
}
