/*
 * Static helpers that turn TrackEvent fields into the strings analytics events carry: the products
 * string, currency code and numeric price parsed from a displayed price, page names and a " |
 * "-separated event context. Context parts are shortened by trim, which cuts a string to a UTF-8
 * byte budget without splitting a code point. It also adjusts folio orientation to what a folio
 * supports and copies network and orientation from a source event onto a cached one.
 */
package ch.lorleto.cr7_01.analytics;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.foliomodel.SupportedOrientations;

import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.Locale;

public class AnalyticsEventHelper {
    /**
     * Limits are UTF-8 byte counts applied by trim, not character counts.
     */
    private static final int TRUNCATION_SIZE_FOR_SCREEN_ID      = 3;
    private static final int TRUNCATION_SIZE_FOR_OVERLAY_ID     = 25;
    private static final int TRUNCATION_SIZE_FOR_FOLIO_NUMBER   = 27;
    private static final int TRUNCATION_SIZE_FOR_STACK_TITLE    = 25;
    private static final int TRUNCATION_SIZE_FOR_EVENT_NAME     = 10;

    private static final String CHARSET                         = "UTF-8";


    //<editor-fold desc="Helpers for the products property">
    /**
     * Products property format (used when eventType = FOLIO_PURCHASE_START or FOLIO_PURCHASE_COMPLETE)
     * {purchaseType};{productId}[.{marketplace}][;{units};{unitPrice}]
     * Units and unit price are only added for FOLIO_PURCHASE_COMPLETE
     * @param event
     * @return a properly formatted string suitable for the products property of the event, or null for other events
     */
    public static String getProductsString(TrackEvent event) {
        String result = null;

        if (event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_START)
        || event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE)) {
            // Example: purchase type P, product "p1", marketplace androidStore, 2 units at "€
            // 1.95" gives "P;p1.androidStore;2;1.95" for a completed purchase and
            // "P;p1.androidStore" for a started one.
            result = String.format(Locale.US, "%s;%s", event.purchaseType, event.productId);

            if (event.marketplace != null && event.marketplace.toString().length() > 0) {
                result = String.format(Locale.US, "%s.%s", result, event.marketplace.toString());
            }
            if (event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE)) {
                String strPrice = getPriceFromFormattedPrice(event.formattedPrice);

                result = String.format(Locale.US, "%s;%d;%s", result, event.units, strPrice);
            }
        }

        return result;
    }

    private static Locale getLocaleOfFormattedPrice(String formattedPrice) {
        Locale currentLocale = null;

        // Strips digits, dots, commas, whitespace and plus signs, leaving the currency symbol or
        // code, e.g. "EUR 1,95" leaves "EUR".
        String currencySymbol = formattedPrice.replaceAll("[0-9.,\\s+]", "");
        Locale[] locales = NumberFormat.getAvailableLocales();

        // The first locale whose localized or default symbol equals the stripped text wins, so for
        // a symbol shared by several locales the order of the available locales decides.
        for (Locale candidate : locales) {
            // Match against the localized symbol first, then against the default symbol
            String candidateSymbol = NumberFormat.getCurrencyInstance(candidate).getCurrency().getSymbol(candidate);
            if (candidateSymbol.equals(currencySymbol) || NumberFormat.getCurrencyInstance(candidate).getCurrency().getSymbol().equals(currencySymbol)) {
                currentLocale = candidate;
                break;
            }
        }

        if (currentLocale == null) {
            // Falls back to the app's configured locale and logs the unmatched price.
            currentLocale = MainApplication.getAppContext().getResources().getConfiguration().locale;

            DpsLog.e(DpsLogCategory.ANALYTICS, "Could not detect locale of formatted price: %s; The following fallback locale will be used: %s.", formattedPrice, currentLocale.toString());
        }

        return currentLocale;
    }

    public static String getCurrencyCodeFromFormattedPrice(String formattedPrice) {
        // Example: "EUR 1.95" matches a locale whose currency symbol is "EUR", so the code of that
        // locale's currency is returned.
        return NumberFormat.getCurrencyInstance(getLocaleOfFormattedPrice(formattedPrice)).getCurrency().getCurrencyCode();
    }

    /**
     *
     * @param formattedPrice ex. '€ 1.95' or '1.95 €' or '1,95 €' or 'EUR 1.95' or 'EUR 1,95'
     * @return '1.95' or '1.95' or '1.95' or '1.95' or '1.95'
     */
    private static String getPriceFromFormattedPrice(String formattedPrice) {
        String trimmedPrice = formattedPrice.trim();
        String price;

        String currencySymbol = trimmedPrice.replaceAll("[0-9.,\\s+]", "");
        // With no symbol the stripped text is empty, indexOf returns 0 and the whole price is
        // kept.
        int currencySymbolIndex = trimmedPrice.indexOf(currencySymbol);

        // A symbol at the start is cut from the front; otherwise everything before it is kept,
        // e.g. "1,95 €" keeps "1,95 ".
        if (currencySymbolIndex == 0) {
            //EUR 1.95 or 1.95
            price = trimmedPrice.substring(currencySymbol.length());
        }
        else {
            //1.95 €
            price = trimmedPrice.substring(0, currencySymbolIndex);
        }
        price = price.trim();
        // Commas become dots, turning "1,95" into "1.95".
        price = price.replaceAll(",", ".");

        return price;
    }

    /**
     * A folio limited to one orientation reports that orientation, keeping only whether the device
     * is flipped: LANDSCAPE_ONLY with PORTRAIT_FLIPPED gives LANDSCAPE_FLIPPED; OTHER is not
     * flipped and maps to the plain form; any other setting passes the current orientation
     * through.
     */
    public static AnalyticsOrientation getOrientationForFolio(SupportedOrientations supportedOrientations, AnalyticsOrientation currentOrientation) {
        AnalyticsOrientation orientationForFolio = currentOrientation;
        if (supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) {
            if (currentOrientation.isFlipped()) {
                orientationForFolio = AnalyticsOrientation.LANDSCAPE_FLIPPED;
            }
            else {
                orientationForFolio = AnalyticsOrientation.LANDSCAPE;
            }
        }
        else if (supportedOrientations == SupportedOrientations.PORTRAIT_ONLY) {
            if (currentOrientation.isFlipped()) {
                orientationForFolio = AnalyticsOrientation.PORTRAIT_FLIPPED;
            }
            else {
                orientationForFolio = AnalyticsOrientation.PORTRAIT;
            }
        }

        return orientationForFolio;
    }
    //</editor-fold>

    public static void updateNetworkAndOrientationForCachedEvent(TrackEvent eventToUpdate, TrackEvent sourceEvent) {
        eventToUpdate.networkStatus = sourceEvent.networkStatus;

        //Handle orientation for Folio views
        if (TrackEventType.isFolioRelatedEvent(eventToUpdate.eventTypes.get(0))) {
            eventToUpdate.orientation = getOrientationForFolio(eventToUpdate.folioSupportedOrientations, sourceEvent.orientation);
        }
        else {
            eventToUpdate.orientation = sourceEvent.orientation;
        }
    }

    /**
     * Stack title is preferred over stack id, and neither is added without a folio number, e.g.
     * name "Text", folio "#5", stack id "s1" and no title gives "Text | #5 | s1".
     */
    public static String getOmniturePageName(TrackEvent event) {
        String currentName = event.getName();
        if (!Strings.isNullOrEmpty(event.folioNumber)) {
            currentName += " | " + event.folioNumber;
            if (!Strings.isNullOrEmpty(event.stackTitle)) {
                currentName += " | " + event.stackTitle;
            } else if (!Strings.isNullOrEmpty(event.stackId)) {
                currentName += " | " + event.stackId;
            }
        }

        return currentName;
    }

    //<editor-fold desc="Folio event context format">
    //Current: {eventName} | {folioNumber} | {stackTitle} | {screenIndex} | {overlayName}
    //Example: Text | #folioNumber | Stack Title | 434 | Euroindex
    public static String getEventContext(TrackEvent event) {
        String result;

        // Built from the first event type's short name; unlike the page name, every added part is
        // trimmed to its byte limit.
        result = event.eventTypes.get(0).getShortEventName();

        if ( result!= null && result.length() > 0) {
            if (!Strings.isNullOrEmpty(event.folioNumber)) {
                result += " | " + trim(event.folioNumber, TRUNCATION_SIZE_FOR_FOLIO_NUMBER);

                // Screen and overlay are appended only when a stack title or id identifies where
                // they belong; "Text | #12" with a screen id but no stack stays "Text | #12".
                boolean enoughIdentificationToContinue = false;
                if (!Strings.isNullOrEmpty(event.stackTitle)) {
                    result += " | " + trim(event.stackTitle, TRUNCATION_SIZE_FOR_STACK_TITLE);
                    enoughIdentificationToContinue = true;
                } else if (!Strings.isNullOrEmpty(event.stackId)) {
                    result += " | " + trim(event.stackId, TRUNCATION_SIZE_FOR_STACK_TITLE);
                    enoughIdentificationToContinue = true;
                }

                if (enoughIdentificationToContinue) {
                    if (!Strings.isNullOrEmpty(event.screenId)) {
                        result += " | " + trim(event.screenId, TRUNCATION_SIZE_FOR_SCREEN_ID);
                    }

                    if (!Strings.isNullOrEmpty(event.overlayName)) {
                        result += " | " + trim(event.overlayName, TRUNCATION_SIZE_FOR_OVERLAY_ID);
                    }
                }
            }
        }
        else {
            // A missing or empty short name yields null, even when folio data is present.
            result = null;
        }

        return result;
    }

    // Truncates the string so that its encoded form stays within the given number of bytes
    private static String trim(String initialString, int limit) {
        String result = initialString;

        try {
            byte[] utf8EncodedBytes = initialString.getBytes(CHARSET);
            // The walk runs only when the string is too long, so every byte read lies before the
            // limit and inside the array.
            if (utf8EncodedBytes.length > limit) {
                int totalParsed = 0;
                int characterCount = 0;

                do {
                    // The lead byte gives the code point's length: 0xxxxxxx is 1 byte, 110xxxxx 2,
                    // 1110xxxx 3, anything else 4.
                    if ((utf8EncodedBytes[totalParsed] & 0x80) == 0) {
                        totalParsed += 1;
                    }
                    else if ((utf8EncodedBytes[totalParsed] & 0xe0) == 0xc0) {
                        totalParsed += 2;
                    }
                    else if ((utf8EncodedBytes[totalParsed] & 0xf0) == 0xe0) {
                        totalParsed += 3;
                    }
                    else {
                        totalParsed += 4;
                    }

                    // A code point is counted only if its last byte still fits within the limit.
                    if (totalParsed <= limit) {
                        ++characterCount;
                    }
                } while (totalParsed <= limit);

                // offsetByCodePoints converts the counted code points into a char index, so a
                // 4-byte character kept as a surrogate pair is not split.
                result = initialString.substring(0, initialString.offsetByCodePoints(0, characterCount));
            }
        }
        catch (UnsupportedEncodingException e) {
            // On this exception the value becomes an empty string rather than the untruncated
            // input.
            result = "";
        }

        return result;
    }
    //</editor-fold>
}
