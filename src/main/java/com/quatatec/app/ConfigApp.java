/*
 * Keeps the application object in a static field when it is created, so screens can reach it, and
 * looks up the private settings preferences with a fallback default.
 */
package com.quatatec.app;

import android.app.Application;

import com.quatatec.constants.SettingsConstants;

/**
 * The application. Screens reach it through getInstance() to read the app's settings.
 */
public class ConfigApp extends Application {
    private static ConfigApp instance;

    public static ConfigApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Returns what the settings preferences hold under key, or defaultValue when they hold
     * nothing there.
     */
    public Object settingsGet(String key, Object defaultValue) {
        // getAll() returns the value in whatever type it was stored as, so callers must cast it
        // themselves.
        Object value = getSharedPreferences(SettingsConstants.PREF_SETTINGS_NAME, MODE_PRIVATE).getAll().get(key);
        return value != null ? value : defaultValue;
    }
}
