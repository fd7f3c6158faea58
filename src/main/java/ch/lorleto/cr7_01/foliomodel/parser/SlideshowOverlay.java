/*
 * Holds a slideshow overlay's settings as public fields with preset defaults, plus separate asset
 * maps and layouts for portrait and landscape orientation; the class itself only stores these
 * values.
 */
package ch.lorleto.cr7_01.foliomodel.parser;

import android.graphics.Rect;

import ch.lorleto.cr7_01.foliomodel.Asset;
import ch.lorleto.cr7_01.foliomodel.Overlay;

import java.util.LinkedHashMap;
import java.util.List;

class SlideshowOverlay extends Overlay {

  public boolean crossFadeImages = true;
  public float crossFadeImageDelay = 0.5f;
  public boolean defaultSelected = true;
  public boolean autoStart = false;
  public float autoStartDelay = 0;
  public int loopCount = -1;
  public boolean reverseImageOrder = false;
  public boolean tapEnabled = true;
  public boolean swipeEnabled = true;
  public boolean swipeStop = false;
  public float autoTransitionDuration = 2;
  public boolean autoPlayStopAtLast = false;

  /**
   * LinkedHashMap iterates assets in insertion order; both maps and both layouts stay null until
   * assigned.
   */
  public LinkedHashMap<String, Asset> portraitAssets;
  public LinkedHashMap<String, Asset> landscapeAssets;
  public Layout portraitLayout;
  public Layout landscapeLayout;

  public SlideshowOverlay(String name) {
    super(name);
  }

  /**
   * Pairs one display rectangle with its list of buttons for a single orientation.
   */
  static final class Layout {
    public Rect displayBounds;
    public List<Button> buttons;
  }

  /**
   * Its ids, bounds and stopEnabled start as null or false.
   */
  static final class Button {
    public String targetId;
    public String defaultId;
    public String selectedId;
    public boolean stopEnabled;
    public Rect bounds;
  }
}
