/*
 * Device orientations as reported in analytics, each printing as its label.
 */
package ch.lorleto.cr7_01.analytics;

public enum AnalyticsOrientation {
    PORTRAIT("Portrait"),
    PORTRAIT_FLIPPED("PortraitFlipped"),
    LANDSCAPE("Landscape"),
    LANDSCAPE_FLIPPED("LandscapeFlipped"),
    /**
     * OTHER prints as null and counts as not flipped, so folio orientation mapping treats it as
     * unflipped.
     */
    OTHER(null);

    String _orientation;

    AnalyticsOrientation(String orientation) {
        _orientation = orientation;
    }

    @Override
    public String toString() {
        return _orientation;
    }

    public boolean isFlipped() {
        return this == PORTRAIT_FLIPPED || this == LANDSCAPE_FLIPPED;
    }
}
