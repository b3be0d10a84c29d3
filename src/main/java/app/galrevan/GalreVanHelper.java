/*
 * Mirrors Android managed configuration (app restrictions) into the ProviderPreferences store,
 * using the restriction entries declared in the manifest as the list of keys and their defaults.
 * initializeManagedConfiguration registers a receiver for restriction-change broadcasts and an
 * observer on the sam_enabled key, then seeds every key and sets the uiEditable flag. On each
 * later broadcast, updateContentProvider walks the same entries, writes only values that differ,
 * collects their keys in changedKeys and broadcasts them to the own package when running under the
 * system uid. Bundle arrays are flattened into keys of the form name+index+child plus a
 * name_length count, and arrayLengths remembers the last known count so trimArrayEntries can
 * delete indexes beyond a shorter array.
 */
package app.galrevan;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionEntry;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.Process;
import android.util.Log;

import com.welviro.slnkcontentprovider.MultiProvider;

import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GalreVanHelper{
    private final Context context;
    private final String packageName;
    /**
     * Store opened on the device-protected context; every read and write in this class goes
     * through it.
     */
    private final ProviderPreferences settings;
    private static String TAG = "SlnkContentProvider";
    private SamContentObserver contentObserver;
    private ContentResolver contentResolver;
    private BroadcastReceiver restrictionsReceiver;
    private static final String className = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * Last known element count per "<array>_length" key; trimArrayEntries deletes nothing for a
     * key until it has an entry here.
     */
    private final Map<String, Integer> arrayLengths = new HashMap<>();
    /**
     * Keys written since the last broadcast; it is cleared only after the broadcast is sent.
     */
    private final Set<String> changedKeys = new HashSet<>();
    /**
     * Keys whose values the log helpers leave out of log lines.
     */
    private final Set<String> hiddenKeys = new HashSet<>();

    /**
     * Both the store and packageName come from the device-protected storage context, not the
     * context passed in.
     */
    public GalreVanHelper(Context context) {
        // Get the device protected storage context
        this.context = context.createDeviceProtectedStorageContext();
        settings = new ProviderPreferences(this.context);
        packageName = this.context.getPackageName();
        Log.d(TAG, className + ".GalreVanHelper Constructor invoked");
    }

    /**
     * Seeds each manifest entry, letting a present app restriction win over the stored value; if
     * the manifest entries are null, nothing is seeded and only an error is logged.
     */
    private void initializeFromRestrictions() {
        List<RestrictionEntry> entries;
        entries = RestrictionUtils.getManifestRestrictions(context);
        Bundle appRestrictions = RestrictionUtils.getAppRestrictions(context);
        if (entries != null) {
            for (RestrictionEntry curEntry : entries) {
                processEntry(curEntry, appRestrictions);
            }
        } else {
            Log.e(TAG, className + ".initializeContentProvider: Could not get defaults!");
        }
    }

    /**
     * Picks the candidate value for one entry (the app restriction when the bundle has the key,
     * otherwise the value already stored) and hands it to the init method for its type together
     * with the manifest default.
     */
    private void processEntry(RestrictionEntry curEntry, Bundle appRestrictions) {
        String curKey = curEntry.getKey();
        // False when the bundle is null, which is the case for children of a bundle that has no
        // app config, so those children read their stored values.
        boolean hasAppConfig = appRestrictions != null && appRestrictions.containsKey(curKey);

        switch (curEntry.getType()) {
            case RestrictionEntry.TYPE_BOOLEAN: //Boolean
                Boolean boolValue;
                if (hasAppConfig) {
                    boolValue = appRestrictions.getBoolean(curKey);
                } else {
                    boolValue = settings.getBoolean(curKey);
                }
                initBooleanValue(curKey, boolValue, curEntry.getSelectedState());
                break;
            case RestrictionEntry.TYPE_NULL:
            case RestrictionEntry.TYPE_CHOICE: //String
            case RestrictionEntry.TYPE_STRING: //String
                String currentSettingsString = "";
                if (hasAppConfig) {
                    currentSettingsString = appRestrictions.getString(curKey);
                } else {
                    currentSettingsString = settings.getString(curKey);
                }
                initStringValue(curKey, currentSettingsString, curEntry.getSelectedString());
                break;
            case RestrictionEntry.TYPE_INTEGER: //Integer
                Integer intValue;
                if (hasAppConfig) {
                    intValue = appRestrictions.getInt(curKey);
                } else {
                    intValue = settings.getInt(curKey);
                }
                initIntValue(curKey, intValue, curEntry.getIntValue());
                break;
            case RestrictionEntry.TYPE_MULTI_SELECT:
                String currentValue, defaultValue;
                if (hasAppConfig) {
                    String[] appConfigStringArray = appRestrictions.getStringArray(curKey);
                    // Multi-select values are stored as one comma-joined string, e.g. {"a","b"}
                    // becomes "a,b"; a null array becomes "".
                    currentValue = appConfigStringArray == null ? "" : String.join(",", appConfigStringArray);
                } else {
                    currentValue = settings.getString(curKey);
                }
                String[] selectedStrings = curEntry.getAllSelectedStrings();
                defaultValue = selectedStrings == null || selectedStrings.length == 0 ? "" : String.join(",", selectedStrings);
                initStringValue(curKey, currentValue, defaultValue);
                break;
            case RestrictionEntry.TYPE_BUNDLE:
                // Children are looked up by their own keys inside the nested bundle, not under a
                // prefixed path.
                Bundle bundle = hasAppConfig ? appRestrictions.getBundle(curKey) : null;
                for (RestrictionEntry childEntry : curEntry.getRestrictions()) {
                    processEntry(childEntry, bundle);
                }
                break;
            case RestrictionEntry.TYPE_BUNDLE_ARRAY:
                    int appConfigLength;
                    // Only the stored element count is read here (with 0 as the fallback
                    // argument); individual array elements are not seeded.
                    appConfigLength = settings.queryInt(curKey + "_length", 0);
                    // Recording the count lets a later trim know how many indexed entries may
                    // exist, e.g. 3 means indexes 0 to 2.
                    arrayLengths.put(curKey + "_length", appConfigLength);
                    if(appConfigLength == 0){
                        settings.setInt(curKey + "_length", appConfigLength);
                    }
                break;
        }
    }

    /**
     * An app config value always overwrites the store; without one, the default is written only
     * when the stored value already equals it, so a stored 60 with default 180 is kept as 60.
     */
    private void initIntValue(String key, Integer appConfigValue, int defaultValue) {
        int currentSettingsValue = settings.queryInt(key, defaultValue);
        if (appConfigValue != null) {
            logInit(key, appConfigValue);
            settings.setInt(key, appConfigValue);
        } else {
            logInitValue(key, defaultValue, currentSettingsValue);
            if (defaultValue == currentSettingsValue) {
                settings.setInt(key, defaultValue);
            }
        }
    }

    private void initBooleanValue(String key, Boolean appConfigValue, boolean defaultValue) {
        // Queried with the default as fallback, so a missing key compares equal to the default and
        // the default gets written.
        boolean currentSettingsValue = settings.queryBoolean(key, defaultValue);
        // if app config is set, use that value
        if (appConfigValue != null) {
            logInit(key, appConfigValue);
            settings.setBoolean(key, appConfigValue);
        } else {
            logInitValue(key, defaultValue, currentSettingsValue);
            // Init the value to what default is
            if (defaultValue == currentSettingsValue) {
                settings.setBoolean(key, defaultValue);
            }
        }
    }

    /**
     * Like initIntValue, but the app value is normalized first; in the default branch defaultValue
     * must be non-null because equals is called on it.
     */
    private void initStringValue(String key, String appConfigValue, String defaultValue) {
        String currentSettingsValue = settings.queryString(key, defaultValue);
        if (appConfigValue != null) {
            appConfigValue = normalizeValue(appConfigValue);
            logInit(key, appConfigValue);
            settings.setString(key, appConfigValue);
        } else {
            logInitValue(key, defaultValue, currentSettingsValue);
            if (defaultValue.equals(currentSettingsValue)) {
                settings.setString(key, defaultValue);
            }
        }
    }

    /**
     * A value that Integer.decode cannot read, such as "0xZZ" or one past the int range, is kept
     * as it is.
     */
    private String normalizeValue(String value) {
        // Values starting with 0x are converted to their decimal representation.
        String normalizedValue = value;
        // Only a lowercase "0x" prefix is converted, e.g. "0x1F" is stored as "31" while "0X1F"
        // stays unchanged; null is returned as null.
        if (value != null && value.startsWith("0x")) {
            try {
                normalizedValue = String.valueOf(Integer.decode(value));
            } catch (NumberFormatException e) {
                // not a hexadecimal int: stored as given
            }
        }
        return normalizedValue;
    }

    /**
     * Re-reads the restrictions on every call, updates each top-level entry, then sends one
     * broadcast covering all keys changed during the walk.
     */
    private void updateContentProvider() {
        final String methodName = className + ".updateContentProvider";
        Log.d(TAG, methodName);
        Bundle appRestrictions = RestrictionUtils.getAppRestrictions(context);
        List<RestrictionEntry> entries;
        entries = RestrictionUtils.getManifestRestrictions(context);
        if (entries != null) {
            for (RestrictionEntry curEntry : entries) {
                updateEntry(curEntry.getKey(), appRestrictions, curEntry);
            }
        } else {
            Log.e(TAG, methodName + ": Unable to get default entries!");
        }
        sendUpdatedDataIntent();
    }

    /**
     * Looks up the value by the last path segment of curKey when RestrictionUtils returns one,
     * otherwise by the whole key; nested calls pass the child bundle, so segments resolve inside
     * it.
     */
    private void updateEntry(final String curKey, Bundle appRestrictions, RestrictionEntry defaultEntry) {
        String lastSegment = RestrictionUtils.getLastSegment(curKey);
        Object value = null;
        if (appRestrictions != null) {
            if (lastSegment.isEmpty()) {
                if (appRestrictions.containsKey(curKey)) {
                    value = appRestrictions.get(curKey);
                }
            } else if (appRestrictions.containsKey(lastSegment)) {
                value = appRestrictions.get(lastSegment);
            }
        }
        // With no value, ordinary keys keep their stored value; only bundle arrays are cleared.
        if (value == null) {
            if (defaultEntry.getType() == RestrictionEntry.TYPE_BUNDLE_ARRAY) {
                // Passing true deletes every known element and resets the count, e.g. a former
                // length of 3 removes indexes 0 to 2 and stores 0.
                trimArrayEntries(curKey, true);
            }
            Log.d(TAG, curKey + " does not exist or has not been configured or has been unconfigured");
        }
        if (value != null) {
            switch (defaultEntry.getType()) {
                case RestrictionEntry.TYPE_NULL:
                case RestrictionEntry.TYPE_STRING: //String

                    updateString(curKey, (String) value, defaultEntry.getSelectedString());
                    break;
                case RestrictionEntry.TYPE_CHOICE: //String
                    // A choice may arrive as a String[]; only its first element is used.
                    if (value instanceof String[]) {
                        updateString(curKey, ((String[]) value)[0], defaultEntry.getSelectedString());
                    } else {
                        updateString(curKey, (String) value, defaultEntry.getSelectedString());
                    }
                    break;
                case RestrictionEntry.TYPE_INTEGER: //Integer
                    int intVal;
                    try {
                        // A value that is not an Integer falls back to the manifest integer
                        // default instead of failing.
                        intVal = (Integer) value;
                    } catch (ClassCastException e) {
                        intVal = defaultEntry.getIntValue();
                    }
                    updateInt(curKey, intVal, defaultEntry.getIntValue());
                    break;
                case RestrictionEntry.TYPE_MULTI_SELECT:
                    // Joined with commas so it compares equal to the form written during
                    // initialization.
                    String newVal = String.join(",", (String[]) value);
                    updateString(curKey, newVal, RestrictionUtils.getSelectedStrings(defaultEntry));
                    break;
                case RestrictionEntry.TYPE_BOOLEAN:
                    updateBoolean(curKey, (Boolean) value, defaultEntry.getSelectedState());
                    break;
                case RestrictionEntry.TYPE_BUNDLE:
                    if (appRestrictions != null) {
                        Bundle bundle = null;
                        if (lastSegment.isEmpty()) {
                            bundle = appRestrictions.getBundle(curKey);
                        } else {
                            bundle = appRestrictions.getBundle(lastSegment);
                        }
                        if (bundle != null) {
                            // Children are updated under keys prefixed with this key's path, so
                            // nested values do not collide with top-level ones.
                            updateBundleEntries(curKey, bundle, defaultEntry.getRestrictions());
                        }
                    }
                    break;
                case RestrictionEntry.TYPE_BUNDLE_ARRAY:
                    if (appRestrictions != null) {
                        Parcelable[] parcelables = null;
                        if (lastSegment.isEmpty()) {
                            parcelables = appRestrictions.getParcelableArray(curKey);
                        } else {
                            parcelables = appRestrictions.getParcelableArray(lastSegment);
                        }
                        if (parcelables != null) {
                            updateBundleArray(curKey, parcelables, defaultEntry.getRestrictions());
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Each element i with each child entry becomes the key "key+i+childKey"; the element bundle is
     * wrapped under the child's key so updateEntry can find it by that segment.
     */
    private void updateBundleArray(String key, Parcelable[] parcelables, RestrictionEntry[] restrictions) {
        Bundle bundle;

        for (int i = 0; i < parcelables.length; i++) {
            for (RestrictionEntry entry : restrictions) {
                String arrayEntryKey = key + "+" + i + "+" + entry.getKey();
                bundle = new Bundle();
                // Each array element is cast to Bundle.
                bundle.putBundle(entry.getKey(), (Bundle)parcelables[i]);
                updateEntry(arrayEntryKey, bundle, restrictions[0]);
            }
        }
        // The new count must be written before trimming, because trimArrayEntries reads it back
        // from settings; e.g. previous 3, new 1 deletes indexes 1 and 2.
        settings.setInt(key + "_length", parcelables.length);
        trimArrayEntries(key, false);
    }

    // Helper method to update bundle entries
    private void updateBundleEntries(String key, Bundle bundle, RestrictionEntry[] restrictions) {
        // The prefix path from RestrictionUtils is prepended to each child key.
        String prefixPath = RestrictionUtils.getPrefixPath(key);
        for (RestrictionEntry entry : restrictions) {
            String curKey=prefixPath + entry.getKey();
            updateEntry(curKey, bundle, entry);
        }
    }

    /**
     * Writes and records the key only when the normalized value differs, so a stored "31"
     * receiving "0x1F" causes no write and no broadcast.
     */
    private void updateString(String key, String appConfigValue, String defaultValue) {
        String currentSettingsValue = settings.queryString(key, defaultValue);
        Log.d(TAG, "updateString: key:" + key + ",updatedValue:" + appConfigValue);
        //check if there is a new value to set
        appConfigValue = normalizeValue(appConfigValue);
        logUpdate(key, currentSettingsValue, appConfigValue);

        if (!currentSettingsValue.equals(appConfigValue)) {
            settings.setString(key, appConfigValue);
            changedKeys.add(key);
        }
    }

    /**
     * Writes and records the key on difference; a shrinking "<name>_length" key additionally trims
     * the elements beyond the new count.
     */
    private void updateInt(String key, int appConfigValue, int defaultValue) {
        int currentSettingsValue = settings.queryInt(key, defaultValue);

        logUpdate(key, currentSettingsValue, appConfigValue);

        if (currentSettingsValue != appConfigValue) {
            settings.setInt(key, appConfigValue);
            changedKeys.add(key);
        }
        // Runs after the write above, so the trim reads the new, smaller count from settings.
        if (key.endsWith("_length") && appConfigValue < currentSettingsValue) {
            trimArrayEntries(key.substring(0, key.length() - "_length".length()), false);
        }
    }
    /**
     * Deletes stored elements from the new count up to the previous count; the new count is 0 when
     * getAllEntries is set, otherwise the stored length.
     */
    private void trimArrayEntries(String nameKey, boolean getAllEntries) {
        String lengthKey = nameKey + "_length";
        int configuredValue = getAllEntries ? 0 : settings.getInt(lengthKey);
        int previousValue = -1;

        if (arrayLengths.containsKey(lengthKey)) {
            previousValue = arrayLengths.get(lengthKey);
        }

        // A missing record gives -1, so the method returns without deleting anything and leaves
        // arrayLengths unchanged.
        if (previousValue < 0) {
            return;
        }
        if ((previousValue - configuredValue) > 0) {
            // The manifest entry for the array supplies the child layout needed to build the keys
            // to delete.
            RestrictionEntry restriction = RestrictionUtils.findRestriction(nameKey, RestrictionUtils.getManifestRestrictionsArray(context));
            if (restriction != null) {
                for (int i = configuredValue; i < previousValue; i++) {
                    deleteRestrictionEntry(nameKey, restriction, i);
                }
            } else {
                Log.d(TAG, nameKey + ": This Bundle array does not exist in your apps restrictions.xml");
            }
        }
        if (getAllEntries) {
            settings.setInt(lengthKey, 0);
        }
        // Remembers the new count so the next trim starts from it.
        arrayLengths.put(lengthKey, configuredValue);
    }

    /**
     * Deletes one element's stored value under "key+index+childKey", the same form
     * updateBundleArray writes.
     */
    private void deleteRestrictionEntry(String key, RestrictionEntry restriction, int index) {
        String newEntryKey = key + "+" + index + "+" + restriction.getKey();
        Log.d(TAG, newEntryKey + " is being deleted");
        switch (restriction.getType()) {
            case RestrictionEntry.TYPE_STRING:
            case RestrictionEntry.TYPE_CHOICE:
            case RestrictionEntry.TYPE_NULL:
                // Each value type passes its own code to buildUri; string, choice, null and
                // multi-select share one.
                settings.deleteValue(newEntryKey, MultiProvider.buildUri(packageName, newEntryKey, 1));
                break;
            case RestrictionEntry.TYPE_INTEGER:
                settings.deleteValue(newEntryKey, MultiProvider.buildUri(packageName, newEntryKey, 2));
                break;
            case RestrictionEntry.TYPE_BOOLEAN:
                settings.deleteValue(newEntryKey, MultiProvider.buildUri(packageName, newEntryKey, 4));
                break;
            case RestrictionEntry.TYPE_MULTI_SELECT:
                settings.deleteValue(newEntryKey, MultiProvider.buildUri(packageName, newEntryKey, 1));
                break;
            case RestrictionEntry.TYPE_BUNDLE:
            case RestrictionEntry.TYPE_BUNDLE_ARRAY:
                RestrictionEntry[] entries = restriction.getRestrictions();
                for (RestrictionEntry e : entries) {
                    // Nested children recurse with the same base key and index, so they are
                    // deleted at the same flattened level.
                    deleteRestrictionEntry(key, e, index);
                }
                break;
        }
    }


    /**
     * Writes and records the key only when the new value differs from the stored one.
     */
    private void updateBoolean(final String key, Boolean appConfigValue, Boolean defaultValue) {
        boolean currentSettingsValue = settings.queryBoolean(key, defaultValue);

        logUpdate(key, currentSettingsValue, appConfigValue);

        if (currentSettingsValue != appConfigValue) {
            settings.setBoolean(key, appConfigValue);
            changedKeys.add(key);
        }
    }

    /**
     * Recomputes UI editability whenever the observed sam_enabled value changes; the value read
     * here is only logged.
     */
    class SamContentObserver extends ContentObserver {
        /**
         * Creates a content observer.
         *
         * @param handler The handler to run {@link #onChange} on, or null if none.
         */
        public SamContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Keeps the ContentObserver default for whether this process's own changes are
            // delivered.
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(final boolean selfChange) {
            super.onChange(selfChange);
            boolean currentSettingsValue = settings.queryBoolean("sam_enabled", false);
            Log.d(TAG, "SamContentObserver.onChange Key:sam_enabled , Updated value:" + currentSettingsValue);
            determineConfigurer();
        }
    }
    /**
     * A non-empty managed configuration always sets uiEditable to false; without one, uiEditable
     * is the inverse of sam_enabled, which counts as false when missing.
     */
    private void determineConfigurer(){
        Bundle appRestrictions = RestrictionUtils.getAppRestrictions(context);
        // If no app restrictions exist, check if we are under SAM control
        if (appRestrictions == null || appRestrictions.isEmpty()) {
            boolean samControlled = settings.queryBoolean("sam_enabled", false);
            if (!samControlled) {
                Log.d(TAG, className + ".determineConfigurer Enable UI: Application will control its own configuration");
                settings.setBoolean("uiEditable", true);
            } else {
                Log.d(TAG, className + ".determineConfigurer Disable UI: SAM will control configuration");
                settings.setBoolean("uiEditable", false);
            }
        } else {
            Log.d(TAG, className + ".determineConfigurer Disable UI: Managed Configurations will control configuration");
            settings.setBoolean("uiEditable", false);
        }
    }

    /**
     * Each call creates and registers a new receiver and observer; seeding runs after
     * registration, and determineConfigurer runs last so the flag reflects the seeded state.
     */
    public void initializeManagedConfiguration(){
        Log.d(TAG, className + ".initializeManagedConfiguration Initializing managed Configuration ");
        IntentFilter restrictionsFilter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);

        restrictionsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //update data when we get a config change
                updateContentProvider();
                // Recomputed after each update because the restrictions may have become empty or
                // non-empty.
                determineConfigurer();
            }
        };

        //Register a listener for the broadcast
        context.registerReceiver(restrictionsReceiver, restrictionsFilter);

        //Monitor sam_enabled
        registerSamObserver();

        //ensure defaults are initialized to the correct values
        initializeFromRestrictions();
        determineConfigurer();
    }

    private void registerSamObserver(){
        Uri samKeyUri = Uri.parse("content://" + packageName + "/boolean/preferences/sam_enabled");
        contentResolver = context.getContentResolver();
        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one.
        contentObserver = new GalreVanHelper.SamContentObserver(new Handler());
        contentResolver.registerContentObserver(samKeyUri, true, contentObserver);
    }
    /**
     * Logs the initial app restriction value unless the key is hidden.
     */
    private void logInit(Object key, Object appConfigValue){
        if(hiddenKeys.contains(key)) {
            Log.d(TAG, className + ".initializeContentProvider not logging value for hidden Key: " + key);
        } else {
            Log.d(TAG, className + ".initializeContentProvider Key:" + key + " , App Restriction value:" + appConfigValue);
        }
    }
    /**
     * Logs the old and new values for an update unless the key is hidden.
     */
    private void logUpdate(String key, Object currentSettingsValue, Object appConfigValue){
        if(hiddenKeys.contains(key)){
            Log.d(TAG, className + ".updateContentProvider not logging hidden Key: " + key);
        } else {
            Log.d(TAG, className + ".updateContentProvider Key:" + key + " , Current value:" + currentSettingsValue + " , Updated value:" + appConfigValue);
        }
    }
    /**
     * Logs the default and stored values when no app config exists, unless the key is hidden.
     */
    private void logInitValue(Object key, Object appConfigValue, Object currentSettingsValue){
        if(hiddenKeys.contains(key)){
            Log.d(TAG, className + ".initializeContentProvider not logging value for hidden Key: " + key);
        } else {
            Log.d(TAG, className + ".initializeContentProvider Key:" + key + " , Default Value:" + appConfigValue);
            Log.d(TAG, className + ".initializeContentProvider Key:" + key + " , Current value:" + currentSettingsValue);
        }
    }
    /**
     * Broadcasts only when keys changed and the app runs under the system uid; the intent is
     * limited to this package, and otherwise the keys stay collected for a later call.
     */
    private void sendUpdatedDataIntent() {
        if(changedKeys != null) {
            if (changedKeys.size() > 0) {
                if(isSystemApp()) {
                    Intent data_updateIntent = new Intent("com.welviro.intent.action.UPDATED_DATA");
                    data_updateIntent.setPackage(context.getPackageName());
                    String[] keyArray = changedKeys.toArray(new String[changedKeys.size() - 1]);
                    data_updateIntent.putExtra("keys", keyArray);
                    context.sendBroadcast(data_updateIntent);
                    changedKeys.clear();
                } else {
                    Log.d(TAG, className + ".sendUpdatedDataIntent - " +
                            "Skipping sending protected broadcast to " + context.getPackageName() + " as it is not a system application");
                }
            }
        }
    }

    /**
     * True only when the package's uid equals Process.SYSTEM_UID; a failed package lookup is
     * logged and treated as false.
     */
    private boolean isSystemApp() {
        Log.d(TAG, className + ".isSystemApp - Checking for " + context.getPackageName());
        PackageManager pm = context.getPackageManager();
        try {
            int uid = pm.getApplicationInfo(context.getPackageName(), 0).uid;
            if(uid == Process.SYSTEM_UID) {
                return  true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, className + ".isSystemApp - " +
                    "Error while getting package information - " + e.getLocalizedMessage());
        }
        return false;
    }
}
