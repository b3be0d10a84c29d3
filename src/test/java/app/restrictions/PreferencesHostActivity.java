package app.restrictions;

import android.os.Bundle;

import androidx.preference.Preference;

import com.cisco.customsettings.R;

/**
 * Test host: a preference screen activity showing one PreferencesFragment, as the app's screens do.
 */
public class PreferencesHostActivity extends BasePreferencesActivity {
    @Override
    public int getContentLayoutId() {
        return R.id.pref_settings;
    }

    @Override
    protected boolean usesNavigationUp() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        replaceFragment(new HostFragment(), false);
        getSupportFragmentManager().executePendingTransactions();
    }

    public HostFragment getFragment() {
        return (HostFragment) getSupportFragmentManager().findFragmentById(R.id.pref_settings);
    }

    /** Adds a preference to the screen, which attaches it as the screen's own preferences are. */
    public <T extends Preference> T show(T preference) {
        getFragment().getPreferenceScreen().addPreference(preference);
        getSupportFragmentManager().executePendingTransactions();
        return preference;
    }

    public static class HostFragment extends PreferencesFragment {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferenceScreen(getPreferenceManager().createPreferenceScreen(requireContext()));
        }

        @Override
        public void onPreferenceValueChanged(String key, Object value) {
        }
    }
}
