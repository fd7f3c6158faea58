package ch.lorleto.cr7_01.content.delegates;

import ch.lorleto.cr7_01.content.IContent;
import ch.lorleto.cr7_01.content.LoadSubPriority;

/**
 * Represents and manages an {@link IContent element} cycle.
 *
 */
public interface IContentLifecycle {

    /**
     * An enumeration of the possible {@link IContent}
     * element's lifecycle states.
     */
    public enum LifecycleState {
        /**
         * State for elements located outside the far zone.
         * This is the default {@link IContent delegate} state.
         */
        OUTSIDE,
        /**
         * State for elements located in the far zone.
         */
        FAR,
        /**
         * State for elements located in the near zone.
         */
        NEAR,
        /**
         * State for elements in the viewport.
         */
        IN_VIEW
    }

    /**
     * Used to notify {@link IContent entities}
     * when their renderer are actually ready to display.
     */
    public interface OnReadyToDisplayListener {
        /**
         * Called when the entity's renderer is ready to display or not.
         * (See {@link IContentLifecycle#isReadyToDisplay()})
         * @param entity the entity associated to the renderer
         * @param readyToDisplay the ready to display state
         */
        void onReadyToDisplay(IContent entity, boolean readyToDisplay);
    }

    /**
     * Notifies that the associated {@link IContent} element has entered the far zone.
     * @param subPriority
     */
    void onFar(LoadSubPriority subPriority);

    /**
     * Notifies that the associated {@link IContent} element has entered the near zone.
     * @param subPriority
     */
    void onNear(LoadSubPriority subPriority);

    /**
     * Notifies that the associated {@link IContent} element has entered the viewport zone.
     */
    void onInView();

    /**
     * Notifies that the associated {@link IContent} element has moved outside the far zone.
     */
    void onExitFar();

    /**
     * Notifies that the associated
     * {@link IContent content} element has become focused.
     */
    void onFocus();

    /**
     * Notifies that the associated
     * {@link IContent content} element has lost the focus.
     */
    void onUnfocus();

    /**
     * Returns the current {@link LifecycleState lifecycle state} of the associated {@link IContent} element.
     * @return this delegate's state
     */
    LifecycleState getLifecycleState();

    /**
     * Returns whether the associated {@link IContent} is focused or not.
     * @return <code>true</code> if the associated {@link IContent} is focused, <code>false</code> if not.
     */
    boolean isFocused();

    /**
     * Returns the current ready to display-state of the associated {@link IContent} element.
     * @return the ready to display-state of the associated {@link IContent} element
     */
    boolean isReadyToDisplay();

    /**
     * Sets the current ready to display-state of the associated {@link IContent} element.
     * @param readyToDisplay the ready to display-state of the associated {@link IContent} element
     */
    void setReadyToDisplay(boolean readyToDisplay);

    /**
     * Set the current {@link OnReadyToDisplayListener}. The listener will be called
     * when the ready to display-state of the associated {@link IContent} element changes.
     * @param listener
     */
    void setOnReadyToDisplayListener(OnReadyToDisplayListener listener);
}
