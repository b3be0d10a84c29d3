/*
 * Client for a key-value content provider, named by an authority, that reads and writes typed
 * values and rebuilds the app's managed-configuration restrictions from them. Each query and set
 * method builds a URI with MultiProvider.buildUri and calls the provider through one
 * ContentProviderClient. On any exception it logs, reacquires the client and falls back to the
 * caller's default. The one-argument constructor targets the app's own provider and loads manifest
 * defaults, which the get methods use as fallbacks; those get methods also require the authority
 * to equal the package name. getRestrictions walks the manifest entries and stores each value
 * under a "+"-joined key path, and release must be the last call.
 */
package app.galrevan;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.welviro.slnkcontentprovider.MultiProvider;

import java.lang.invoke.MethodHandles;
import java.util.List;

public class ProviderPreferences {

    /**
     * Simple name of this class, prefixed to log messages.
     */
    private static final String className = MethodHandles.lookup().lookupClass().getSimpleName();
    /**
     * Manifest default for each restriction key, filled only by the one-argument constructor.
     * Children of bundle entries are stored under their own bare keys, with no path.
     */
    private Bundle defaults = new Bundle();
    /**
     * Rebuilt on every getRestrictions call; callers receive a deep copy, so their values survive
     * the next clear.
     */
    private Bundle restrictions  = new Bundle();
    private Context context;
    /**
     * Null if acquireContentProviderClient finds no provider for the authority; reacquireClient
     * replaces it after any failed call.
     */
    private ContentProviderClient client;
    private String authority;

    /**
     * Used to call the content provider owned by the same application
     *
     * @param context
     */
    public ProviderPreferences(Context context) {
        // Uses the package name as the authority, which is what lets checkAuthority pass. Defaults
        // are then read through the device protected context set by the other constructor.
        this (context, context.getPackageName());
        loadManifestDefaults(this.context);
    }

    /**
     * Used to call the content provider of the given authority
     *
     * @param context
     * @param targetAuthority
     */
    public ProviderPreferences(Context context, String targetAuthority) {
        // use device protected storage context so that it works before user is unlocked
        this.context = context.createDeviceProtectedStorageContext();
        this.authority = targetAuthority;
        ContentResolver resolver = this.context.getContentResolver();
        // Kept open until release or reacquireClient closes it.
        this.client = resolver.acquireContentProviderClient(this.authority);
    }

    private void checkAuthority (){
        // Compares the package name with the authority; any other authority makes getBoolean,
        // getInt, getLong, getString and getDefaults throw, which also stops getRestrictions at
        // its getBoolean call.
        if (!context.getPackageName().equals(authority)) {
            Log.e("SlnkContentProvider", className+"If the context is not the authority , you cannot call this method");
            throw new RuntimeException("Cannot access these APIs from other applications");
        }

    }

    private void applyRestriction(String key, RestrictionEntry restriction) {

        // Empty for a top-level key: "servers" gives "", while "servers+0+host" gives "host".
        String subKey = RestrictionUtils.getLastSegment(key);

        switch (restriction.getType()) {
            // A bundle array has no single value. Its element count is read from the provider
            // under key_length, and each element's children are expanded by index.
            case RestrictionEntry.TYPE_BUNDLE_ARRAY:
                RestrictionEntry[] restrictions = RestrictionUtils.getManifestRestrictionsArray(context);

                RestrictionEntry selectedRestriction;
                // A top-level key has no '+', so it is looked up whole; a nested one is looked up
                // by its last segment.
                if (subKey.isEmpty()) {
                    selectedRestriction = RestrictionUtils.findRestriction(key, restrictions);
                } else {
                    selectedRestriction = RestrictionUtils.findRestriction(subKey, restrictions);
                }

                // Stored even when no entry is found, with 0 when the provider returns nothing for
                // the length.
                this.restrictions.putInt(key+"_length", queryInt (key+"_length", 0));

                if (selectedRestriction != null)
                    applyIndexedRestriction(key, selectedRestriction);
                break;

            case RestrictionEntry.TYPE_BUNDLE:
                // The children of a bundle are stored under the parent's path prefix, without the
                // bundle's own key.
                applyNestedRestrictions(key, restriction.getRestrictions());
                break;

            case RestrictionEntry.TYPE_BOOLEAN:
                // Each leaf value comes from the provider, with the manifest's value passed as the
                // default for that key path.
                this.restrictions.putBoolean (key, queryBoolean (key, restriction.getSelectedState()));
                break;

            case RestrictionEntry.TYPE_INTEGER:
                this.restrictions.putInt (key, queryInt (key, restriction.getIntValue ()));
                break;

            case RestrictionEntry.TYPE_NULL:
            case RestrictionEntry.TYPE_STRING:
            case RestrictionEntry.TYPE_CHOICE:
                this.restrictions.putString(key, queryString (key, restriction.getSelectedString()));
                break;

            case RestrictionEntry.TYPE_MULTI_SELECT:
                // Multi-select values travel and are stored as one comma-joined string.
                this.restrictions.putString (key, queryString (key, RestrictionUtils.getSelectedStrings (restriction)));
                break;
        }
    }

