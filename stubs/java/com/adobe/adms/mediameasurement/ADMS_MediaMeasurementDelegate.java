/*
 * Stand-in for the measurement SDK's ADMS_MediaMeasurementDelegate (see ADMS_Measurement).
 */
package com.adobe.adms.mediameasurement;

import com.adobe.adms.measurement.ADMS_Measurement;

public interface ADMS_MediaMeasurementDelegate {
    /** Called on the caller's thread for each media event (open, milestone, close). */
    void ADMS_MediaMeasurementMonitor(ADMS_Measurement measurement, ADMS_MediaState state);
}
