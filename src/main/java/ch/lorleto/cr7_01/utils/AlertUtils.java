package ch.lorleto.cr7_01.utils;

import javax.inject.Inject;

/**
 * Listed in the application graph; no code calls into it yet.
 */
public class AlertUtils {

    @Inject
    public AlertUtils() {
    }
}
