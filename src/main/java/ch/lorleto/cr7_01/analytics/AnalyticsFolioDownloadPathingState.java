/*
 * States of a folio download, each printed as a readable label, e.g. FAILED prints as
 * "terminated"; fromString maps such a label back to its constant.
 */
package ch.lorleto.cr7_01.analytics;

public enum AnalyticsFolioDownloadPathingState {
    USER_STARTED("user started"),
    PAUSED_BY_ERROR("paused by error"),
    PAUSED_BY_USER("paused by user"),
    FAILED("terminated"),
    CANCELED("canceled by user"),
    COMPLETED("completed"),
    NETWORK_ERROR("Network Error"),
    DISK_ERROR("Disk Space Error"),
    VIEWER_ERROR("Viewer Error"),
    FULFILLMENT_ERROR("Fulfillment Error");


    String _downloadStatus;

    AnalyticsFolioDownloadPathingState(String downloadStatus) {
        _downloadStatus = downloadStatus;
    }

    @Override
    public String toString() {
        return _downloadStatus;
    }

    /**
     * Matches against labels case-insensitively, not constant names: "TERMINATED" gives FAILED,
     * while "FAILED" is rejected; labels are distinct, so at most one entry matches.
     */
    public static AnalyticsFolioDownloadPathingState fromString(String text) {
        if (text != null) {
            for (AnalyticsFolioDownloadPathingState entry : AnalyticsFolioDownloadPathingState.values()) {
                if (text.equalsIgnoreCase(entry.toString())) {
                    return entry;
                }
            }
        }
        // Null or unknown text throws rather than returning a default.
        throw new IllegalArgumentException("Unknown Pathing State");
    }
}
