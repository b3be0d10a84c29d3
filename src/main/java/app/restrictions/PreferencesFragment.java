/*
 * Base for preference screens hosted by BasePreferencesActivity. On resume it registers itself as
 * the activity's current fragment, and it remembers the key of the last clicked preference so the
 * activity can deliver ringtone results to it. SlnkDialogPreference dialogs are shown through
 * DialogPreferenceFragment. Subclasses implement onPreferenceValueChanged, which the activity
 * calls when pushing values.
 */
package app.restrictions;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.welviro.preferenceui.SlnkDialogPreference;

public abstract class PreferencesFragment extends PreferenceFragmentCompat {

    private String currentKey;

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();

        if (activity instanceof BasePreferencesActivity){
            BasePreferencesActivity pa = (BasePreferencesActivity)activity;
            // Re-registers on each onResume call, keeping the activity pointed at the visible fragment
            // for value pushes and ringtone results.
            pa.setCurrentFragment(this);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (preference instanceof SlnkDialogPreference) {
            DialogPreferenceFragment f = DialogPreferenceFragment.newInstance(preference.getKey());
            // The dialog fragment finds its preference by key through this target, so it must be
            // set before the dialog is shown.
            f.setTargetFragment(this, 0);
            f.show(getParentFragmentManager(), null);
        }
        else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference){
        // Recorded before super runs, so the key is already set if the click starts an activity
        // whose result BasePreferencesActivity later handles.
        currentKey = preference.getKey();

        return super.onPreferenceTreeClick(preference);
    }

    public String getCurrentKey(){
        return currentKey;
    }

    public abstract void onPreferenceValueChanged(String key, Object value);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
