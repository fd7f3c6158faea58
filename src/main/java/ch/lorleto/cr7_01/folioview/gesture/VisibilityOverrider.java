package ch.lorleto.cr7_01.folioview.gesture;

/**
 * An interface which specifies if the target implementing
 * this interface wants to override the visibility of elements.
 */
public interface VisibilityOverrider {
    /**
     * Returns true when the implementer overrides the visibility of elements.
     */
    public boolean actingVisible();
}
