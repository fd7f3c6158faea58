package ch.lorleto.cr7_01.folioview.controller;

import android.view.View;

/**
 * The interface implemented by view controllers.
 */
public interface ViewController {
    /**
     * @return The root view for the controller.
     */
    View getView();
}
