/*
 * Wraps SharedPreferences with typed getters that log at info level and fall back to the caller's
 * default when a read throws, for example when the key holds another type. Setters write through
 * apply. Integers are stored as strings, so getInt and setInt work with getString and setString on
 * the same key.
 */
package valnonix.apps.settings;

import android.content.SharedPreferences;

import java.util.Set;

import valnonix.apps.logging.Logger;

public class PreferenceStore {
    private SharedPreferences prefs;
    private static final String TAG = "PreferenceStore";

    public PreferenceStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public boolean hasSetting(String key) {
        return prefs.contains(key);
    }

    public String getString(String key, String defaultValue) {
        String result = defaultValue;
        try {
            result = prefs.getString(key, defaultValue);
        } catch (Exception e) {
            Logger.info(TAG, "Setting: " + key + " not set - using default value: " + defaultValue);
        }

        return result;
    }

    public void setString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        Set<String> result = defaultValue;
        try {
            result = prefs.getStringSet(key, defaultValue);
        } catch (Exception e) {
            Logger.info(TAG, "Setting: " + key + " not set - using default value: " + defaultValue);
        }

        return result;
    }

    public void setStringSet(String key, Set<String> values) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(key, values);
        editor.apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        boolean result = defaultValue;
        try {
            result = prefs.getBoolean(key, defaultValue);
        } catch (Exception e) {
            Logger.info(TAG, "Setting: " + key + " not set - using default value: " + defaultValue);
        }

        return result;
    }

    public void setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * defaultValue is a string so it can be passed straight to getString. It must parse as an
     * integer, because the catch parses it again and a non-numeric default throws
     * NumberFormatException out of this method. Example: a stored "12" returns 12, while a stored
     * "abc" with default "5" logs and returns 5.
     */
    public int getInt(String key, String defaultValue) {
        int result;
        try {
            result = Integer.valueOf(prefs.getString(key, defaultValue));
        } catch (Exception e) {
            Logger.info(TAG, "Setting: " + key + " not set - using default value: " + defaultValue);
            result = Integer.valueOf(defaultValue);
        }

        return result;
    }

    public void setInt(String key, int value) {
        setString(key, Integer.toString(value));
    }
}
