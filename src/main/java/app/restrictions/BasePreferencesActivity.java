/*
 * Collects preference values into an in-memory map and keeps them current from a content provider.
 * putValue stores a non-null value, and the inner ValueObserver registers a content URI for that
 * key. Each later change at that URI flows back through putValue. A back press with pending values
 * starts a PreferenceSaveTask instead of leaving. The activity also tracks the attached
 * PreferencesFragment, so values can be pushed to it and ringtone picker results reach the
 * preference that launched the picker.
 */
package app.restrictions;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.google.android.material.snackbar.Snackbar;
import com.welviro.preferenceui.SlnkPreferenceContext;
import com.welviro.preferenceui.SlnkPreferenceUtils;
import com.welviro.preferenceui.SlnkRingtoneManager;
import com.welviro.preferenceui.SlnkRingtonePreference;

import preferences.PreferenceSaveTask;
import preferences.StringIds;
import preferences.Strings;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class BasePreferencesActivity extends ToolbarActivity {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * Created lazily by getObserver and replaced in onCreate; one instance is registered for every
     * observed key, so the single unregister in onDestroy detaches them all.
     */
    private ValueObserver observer;
    /**
     * Pending values keyed by preference key; null values are never stored, and a non-empty map is
     * what makes onBackPressed start a save instead of navigating back.
     */
    private final Map<String,Object> values = new HashMap<String,Object>();
    private SlnkRingtoneManager ringtoneHelper;
    private Fragment currentFragment;
    /**
     * Set in onCreate from the managed flag of the preference context; when true,
     * showSnackbarIfNeeded shows nothing.
     */
    private boolean debugEnabled;
    private boolean valuesLoaded;

    private ValueObserver getObserver() {
        if (observer == null){
            observer = new ValueObserver();
        }

        return observer;
    }

    private void ensureRingtoneHelper(){
        if (ringtoneHelper == null){
            ringtoneHelper = SlnkRingtoneManager.getInstance(this);
        }
    }

    private boolean isValuesLoaded() {
        return valuesLoaded;
    }

    @Override
    public abstract int getContentLayoutId();

    public void clearValues() {
        values.clear();
    }

    /**
     * Clears first, then calls the superclass back handling directly, bypassing the save check in
     * this class's onBackPressed.
     */
    public void clearAndGoBack() {
        this.clearValues();
        super.onBackPressed();
    }

    /**
     * Returns the live field rather than a copy, so changes made by callers change what
     * onBackPressed sees.
     */
    public Map<String,Object> getValues(){
        return values;
    }

    public Object getValue(String key){
        return values.get(key);
    }

    public SlnkRingtoneManager getRingtoneHelper() {
        ensureRingtoneHelper();
        return ringtoneHelper;
    }

    protected boolean shouldCheckRingtones(){
        return false;
    }

    public boolean isDebugEnabled(){
        return  debugEnabled;
    }

    public void pushValueToFragment(String key, Object value) {
        // Only pushes when the fragment is added; a failed cast or a listener
        // exception is swallowed so value updates never crash the activity.
        if (currentFragment!=null && currentFragment.isAdded()) {
            try{
                PreferencesFragment pf = ((PreferencesFragment)currentFragment);
                pf.onPreferenceValueChanged(key, value);
            }
            catch (Exception e){
            }
        }
    }

    /**
     * Serves both outside callers and ValueObserver.onChange; a repeated key overwrites the stored
     * value, and observeKey returns early for keys it already registered, so each key gets one URI
     * registration.
     */
    public void putValue(String key, Object value){
        if (value == null){
            return;
        }

        values.put(key, value);
        getObserver().observeKey(key, value);
    }

    public void setCurrentFragment(Fragment fragment){
        currentFragment = fragment;
    }


    /**
     * The snackbar appears only when debugEnabled and valuesLoaded are both false, and it is
     * anchored to the view whose id getContentLayoutId returns.
     */
    protected void showSnackbarIfNeeded() {
        if (!this.isDebugEnabled()) {
            if (!this.isValuesLoaded()) {
                Snackbar snackbar = Snackbar.make(this.findViewById(this.getContentLayoutId()), getResources().getString(Strings.snackbarMessage), Snackbar.LENGTH_LONG);
                snackbar.show();
            }
        }
    }

    private void handleRingtoneResult(int requestCode, int resultCode, Intent data){
        // Ringtone results are handled only when the tracked fragment's last clicked preference is
        // a ringtone preference with a matching request code; any other result goes to super.
        if (currentFragment!=null && (currentFragment instanceof PreferencesFragment)){
            PreferencesFragment pf = ((PreferencesFragment)currentFragment);
            String key = pf.getCurrentKey();
            Preference preference = pf.findPreference(key);
            if (preference != null && preference instanceof SlnkRingtonePreference) {
                SlnkRingtonePreference p = (SlnkRingtonePreference)preference;
                int ringtonePreferenceRequestCode = p.getRequestCode();
                // For example, a picker started with request code 5 by the clicked ringtone
                // preference returns with 5, and the picked URI from the intent extra is stored on
                // that preference.
                if (ringtonePreferenceRequestCode == requestCode){
                    p.setRingtoneUri(data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                }
            }else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null intent never reaches handleRingtoneResult, which reads an extra from it.
        if (data != null){
            handleRingtoneResult(requestCode, resultCode, data);
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // With pending values the save task runs on the shared thread pool and the activity is not
        // finished here; with an empty map back navigation proceeds normally.
        if (!values.isEmpty()){
            new PreferenceSaveTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
            super.onBackPressed();
    }

    /**
     * An existing helper that reports zero ringtones is reset and replaced with a fresh instance
     * from ensureRingtoneHelper; a null helper is left untouched.
     */
    private void validateRingtones(){
        if (ringtoneHelper != null) {
            int ringtonesCount = ringtoneHelper.getRingtoneCount();

            Log.i("SlnkPreferencesUI", TAG + ", validateRingtonesList ringtonesCount: " + ringtonesCount);
            if (ringtonesCount == 0){
                ringtoneHelper.resetInstance();
                ringtoneHelper = null;
                ensureRingtoneHelper();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (shouldCheckRingtones()){
            // Read before ensureRingtoneHelper, so validation only runs for a manager that was
            // already initialized before this activity asked for it.
            boolean ringtoneManagerInitialized = SlnkRingtoneManager.isInitialized();

            ensureRingtoneHelper();

            if (ringtoneManagerInitialized){
                 validateRingtones();
            }
        }

        this.setTheme(StringIds.themeDeviceSettings);

        observer = new ValueObserver();

        SlnkPreferenceContext prefs = SlnkPreferenceContext.getInstance(this);

        debugEnabled = prefs.isManaged();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (observer != null) {
            ContentResolver r = this.getContentResolver();
            r.unregisterContentObserver(observer);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.showSnackbarIfNeeded();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        // Only PreferencesFragment instances become the current fragment; other attached fragments
        // leave the tracked one unchanged.
        if (fragment instanceof PreferencesFragment) {
            setCurrentFragment(fragment);
        }
    }

    private class ValueObserver extends ContentObserver {
        private SlnkPreferenceContext prefs;
        private ArrayList<String> keys = new ArrayList<String>();

        ValueObserver(){
            // onChange runs on the main thread, the only one that touches the values and keys.
            super(new Handler(Looper.getMainLooper()));
            prefs = SlnkPreferenceContext.getInstance(BasePreferencesActivity.this);
        }

        /**
         * Builds the URI from the value's data type and the key, and registers with descendant
         * notifications on, so changes below that URI also reach onChange.
         */
        protected void observeKey(String key, Object value){
            if (keys.contains(key)){
                return;
            }

            keys.add(key);
            Uri uri = prefs.buildUri(SlnkPreferenceUtils.getDataType(value), key);
            ContentResolver r = BasePreferencesActivity.this.getContentResolver();
            r.registerContentObserver(uri, true, this);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            String key = prefs.getKeyFromUri(uri);
            Object value = prefs.getValueFromUri(uri);
            BasePreferencesActivity.this.putValue(key, value);
        }
    }
}
