/*
 * Wraps a Context as a process-wide singleton that reads and writes typed preference values
 * through a ProviderPreferences store and adds a few device queries. Callers read and write
 * booleans, integers and strings by key. Preference URIs are turned into values by dispatching on
 * their type segment to those getters. isManaged combines a fixed package exclusion list with a
 * device-owner system property read by running getprop. The first-boot flag is stored under a key
 * taken from a string resource.
 */
package com.welviro.preferenceui;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;

import preferences.Strings;

import app.galrevan.ProviderPreferences;

public class SlnkPreferenceContext extends ContextWrapper {
    private static final String TAG;
    private static volatile SlnkPreferenceContext instance;
    private final FirstBootState firstBootState;
    private final ProviderPreferences preferenceStore;

    private SlnkPreferenceContext(Context context) {
        super(context);
        this.preferenceStore = new ProviderPreferences(context);
        this.firstBootState = new FirstBootState();
    }

    /**
     * Double-checked locking on a volatile field: the context from the first call is the one
     * wrapped, and contexts from later calls are ignored.
     */
    public static SlnkPreferenceContext getInstance(Context context) {
        if (instance == null) {
            synchronized (SlnkPreferenceContext.class) {
                if (instance == null) {
                    instance = new SlnkPreferenceContext(context);
                }
            }
        }
        return instance;
    }

    /**
     * Matches the wrapped context's package name against every ExcludedPackage entry.
     */
    private boolean isExcludedPackage() {
        return ExcludedPackage.listPackageNames().contains(this.getPackageName());
    }

    public boolean getBoolean(String key) {
        return this.preferenceStore.getBoolean(key);
    }

    public boolean getBooleanOrDefault(String key, boolean defaultValue) {
        return this.preferenceStore.queryBoolean(key, defaultValue);
    }

    /**
     * Keys ending in "_string" hold the number as text: a stored "5" returns 5, while a
     * non-numeric or missing value makes Integer.parseInt throw NumberFormatException.
     */
    public int getInteger(String key) {
        if (key.endsWith("_string")) {
            String integerString = this.readString(key);
            return Integer.parseInt(integerString);
        } else {
            return this.preferenceStore.getInt(key);
        }
    }

    public int getIntegerOrDefault(String key, int defaultValue) {
        return this.preferenceStore.queryInt(key, defaultValue);
    }

    public Object getValueFromUri(Uri uri) {
        String type = this.getTypeFromUri(uri);
        // The type segment is compared case-insensitively with "boolean", "integer" and "string",
        // the same names getDataType produces. Any other type returns null.
        return type.equalsIgnoreCase("boolean") ? Boolean.valueOf(this.getBoolean(
                this.getKeyFromUri(uri))) : (type.equalsIgnoreCase("integer") ? Integer.valueOf(this.getInteger(
                this.getKeyFromUri(uri))) : (type.equalsIgnoreCase("string") ? this.readString(
                this.getKeyFromUri(uri)) : null));
    }

    public String readString(String key) {
        return this.preferenceStore.getString(key);
    }

    public String getStringOrDefault(String key, String defaultValue) {
        return this.preferenceStore.queryString(key, defaultValue);
    }

    /**
     * Runs getprop once for each property and appends only the first output line of each, with no
     * separator, so several properties run together in the result. If getprop prints nothing,
     * readLine returns null and the text "null" is appended.
     */
    public String getSystemProperties(String[] props) {
        StringBuilder propString = new StringBuilder();
        for (String prop : props) {
            Process p = null;
            try {
                p = Runtime.getRuntime().exec(new String[]{"getprop", prop});
                InputStreamReader reader = new InputStreamReader(p.getInputStream());
                BufferedReader bufferedReader = new BufferedReader(reader);
                String line = bufferedReader.readLine();
                propString.append(line);
            } catch (IOException e) {
                // A property that cannot be read is logged and skipped; the loop goes on to the
                // next one.
                Log.e("SlnkPreferencesUI", TAG + ", getSystemProperties Could not read system property " + prop);
            }

            // The process is destroyed whether or not reading succeeded.
            if (p != null) {
                p.destroy();
            }
        }

        return propString.toString();
    }

    public Uri buildUri(String type, String key) {
        return ProviderPreferences.buildPreferenceUri(this, type, key);
    }

    public String getKeyFromUri(Uri uri) {
        return ProviderPreferences.getKeySegment(uri);
    }

    public String getTypeFromUri(Uri uri) {
        return ProviderPreferences.getFirstSegment(uri);
    }

    /**
     * Packages on the exclusion list are never managed; any other package is managed unless the
     * device-owner property reads "true".
     */
    public boolean isManaged() {
        if (this.isExcludedPackage()) {
            return false;
        } else {
            return !this.isDeviceOwner();
        }
    }

    public boolean isDeviceOwner() {
        String prop = this.getSystemProperties(new String[]{"ro.device_owner"});
        // Only one property is read, so the concatenation in getSystemProperties has no effect
        // here. The comparison ignores case, so "TRUE" also counts.
        return "true".equalsIgnoreCase(prop);
    }

    public boolean isFirstBoot() {
        String preferenceFirstBoot = this.getResources().getString(Strings.firstBootKey);
        // An unset flag counts as not first boot.
        return this.preferenceStore.queryBoolean(preferenceFirstBoot, false);
    }

    public void putBoolean(String key, boolean value) {
        this.preferenceStore.setBoolean(key, value);
    }

    public void putInteger(String key, int value) {
        this.preferenceStore.setInt(key, value);
    }

    public void setFirstBoot(boolean first) {
        String preferenceFirstBoot = this.getResources().getString(Strings.firstBootKey);
        this.preferenceStore.setBoolean(preferenceFirstBoot, first);
    }

    public void putString(String key, String value) {
        this.preferenceStore.setString(key, value);
    }

    static {
        // Takes the simple name of this class for log messages.
        TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    }

    class FirstBootState {
        private String firstBootName = "FirstBoot";
        private String firstBootFlagKey = "post_qr2_first_boot_flag";
        List<String> entries = new ArrayList<>();
    }

    protected enum ExcludedPackage {
        BIZPHONE("com.cisco.phone");

        private final String packageName;

        ExcludedPackage(String packageName) {
            this.packageName = packageName;
        }

        /**
         * Builds a new list from the enum constants on each call.
         */
        static List<String> listPackageNames() {
            List<String> packages = new ArrayList<>();
            ExcludedPackage[] excludedPackages = values();
            for (ExcludedPackage excludedPackage : excludedPackages) {
                packages.add(excludedPackage.getPackageName());
            }
            return packages;
        }

        String getPackageName() {
            return this.packageName;
        }
    }
}