    /**
     * Any failure is only logged and leaves defaults empty. The get methods then fall back to
     * Bundle's own false, 0 or null.
     */
    private void loadManifestDefaults(Context context) {
        RestrictionsManager manager = (RestrictionsManager) context
                .getSystemService(Context.RESTRICTIONS_SERVICE);
        if (manager != null) {
            List<RestrictionEntry> getManifestRestrictions = manager
                    .getManifestRestrictions(context.getApplicationContext().getPackageName());

            if (getManifestRestrictions != null) {
                for (RestrictionEntry nextRestriction : getManifestRestrictions) {
                    // When two entries share a key, the later one overwrites the earlier one in
                    // defaults.
                    putDefault(nextRestriction.getKey(), nextRestriction);
                }
            } else {
                Log.e("SlnkContentProvider", className+".getDefaultValues List<RestrictionEntry> null!");
            }
        } else {
            Log.e("SlnkContentProvider", className+".getDefaultValues RestrictionsManager null!");
        }
    }

    private void applyIndexedRestriction(String key, RestrictionEntry restrictionEntry) {
        // The element count is the provider's value under key_length, falling back to 0. With 0
        // the loop body never runs.
        int arrayLength = queryInt(key + "_length", queryInt(key + "_length", 0));
        for (int i = 0; i < arrayLength; i++) {
            // apply to each nested restriction in array
            for (RestrictionEntry nestedRestriction : restrictionEntry.getRestrictions()) {
                // Example: key "servers" with a nested bundle "server" gives "servers+0+server",
                // "servers+1+server". applyRestriction treats each as a bundle and drops "server",
                // so a leaf "host" lands under "servers+0+host".
                String keyPath = key + "+" + i + "+" + nestedRestriction.getKey();
                applyRestriction(keyPath, nestedRestriction);
            }
        }
    }

    private void applyNestedRestrictions(String key, RestrictionEntry[] restrictions) {

        // For "servers+0+server" this is "servers+0+". For a top-level key with no '+' it is "",
        // so the children keep their bare keys.
        String pathPrefix = RestrictionUtils.getPrefixPath(key);

        for (RestrictionEntry nestedRestriction : restrictions) {
            applyRestriction(pathPrefix + nestedRestriction.getKey(), nestedRestriction);
        }
    }

    public static Uri buildPreferenceUri(Context context, String vendor, String key){
        return Uri.parse("content://" + context.getPackageName() + "/" + vendor + "/preferences/" + key);
    }

    public static String getKeySegment(Uri uri){
        // Index 2 holds the key in the buildPreferenceUri layout. A key containing '/' spans
        // several segments, and only its first part is returned.
        return uri.getPathSegments().get(2);
    }

    public static String getFirstSegment(Uri uri){
        // Index 0 holds the vendor in the buildPreferenceUri layout.
        return uri.getPathSegments().get(0);
    }

    private void reacquireClient() {
        // The old client is closed before a new one is acquired. The new one may be null if the
        // provider still can't be found.
        if (client != null) {
            client.close();
        }
        ContentResolver resolver = context.getContentResolver();
        client = resolver.acquireContentProviderClient(authority);
    }

    /**
     * Stores the default values of the passed in restriction entries.
     */
    private void applyRestrictions(final RestrictionEntry[] entries) {
        // Called for bundle entries, so their children are flattened into defaults under their own
        // keys.
        for (final RestrictionEntry r : entries) {
            putDefault(r.getKey(), r);
        }
    }


    private void putDefault(final String key, final RestrictionEntry r) {
        // Bundle arrays get no default entry; their elements are only ever read from the provider.
        switch (r.getType ()) {
            case RestrictionEntry.TYPE_MULTI_SELECT:
                defaults.putString (key, RestrictionUtils.getSelectedStrings (r));
                break;
            case RestrictionEntry.TYPE_INTEGER:
                defaults.putInt(key, r.getIntValue ());
                break;
            case RestrictionEntry.TYPE_BOOLEAN:
                defaults.putBoolean (key, r.getSelectedState ());
                break;
            case RestrictionEntry.TYPE_CHOICE:
            case RestrictionEntry.TYPE_STRING:
            case RestrictionEntry.TYPE_NULL:
                defaults.putString (key, r.getSelectedString());
                break;
            case RestrictionEntry.TYPE_BUNDLE:
                applyRestrictions(r.getRestrictions());
                break;
        }
    }

