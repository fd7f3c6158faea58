/*
 * Opens SharedPreferences by name and mode through the application context from MainApplication,
 * so callers need no Context of their own.
 */
package ch.lorleto.cr7_01.utils;

import android.content.SharedPreferences;

import ch.lorleto.cr7_01.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SharedPreferencesFactory {

    @Inject
    public SharedPreferencesFactory() {
        
    }

    public SharedPreferences getSharedPreferences(String name, int mode) {
        return MainApplication.getAppContext().getSharedPreferences(name, mode);
    }
}
