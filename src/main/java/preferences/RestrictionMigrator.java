/*
 * Maintains config entries laid out by a tree of RestrictionEntry definitions, where each leaf is
 * stored under a key built from a bundle key, an item index and a path of nested array positions.
 * removeRestrictions deletes the stored leaves of one item, and moveRestrictions copies item index
 * + 1 into item index. Bundles are walked in place, while bundle arrays are walked once per
 * element using a stored _length count.
 */
package preferences;

import android.content.ContentResolver;
import android.content.Context;
import android.content.RestrictionEntry;
import android.net.Uri;
import android.util.Log;

import com.welviro.preferenceui.SlnkPreferenceContext;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class RestrictionMigrator {
    public static final RestrictionMigrator INSTANCE = new RestrictionMigrator();

    private RestrictionMigrator() {
    }

    private final String buildKey(String bundleKey, RestrictionEntry bundle, int index, String arrayIndex,
                                  String suffix) {
        // Keys have the form bundleKey+index+ path key suffix: with bundleKey "apps", index 2 and
        // key "name", an empty path gives "apps+2+name", path "list+0+" gives
        // "apps+2+list+0+name", and path "grp" gives "apps+2+grp_name".
        String overallArrayIndic = bundleKey + "+" + index + "+";
        if (arrayIndex.length() > 0) {
            overallArrayIndic = overallArrayIndic + arrayIndex;
            if (!arrayIndex.endsWith("+")) {
                overallArrayIndic = overallArrayIndic + "_";
            }
        }
        overallArrayIndic = overallArrayIndic + bundle.getKey();
        overallArrayIndic = overallArrayIndic + suffix;
        return overallArrayIndic;
    }

    public final void removeRestrictions(SlnkPreferenceContext configHelper, Context context, String bundleKey,
                                         List<? extends RestrictionEntry> restrictions, int index, String intermediate) {
        Iterator<? extends RestrictionEntry> iterator = restrictions.iterator();
        while (true) {
            while (iterator.hasNext()) {
                RestrictionEntry restriction = iterator.next();
                switch (restriction.getType()) {
                    // A bundle groups children at the same path, so they are handled with no key
                    // change.
                    case RestrictionEntry.TYPE_BUNDLE:
                        RestrictionEntry[] restrictions1 = restriction.getRestrictions();
                        removeRestrictions(configHelper, context, bundleKey, Arrays.asList(restrictions1), index, intermediate);
                        break;
                    // In a bundle array, the first child gives the element layout and
                    // the stored _length gives the count.
                    case RestrictionEntry.TYPE_BUNDLE_ARRAY:
                        RestrictionEntry bundle = restriction.getRestrictions()[0];
                        String entryArrayIndic = buildKey(bundleKey, restriction, index, intermediate, "_length");
                        int length = configHelper.getInteger(entryArrayIndic);
                        for (int i = 0; i < length; ++i) {
                            restrictions1 = bundle.getRestrictions();
                            // Element paths are appended with no separator, so an empty
                            // intermediate and array key "list" give "list+0+", "list+1+", and so
                            // on.
                            removeRestrictions(configHelper, context, bundleKey, Arrays.asList(restrictions1), index, intermediate + restriction.getKey() + "+" + i + "+");
                        }
                        // Only the count is reset to 0; the _length entry itself stays stored.
                        configHelper.putInteger(entryArrayIndic, 0);
                        break;
                    default:
                        // Leaf keys use an empty suffix, e.g. "apps+2+name".
                        String settingsKey = buildKey(bundleKey, restriction, index, intermediate, "");
                        String type = null;
                        // The uri type follows the entry type: booleans map to "boolean", integers
                        // to "integer", and choice, multi-select and string entries all to
                        // "string"; any other type leaves it null for buildUri.
                        switch (restriction.getType()) {
                            case RestrictionEntry.TYPE_BOOLEAN:
                                type = "boolean";
                                break;
                            case RestrictionEntry.TYPE_CHOICE:
                                type = "string";
                                break;
                            case RestrictionEntry.TYPE_MULTI_SELECT:
                                type = "string";
                                break;
                            case RestrictionEntry.TYPE_INTEGER:
                                type = "integer";
                                break;
                            case RestrictionEntry.TYPE_STRING:
                                type = "string";
                                break;
                        }

                        Uri uri = configHelper.buildUri(type, settingsKey);
                        // Deletion goes through the content resolver and is skipped when no uri
                        // was built or no context was given.
                        if (uri != null && context != null) {
                            ContentResolver resolver = context.getContentResolver();
                            if (resolver != null)
                                resolver.delete(uri, null, null);
                        }
                        break;
                }

            }
            return;
        }
    }

    /**
     * Reads source keys at index + 1 and writes destination keys at index; for simple entries the
     * source values are left in place, while bundle array elements are removed from the source
     * after copying.
     */
    public final void moveRestrictions(SlnkPreferenceContext configHelper, Context context, String bundleKey,
                                       List<? extends RestrictionEntry> restrictions, int index, String intermediate) {
        Iterator<? extends RestrictionEntry> iterator = restrictions.iterator();
        while (true) {
            while (iterator.hasNext()) {
                RestrictionEntry restriction = iterator.next();
                switch (restriction.getType()) {
                    case RestrictionEntry.TYPE_BUNDLE:
                        RestrictionEntry[] restrictions1 = restriction.getRestrictions();
                        moveRestrictions(configHelper, context, bundleKey, Arrays.asList(restrictions1), index, intermediate);
                        break;
                    case RestrictionEntry.TYPE_BUNDLE_ARRAY:
                        RestrictionEntry bundle = restriction.getRestrictions()[0];
                        String entryArrayIndic = buildKey(bundleKey, restriction, index, intermediate, "_length");
                        // The element count comes from the source item and defaults to 0; a source
                        // with 3 elements moves elements 0 to 2 and then sets the destination
                        // _length to 3.
                        String dstArrayIndic = buildKey(bundleKey, restriction, index + 1, intermediate, "_length");
                        int length = configHelper.getIntegerOrDefault(dstArrayIndic, 0);
                        for (int i = 0; i < length; ++i) {
                            String indic = "";
                            String overallIndic = intermediate;
                            // Each element's path extends with the array key and element number,
                            // e.g. "list+0+", as removeRestrictions builds it.
                            if (overallIndic.length() > 0) {
                                indic = indic + overallIndic + (overallIndic.endsWith("+") ? "" : "_");
                            }
                            indic = indic + restriction.getKey() + "+" + i + "+";
                            restrictions1 = bundle.getRestrictions();
                            // Each element is copied before its source entries are removed, since
                            // removing first would leave nothing to read.
                            moveRestrictions(configHelper, context, bundleKey, Arrays.asList(restrictions1), index, indic);
                            restrictions1 = bundle.getRestrictions();
                            // Removal uses index + 1 with the same element path, deleting the
                            // source keys just read.
                            removeRestrictions(configHelper, context, bundleKey, Arrays.asList(restrictions1), index + 1, indic);
                        }
                        // The destination count is written after the loop and equals the source's
                        // count.
                        configHelper.putInteger(entryArrayIndic, length);
                        break;
                    default:
                        String dstKey = buildKey(bundleKey, restriction, index, intermediate, "");
                        // Source and destination differ only in the index, e.g. for index 2
                        // "apps+3+name" is copied to "apps+2+name".
                        String srcKey = buildKey(bundleKey, restriction, index + 1, intermediate, "");
                        Log.d("BundleArray", "moving " + srcKey + " to: " + dstKey);
                        switch (restriction.getType()) {
                            case RestrictionEntry.TYPE_BOOLEAN:
                                configHelper.putBoolean(dstKey, configHelper.getBoolean(srcKey));
                                break;
                            case RestrictionEntry.TYPE_CHOICE:
                            case RestrictionEntry.TYPE_MULTI_SELECT:
                            case RestrictionEntry.TYPE_STRING:
                                // Choice and multi-select values are copied as plain strings, the
                                // same as string entries.
                                configHelper.putString(dstKey, configHelper.readString(srcKey));
                                break;
                            case RestrictionEntry.TYPE_INTEGER:
                                configHelper.putInteger(dstKey, configHelper.getInteger(srcKey));
                                break;
                        }
                        break;
                }

            }
            return;
        }
    }
}
