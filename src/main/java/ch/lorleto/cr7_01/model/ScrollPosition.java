package ch.lorleto.cr7_01.model;

import java.io.Serializable;

/**
 * Immutable position in a folio: the pixel offset within the focused article, the window of
 * visible article indexes and the focused index. Equal by value.
 */
public class ScrollPosition implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final ScrollPosition BEGINNING = new ScrollPosition(0, 0, 0, 0);

    private final int _pixelOffset;
    private final int _firstIndex;
    private final int _lastIndex;
    private final int _focusIndex;

    public ScrollPosition(int pixelOffset, int firstIndex, int lastIndex, int focusIndex) {
        _pixelOffset = pixelOffset;
        _firstIndex = firstIndex;
        _lastIndex = lastIndex;
        _focusIndex = focusIndex;
    }

    public int getPixelOffset() {
        return _pixelOffset;
    }

    public int getFirstIndex() {
        return _firstIndex;
    }

    public int getLastIndex() {
        return _lastIndex;
    }

    public int getFocusIndex() {
        return _focusIndex;
    }

    /**
     * True when both positions show the same window of indexes.
     */
    public boolean equalsIntervalIndexWindow(ScrollPosition other) {
        return other != null && _firstIndex == other._firstIndex && _lastIndex == other._lastIndex;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ScrollPosition)) {
            return false;
        }
        ScrollPosition other = (ScrollPosition) obj;
        return _pixelOffset == other._pixelOffset && equalsIntervalIndexWindow(other) && _focusIndex == other._focusIndex;
    }

    @Override
    public int hashCode() {
        return ((_pixelOffset * 31 + _firstIndex) * 31 + _lastIndex) * 31 + _focusIndex;
    }
}
