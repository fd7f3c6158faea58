package ch.lorleto.cr7_01.utils;

import javax.inject.Inject;

/**
 * Listed in the application graph; nothing calls into it.
 */
public class AlertUtils {

    @Inject
    public AlertUtils() {
    }
}