    public void setString(String key, String value) {
        // setString and queryString pass the same third argument to buildUri, so a string is read
        // back from the URI it was written to. Each typed set/query pair shares its own argument
        // in the same way.
        Uri preferenceUri = MultiProvider.buildUri(authority, key, 1);
        ContentValues cv = new ContentValues ();
        cv.put("key", key);
        cv.put("value", value);

        try {
            // Failures are not reported to the caller: the exception is logged, the client is
            // reacquired and the write is dropped.
            client.update(preferenceUri, cv, null, null);
        } catch (Exception e) {
            Log.e("SlnkContentProvider", className + "exception setting value for key " + key + " of type string",
                    e);
            reacquireClient();
        }
    };

    /**
     *  Releases the ContentProviderClient instance for the target provider
     *  and drops the context and the default values.
     */
    public void release() {
        // After this, client, context and defaults are null, so no other method may be called on
        // this instance.
        if (client != null){
            client.close();
            client = null;
        }
        context = null;
        defaults = null;
    }

    public void deleteValue (String key, Uri preferenceUri){
        try {
            // The URI comes from the caller, for example from buildPreferenceUri; key appears only
            // in the log message.
            client.delete(preferenceUri, null, null);
        } catch (Exception e) {
            Log.e("SlnkContentProvider", className + "exception removing key " + key , e);
            reacquireClient();
        }
    }

    /**
     * Returns the current values of the manifest restrictions read through the content provider.
     * @return Bundle restrictions object
     */
    public Bundle getRestrictions () {

        // The shared bundle is reused, so entries from the previous call are dropped first.
        restrictions.clear();

        List<RestrictionEntry> manifestRestrictions = RestrictionUtils.getManifestRestrictions(context);

        for (RestrictionEntry r: manifestRestrictions) {
            applyRestriction (r.getKey(), r);
        }

        // sam_enabled is read as a provider boolean with its manifest default.
        restrictions.putBoolean ("sam_enabled", this.getBoolean("sam_enabled"));
        return restrictions.deepCopy();
    }

    public boolean getBoolean(String key) {
        checkAuthority();
        // A key absent from defaults gives false.
        boolean defaultValue = defaults.getBoolean (key);

        return queryBoolean (key, defaultValue);
    }

