/*
 * Stand-in for the measurement SDK's ADMS_MediaState (see ADMS_Measurement): what a media callback reports.
 */
package com.adobe.adms.mediameasurement;

public class ADMS_MediaState {
    /** "OPEN", "CLOSE" or "MILESTONE". */
    public String mediaEvent;
    /** The media name given to open. */
    public String name;

    ADMS_MediaState(String name, String mediaEvent) {
        this.name = name;
        this.mediaEvent = mediaEvent;
    }
}
