package ch.lorleto.cr7_01.analytics;

import android.app.Activity;

import com.adobe.adms.measurement.ADMS_Measurement;

/**
 * The app's measurement object: an {@link ADMS_Measurement} made for the activity that initialised
 * tracking. OmnitureTracker sets the variables (visitor id, events, products, eVars, props, app state)
 * and sends them as page views ({@code track}) or custom links ({@code trackLink}).
 */
public class CustomAppMeasurement extends ADMS_Measurement {
    public CustomAppMeasurement(Activity activity) {
        super(activity);
    }
}
