/*
 * Routes preference reads and writes either through the hosting activity's value map
 * (write-through mode) or straight to the config helper. In write-through mode a read first asks
 * the host, falls back to the helper, and then stores the result back in the host, so later reads
 * are answered by the host. Every write, in either mode, is also pushed to the host's fragment
 * when a host exists. Sets are kept as one comma-joined string in both stores.
 */
package preferences;

import android.content.Context;

import androidx.preference.PreferenceDataStore;

import com.welviro.preferenceui.SlnkPreferenceContext;

import app.restrictions.BasePreferencesActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * PreferenceDataStore, a collection of getters and setters that preferences
 * use to read and write data instead of SharedPreferences.
 * <p>
 * When writeThrough is set, values are read from and written to the hosting
 * activity; otherwise they go to the config helper.
 */
public final class ConfigPreferenceDataStore extends PreferenceDataStore {
    private final boolean writeThrough;

    private final SlnkPreferenceContext helper;

    private final BasePreferencesActivity settingsHost;

    public ConfigPreferenceDataStore(Context context, boolean writeThrough) {
        super();

        this.writeThrough = writeThrough;
        this.helper = SlnkPreferenceContext.getInstance(context.getApplicationContext());
        // The host is kept only when the context is itself a BasePreferencesActivity; otherwise
        // every host read, write and fragment push is skipped.
        this.settingsHost = context instanceof BasePreferencesActivity ? (BasePreferencesActivity) context : null;
    }


    @Override
    public boolean getBoolean(String key, boolean value) {
        if (this.writeThrough) {
            Boolean bool;
            Object obj = null;
            if (this.settingsHost != null) {
                obj = this.settingsHost.getValue(key);
            }
            // A host value of another type under this key is ignored, and the helper's value or
            // the default is used instead.
            if (obj == null || !(obj instanceof Boolean)) {
                bool =
                        Boolean.valueOf(this.helper.getBooleanOrDefault(key, value));
            } else {
                bool =
                        (Boolean) obj;
            }
            if (this.settingsHost != null) {
                // Caching the resolved value in the host makes the next read return it without
                // asking the helper.
                this.settingsHost.putValue(key, bool.booleanValue());
            }
            value = bool.booleanValue();
        } else {
            // Without write-through the host is never consulted for reads.
            value = this.helper.getBooleanOrDefault(key, value);
        }
        return value;
    }


    @Override
    public int getInt(String key, int value) {
        if (this.writeThrough) {
            Integer integer;
            Object obj = null;
            if (this.settingsHost != null) {
                obj = this.settingsHost.getValue(key);
            }
            // Same rule as getBoolean: only an Integer from the host counts, anything else falls
            // back to the helper.
            if (obj == null || !(obj instanceof Integer)) {
                integer =
                        Integer.valueOf(this.helper.getIntegerOrDefault(key, value));
            } else {
                integer =
                        (Integer) obj;
            }
            if (this.settingsHost != null) {
                this.settingsHost.putValue(key, integer.intValue());
            }
            value = integer.intValue();
        } else {
            value = this.helper.getIntegerOrDefault(key, value);
        }
        return value;
    }


    @Override
    public String getString(String key, String value) {
        String result;
        if (this.writeThrough) {
            Object obj = null;
            if (this.settingsHost != null) {
                obj = this.settingsHost.getValue(key);
            }
            // Any host value is accepted here through toString, so a stored Integer 5 reads as
            // "5".
            if (obj == null || (result = obj.toString()) == null) {
                // A null default is turned into an empty string before asking the helper.
                result = this.helper.getStringOrDefault(key, value != null ? value : "");
            }
            if (this.settingsHost != null) {
                this.settingsHost.putValue(key, result);
            }
        } else {
            result = this.helper.getStringOrDefault(key, value != null ? value : "");
        }
        return result;
    }


    @Override
    public Set<String> getStringSet(String key, Set<String> paramSet) {
        List<String> list;
        if (this.writeThrough) {
            Object obj = null;
            if (this.settingsHost != null) {
                obj = this.settingsHost.getValue(key);
            }
            String stringSet;
            if (obj == null || (stringSet = obj.toString()) == null) {
                stringSet = this.helper.readString(key);
            }
            // When neither store has the key, a non-null default is written to the host as a
            // joined string so later reads find it; a null default returns null with nothing
            // cached.
            if (stringSet == null) {
                if (paramSet != null) {
                    if (this.settingsHost != null) {
                        this.settingsHost.putValue(key, String.join(",", paramSet));
                    }
                    return paramSet;
                }
                return null;
            }
            if (this.settingsHost != null) {
                this.settingsHost.putValue(key, stringSet);
            }
            // Sets are stored as one comma-separated string, so an element containing a comma
            // splits into two on read, and an empty string is the empty set.
            list = stringSet.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(stringSet.split(",", -1));
        } else {
            String stringSet = this.helper.readString(key);
            if (stringSet == null) {
                // Here a missing key returns the caller's default unchanged, which may be null.
                return paramSet;
            }
            list = stringSet.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(stringSet.split(",", -1));
        }

        // A LinkedHashSet keeps the stored order and drops repeats, e.g. "a,b,a" gives [a, b];
        // split with -1 keeps trailing empty items, so "a," gives [a, ""].
        return new LinkedHashSet<>(list);
    }


    @Override
    public void putBoolean(String key, boolean value) {
        // With write-through but no host, the value is stored nowhere.
        if (this.writeThrough) {
            if (this.settingsHost != null) {
                this.settingsHost.putValue(key, value);
            }
        } else {
            this.helper.putBoolean(key, value);
        }
        if (this.settingsHost != null) {
            // The fragment is notified in both modes, after the value has been stored.
            this.settingsHost.pushValueToFragment(key, Boolean.valueOf(value));
        }
    }


    @Override
    public void putInt(String key, int value) {
        if (this.writeThrough) {
            if (this.settingsHost != null) {
                this.settingsHost.putValue(key, value);
            }
        } else {
            this.helper.putInteger(key, value);
        }
        if (this.settingsHost != null) {
            this.settingsHost.pushValueToFragment(key, Integer.valueOf(value));
        }
    }


    @Override
    public void putString(String key, String value) {
        if (this.writeThrough) {
            if (this.settingsHost != null) {
                this.settingsHost.putValue(key, value);
            }
        } else {
            this.helper.putString(key, value);
        }
        if (this.settingsHost != null) {
            this.settingsHost.pushValueToFragment(key, value);
        }
    }


    @Override
    public void putStringSet(String key, Set<String> value) {
        String stringSet = null;
        if (value != null) {
            // A null set stays null instead of being joined, and that null reaches the host,
            // helper and fragment; {a, b} joins to "a,b".
            stringSet = String.join(",", value);
        }
        if (this.writeThrough) {
            if (this.settingsHost != null) {

                this.settingsHost.putValue(key, stringSet);
            }
        } else {
            this.helper.putString(key, stringSet);
        }
        if (this.settingsHost != null) {
            this.settingsHost.pushValueToFragment(key, stringSet);
        }
    }
}
