/*
 * Static helpers for managed-configuration restrictions: getting the RestrictionsManager and the
 * app's manifest entries, searching nested entries, and splitting the "+"-joined key paths that
 * ProviderPreferences builds. The path helpers treat '+' as the only separator and return an empty
 * string for a top-level key with none. writeConfigsToFile combines
 * ProviderPreferences.getRestrictions with four typed key sets, reads each through the same
 * ProviderPreferences, and writes plain "key: value" lines to a text file.
 */
package app.galrevan;

import android.content.Context;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RestrictionUtils {

    /**
     * Indices into the keysLists argument of writeConfigsToFile. Index 0 holds keys left out of
     * the restrictions section; indices 1 to 4 hold keys read as string, boolean, int and long.
     */
    private static final Integer SECTION_EXCLUDED = 0;
    private static final Integer SECTION_STRING = 1;
    private static final Integer SECTION_BOOLEAN = 2;
    private static final Integer SECTION_INT = 3;
    private static final Integer SECTION_LONG = 4;


    public static Bundle getAppRestrictions (Context context){
        // retrieve the restrictionsManager
        RestrictionsManager restrictionsManager = getRestrictionsManager(context);
        // Throws NullPointerException if getSystemService returns no RestrictionsManager.
        return restrictionsManager.getApplicationRestrictions();
    }

    public static String getLastSegment (String key) {
        String[] keySegments = key.split("\\+");
        int segmentCount = keySegments.length;
        // Example: "servers+0+host" gives "host", and "servers" gives "" rather than "servers".
        // "a+" also gives "", because split drops trailing empty strings.
        String prefixKey = segmentCount > 1 ? keySegments[segmentCount - 1] : "";

        return prefixKey;
    }

    public static String getSelectedStrings (RestrictionEntry r) {
        // Example: selected values ["a", "b"] give "a,b"; no selection gives "".
        return  (r.getAllSelectedStrings() != null) ? String.join(",", r.getAllSelectedStrings()) : "";
    }

    /**
     * Returns the manifest restrictions of the application as a list.
     * @param context
     * @return
     */
    public static List<RestrictionEntry> getManifestRestrictions(Context context) {
        RestrictionsManager manager = getRestrictionsManager(context);
        // May return null when the manifest declares no restrictions; the array variant below
        // handles that case.
        return manager.getManifestRestrictions(context.getApplicationContext().getPackageName());
    }

    /**
     * Returns the manifest restrictions of the application as an array,
     * empty if there are none.
     *
     * @param context
     * @return
     */
    public static RestrictionEntry[] getManifestRestrictionsArray(Context context) {

        RestrictionsManager manager = getRestrictionsManager(context);
        List<RestrictionEntry> getManifestRestrictions = manager.getManifestRestrictions(context.getApplicationContext().getPackageName());

        // A zero-length array lets toArray allocate one of the right size, and it remains the
        // result when the list is null.
        RestrictionEntry[] restrictions = new RestrictionEntry[0];
        // the list may be null
        if (getManifestRestrictions != null)
           restrictions = getManifestRestrictions.toArray (restrictions);

        return restrictions;
    }

    public static String getPrefixPath (String key) {
        String defValue = "";
        String[] keySegments = key.split("\\+");
        int segmentCount = keySegments.length;
        // Same last-segment test as getLastSegment: a key with no '+' has no prefix.
        String subKey = segmentCount > 1 ? keySegments[segmentCount - 1] : "";

        if (!subKey.isEmpty()) {
            String pathPrefix = "";
            // Every segment but the last is kept with a trailing '+', so "servers+0+host" becomes
            // "servers+0+".
            for (int i = 0; i < segmentCount - 1; i++) {
                if (!pathPrefix.isEmpty()) {
                    pathPrefix += keySegments[i] + "+";
                } else {
                    pathPrefix = keySegments[i] + "+";
                }
            }
            return pathPrefix;
        }
        return defValue;
    }

    public static RestrictionEntry findRestriction(final String key, RestrictionEntry[] restrictions) {
        String subKey = getLastSegment (key);
        // A plain key with no '+' is matched whole.
        if (subKey.isEmpty())
            subKey = key;

        for (RestrictionEntry r : restrictions) {
            // Depth-first search: a direct key match wins; otherwise the search goes inside bundle
            // and bundle-array entries and returns the first match in manifest order. Matching
            // uses only the last segment, so same-named children of different parents resolve to
            // the first one found.
            if (subKey.equals (r.getKey ()) || r.getType() == RestrictionEntry.TYPE_BUNDLE_ARRAY
                    || r.getType() == RestrictionEntry.TYPE_BUNDLE) {
                if (subKey.equals (r.getKey ())) {
                    return r;
                } else {
                    RestrictionEntry nestedRestriction = RestrictionUtils.findRestriction (subKey,
                            r.getRestrictions());
                    if (nestedRestriction != null ) {
                        return nestedRestriction;
                    }

                }
            }

        }
        return null;
    }

    public static RestrictionsManager getRestrictionsManager (Context context) {
        return (RestrictionsManager) context
                .getSystemService(Context.RESTRICTIONS_SERVICE);
    }


    public static void writeConfigsToFile(Context context, ProviderPreferences preferences, ArrayList<Set<String>> keysLists){

        Log.d("SlnkUtility", "writeAppDiskConfigsToFile:getFilesDir: " + context.getFilesDir().getAbsolutePath());
        File storeageDir = new File(context.getFilesDir(), "configs");
        // mkdir creates only this one level, directly under getFilesDir.
        if (!storeageDir.exists())
            storeageDir.mkdir();

        try {
            // Example: package "app.galrevan" gives configs/app_galrevan_configs.txt, which is
            // deleted and rewritten on every run.
            String fileNamePrefix = context.getPackageName().replaceAll("\\.", "_");
            File openFile = new File(storeageDir, fileNamePrefix + "_configs" + ".txt");
            if (openFile.exists())
                openFile.delete();
            String writeString = "";

            Bundle restrictions = preferences.getRestrictions();

            if (restrictions != null) {
                if (restrictions.size() > 0) {
                    // keysLists needs at least five sets. Index 0 must be non-null whenever
                    // restrictions are present, while indices 1 to 4 may be null. Any exception is
                    // caught below, and because the old file was already deleted, no file is left.
                    Set<String> excludedKeys = keysLists.get(SECTION_EXCLUDED);
                    for (String key : restrictions.keySet()) {
                        if (excludedKeys.contains(key)) {
                            continue;
                        }
                        Object value = restrictions.get(key);
                        // Each line is "key: value"; a null value leaves "key: ".
                        String configValue = (value != null) ? key + ": " + value.toString() : key + ": ";
                        writeString = writeString + configValue + "\n";
                    }
                }
            }

            Set<String> stringKeys = keysLists.get(SECTION_STRING);
            if (stringKeys != null) {
                if (stringKeys.size() > 0) {
                    for (String key : stringKeys) {
                        // These typed getters call checkAuthority, so preferences must target this
                        // app's own provider, or the RuntimeException ends the write.
                        String value = preferences.getString(key);
                        String configValue = (value != null) ? key + ": " + value : key + ": ";
                        writeString = writeString + configValue + "\n";
                    }
                }
            }

            Set<String> booleanKeys = keysLists.get(SECTION_BOOLEAN);
            if (booleanKeys != null) {
                if (booleanKeys.size() > 0) {
                    for (String key : booleanKeys) {
                        String configValue = key + ": " + String.valueOf(preferences.getBoolean(key));
                        writeString = writeString + configValue + "\n";
                    }
                }
            }

            Set<String> intKeys = keysLists.get(SECTION_INT);
            if (intKeys != null) {
                if (intKeys.size() > 0) {
                    for (String key : intKeys) {
                        String configValue = key + ": " + String.valueOf(preferences.getInt(key));
                        writeString = writeString + configValue + "\n";
                    }
                }
            }

            Set<String> longKeys = keysLists.get(SECTION_LONG);
            if (longKeys != null) {
                if (longKeys.size() > 0) {
                    for (String key : longKeys) {
                        String configValue = key + ": " + String.valueOf(preferences.getLong(key));
                        writeString = writeString + configValue + "\n";
                    }
                }
            }

            // The whole text is built in memory and written in one call; try-with-resources closes
            // the writer even when writing fails.
            try (FileWriter writer = new FileWriter(openFile)) {
                writer.append (writeString);
                writer.flush ();
            }

        }
        catch (Exception e) {
            // Failures are only printed and are not reported to the caller.
            e.printStackTrace();
        }
    }
}
