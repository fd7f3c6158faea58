package ch.lorleto.cr7_01.analytics;

/**
 * State of a folio download as the Omniture tracker keeps it, keyed by fulfillment id.
 */
public enum FolioDownloadAnalyticsState {
    DOWNLOAD_RUNNING
}