    public boolean queryBoolean(String key, boolean defaultValue) {
        Uri preferenceUri = MultiProvider.buildUri(authority, key, 4);

        // The result is true only when the provider returns exactly 1. A default of true starts at
        // 1; a returned 0 gives false, and any other number, such as 2, also gives false.
        int actualValue = defaultValue ? 1 : 0;

        Bundle extras = new Bundle ();
        // The default is also sent in the query extras, for the provider to use.
        extras.putBoolean ("defaultValue", defaultValue);

        Cursor cursor = null;
        try {
            cursor = client.query(preferenceUri, null, extras, null);
        } catch (Exception e) {
            Log.e("SlnkContentProvider", className + "exception getting value for key " + key + " of type boolean",
                    e);
            reacquireClient();
            // A provider failure returns the default unchanged.
            return defaultValue;
        }

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                try {
                    int valueInt = cursor.getInt(cursor.getColumnIndexOrThrow("value"));
                    if (valueInt != actualValue) {
                        actualValue = valueInt;
                    }

                } catch (Exception e) {
                    // A missing column or unreadable value is logged and the default-based value
                    // is kept. The finally block closes the cursor in every case.
                    Log.e("SlnkContentProvider", className + "exception getting value for key " + key + " of type boolean",
                            e);
                } finally {
                    cursor.close ();
                }
            } else {
                // No row means no stored value; the cursor is still closed and the default is
                // used.
                cursor.close ();
            }
        }
        return actualValue == 1;
    }

    public Bundle getDefaults () {
        checkAuthority();
        // Deep copy, so changes made by the caller don't reach the shared defaults.
        return defaults.deepCopy ();
    }


    //get from the provider, falling back to the manifest default
    public int getInt(String key) {
        checkAuthority();
        // A key absent from defaults gives 0 as the fallback.
        int defaultValue = defaults.getInt (key);
        return queryInt (key, defaultValue);
    }


    public int queryInt(String key, int defaultValue) {
        Uri preferenceUri = MultiProvider.buildUri(authority, key, 2);

        Bundle extras = new Bundle ();
        extras.putInt ("defaultValue", defaultValue);

        Cursor cursor = null;
        try {
            cursor = client.query(preferenceUri, null, extras, null);
        } catch (Exception e) {
            Log.e("SlnkContentProvider", className + "exception getting value for key " + key + " of type integer",
                    e);
            reacquireClient();
            return defaultValue;
        }

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                try {
                    int valueInt = cursor.getInt(cursor.getColumnIndexOrThrow("value"));
                    // The finally block closes the cursor before this value reaches the caller.
                    return valueInt;
                } catch (Exception e) {
                    Log.e("SlnkContentProvider", className + "exception getting value for key " + key + " of type integer",
                            e);
                } finally {
                    cursor.close ();
                }
            } else {
                cursor.close ();
            }
        }
        return defaultValue;
    }

    //get from the provider, falling back to the manifest default
    public long getLong(String key) {
        checkAuthority();
        long defaultValue = defaults.getLong (key);
        return queryLong (key, defaultValue);
    }

    public long queryLong(String key, long defaultValue) {
        Uri preferenceUri = MultiProvider.buildUri(authority, key, 3);

        Bundle extras = new Bundle ();
        extras.putLong("defaultValue", defaultValue);

        Cursor cursor = null;
        try {
            cursor = client.query(preferenceUri, null, extras, null);
        } catch (Exception e) {
            Log.e("SlnkContentProvider", className + "exception getting value for key " + key + " of type long",
                    e);
            reacquireClient();
            return defaultValue;
        }

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                try {
                    long valueLong = cursor.getLong(cursor.getColumnIndexOrThrow("value"));
                    return valueLong;
                } catch (Exception e) {
                    Log.e("SlnkContentProvider", className + "exception getting value for key " + key + " of type long",
                            e);
                } finally {
                    cursor.close ();
                }
            } else {
                cursor.close ();
            }
        }
        return defaultValue;
    }

    //get from the provider, falling back to the manifest default
    public String getString(String key) {
        checkAuthority();
        // A key absent from defaults gives null, which then becomes the fallback.
        String defaultValue = defaults.getString(key);
        return queryString (key, defaultValue);
    }

    public String queryString(String key, String defaultValue) {
        Uri preferenceUri = MultiProvider.buildUri(authority, key, 1);
        Bundle extras = new Bundle ();
        extras.putString ("defaultValue", defaultValue);

        Cursor cursor = null;
        try {
            cursor = client.query(preferenceUri, null, extras, null);
        } catch (Exception e) {
            Log.e("SlnkContentProvider", className + "exception getting value for key " + key + " of type string",
                    e);
            reacquireClient();
            return defaultValue;
        }

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                try {
                    String valueString = cursor.getString(cursor.getColumnIndexOrThrow("value"));
                    // A null stored value falls through to the default instead of being returned.
                    if (valueString != null) {
                        return valueString;
                    }
                } catch (Exception e) {
                    Log.e("SlnkContentProvider", className + "exception getting value for key " + key + " of type string",
                            e);
                } finally {
                    cursor.close ();
                }
            } else {
                cursor.close ();
            }
        }
        return defaultValue;
    }

    public void setBoolean(String key, boolean value) {
        Uri preferenceUri = MultiProvider.buildUri(authority, key, 4);
        ContentValues cv = new ContentValues ();
        cv.put("key", key);
        // ContentValues holds this as a Boolean, while queryBoolean reads the value column back as
        // an int.
        cv.put("value", value);

        try {
            client.update(preferenceUri, cv, null, null);
        } catch (Exception e) {
            Log.e("SlnkContentProvider", className + "exception setting value for key " + key + " of type boolean",e);
            reacquireClient();
        }
    }

    public void setInt(String key, int value) {
        Uri preferenceUri = MultiProvider.buildUri(authority, key, 2);
        ContentValues cv = new ContentValues ();
        cv.put("key", key);
        cv.put("value", value);
        try {
            client.update(preferenceUri, cv, null, null);
        } catch (Exception e) {
            Log.e("SlnkContentProvider", className + "exception setting value for key " + key + " of type integer",e);
            reacquireClient();
        }
    }

    public void setLong(String key, long value) {
        Uri preferenceUri = MultiProvider.buildUri(authority, key, 3);
        ContentValues cv = new ContentValues ();
        cv.put("key", key);
        cv.put("value", value);
        try {
            client.update(preferenceUri, cv, null, null);
        } catch (Exception e) {
            Log.e("SlnkContentProvider", className + "exception setting value for key " + key + " of type long",e);
            reacquireClient();
        }
    }

};
