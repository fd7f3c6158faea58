/*
 * Maps the library's store marketplace to the name reported in analytics.
 */
package ch.lorleto.cr7_01.analytics;

import ch.lorleto.cr7_01.library.model.Marketplace;

public enum AnalyticsMarketPlace {
    AMAZON_STORE("amazonStore"),
    ANDROID_STORE("androidStore"),
    /**
     * NONE prints as null, so callers must check for it before using the string.
     */
    NONE(null);

    String _marketPlace;

    AnalyticsMarketPlace(String marketPlace) {
        _marketPlace = marketPlace;
    }

    @Override
    public String toString() {
        return _marketPlace;
    }

    /**
     * GOOGLE maps to ANDROID_STORE and AMAZON to AMAZON_STORE; any other value, including null,
     * gives NONE.
     */
    public static AnalyticsMarketPlace getAnalyticsMarketplace(Marketplace marketplace) {
        AnalyticsMarketPlace result = NONE;
        if (marketplace == Marketplace.GOOGLE) {
            result = ANDROID_STORE;
        }
        else if (marketplace == Marketplace.AMAZON) {
            result = AMAZON_STORE;
        }

        return result;
    }
}
