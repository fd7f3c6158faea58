/*
 * Download error kinds whose toString returns a readable label instead of the constant name, e.g.
 * DISK_ERROR prints as "Disk Space Error".
 */
package ch.lorleto.cr7_01.analytics;

public enum AnalyticsFolioDownloadErrorType {
    NETWORK_ERROR("Network Error"),
    DISK_ERROR("Disk Space Error"),
    VIEWER_ERROR("Viewer Error"),
    FULFILLMENT_ERROR("Fulfillment Error");

    String _errorType;

    AnalyticsFolioDownloadErrorType(String errorType) {
        _errorType = errorType;
    }

    @Override
    public String toString() {
        return _errorType;
    }

}
