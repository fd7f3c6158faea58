package ch.lorleto.cr7_01.model;

/**
 * Where a folio stands on the distribution server.
 */
public enum DistributionState {
    TEST,
    PRODUCTION
}
