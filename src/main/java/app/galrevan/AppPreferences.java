/*
 * Typed get and set access to one private SharedPreferences file, named by prefsName and opened in
 * device protected storage so it can be read before the user first unlocks the device. Getters
 * don't throw on a type mismatch: they log it and return the caller's default. Setters and remove
 * each commit a single-key edit with apply.
 */
package app.galrevan;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class AppPreferences {

    private String prefsName = "preferences";
    /**
     * Opened once in the constructor from the device protected context; every getter and setter
     * goes through this one instance.
     */
    private SharedPreferences prefs;
    private Context storageContext;

    public AppPreferences(Context context) {
        this.storageContext = context.createDeviceProtectedStorageContext();
        this.prefs = storageContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public void clear () {
        // Removes every key in the file, not only keys written through this class. apply updates
        // memory at once and writes to disk in the background.
        prefs.edit().clear ().apply();
    }

    public boolean getBoolean (String key, boolean defaultValue) {
        boolean value;
        try {
            // An absent key returns defaultValue. A key stored as another type, such as an int,
            // throws ClassCastException, which the catch below handles.
            value = prefs.getBoolean (key, defaultValue);
        } catch (ClassCastException e) {
            // stored value has a different type
            Log.w("SlnkSharedPreferences", "wrong data type for: " + key + " setting to default " + defaultValue);
            value = defaultValue;
        }
        return value;
    }

    public int getInt (String key, int defaultValue) {
        int value;
        try {
            value = prefs.getInt(key, defaultValue);
        } catch (ClassCastException e) {
            // stored value has a different type
            Log.w("SlnkSharedPreferences", "wrong data type for: " + key + " setting to default " + defaultValue);
            value = defaultValue;
        }
        return value;
    }

    public long getLong (String key, long defaultValue) {
        long value;
        try {
            value = prefs.getLong(key, defaultValue);
        } catch (ClassCastException e) {
            // stored value has a different type
            Log.w("SlnkSharedPreferences", "wrong data type for: " + key + " setting to default " + defaultValue);
            value = defaultValue;
        }
        return value;
    }

    public String getString (String key, String defaultValue) {
        String value;
        try {
            value = prefs.getString (key, defaultValue);
        } catch (ClassCastException e) {
            // stored value has a different type
            Log.w("SlnkSharedPreferences", "wrong data type for: " + key + " setting to default " + defaultValue);
            value = defaultValue;
        }
        return value;
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    public void setBoolean(String key, boolean value) {
        // Each setter writes only its own key, whatever type that key held before. After setInt on
        // a key that held a string, getString on that key returns its default.
        prefs.edit().putBoolean(key, value).apply();
    }

    public void setInt(String key, int value) {
        prefs.edit().putInt (key, value).apply();
    }

    public void setLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void setString(String key, String value) {
        prefs.edit().putString (key, value).apply();
    }
}
