package ch.lorleto.cr7_01.content;

/**
 * Allows clients to listen to specific immediate screen events.
 */
public interface OnImmediateScreenChangeListener {
    /**
     * Called when immediately entering a screen.
     */
    public void onImmediateScreenEnter();

    /**
     * Called when immediately exiting a screen.
     */
    public void onImmediateScreenExit();
}
