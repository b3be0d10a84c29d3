/*
 * Saves the activity's pending preference values to the config helper on a background thread while
 * a wait dialog is shown. onPreExecute shows the dialog; doInBackground writes each value that
 * differs from what is stored, broadcasts the keys to this app's package and clears the pending
 * map; onPostExecute dismisses the dialog and sends the activity back.
 */
package preferences;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.welviro.preferenceui.SlnkPreferenceContext;

import app.restrictions.BasePreferencesActivity;

import java.lang.invoke.MethodHandles;
import java.util.Map;

public class PreferenceSaveTask extends AsyncTask<String, Void, Void> {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    private BasePreferencesActivity activity = null;
    private WaitDialog progressDialog;
    private SlnkPreferenceContext configHelper;

    public PreferenceSaveTask(BasePreferencesActivity activity) {
        this.activity = activity;
        configHelper = SlnkPreferenceContext.getInstance(activity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new WaitDialog(activity);
        progressDialog.show();
    }

    /**
     * The stored value is looked up through a uri whose type part follows the new value's class,
     * so it is compared against the same kind of entry.
     */
    private Object getStoredValue(String key, Object value) {
        String type = "";
        try {
            if (value instanceof Boolean)
                type = "boolean";
            else if (value instanceof Integer)
                type = "integer";
            else if (value instanceof String)
                type = "string";
        } catch (Exception e) {
        }
        return configHelper.getValueFromUri(configHelper.buildUri(type, key));
    }

    /**
     * Only Boolean, Integer and String values are written; any other class is passed over without
     * a log. A failed write is logged and the loop goes on to the next key.
     */
    private void saveValue(String key, Object value) {
        try {
            if (value instanceof Boolean)
                configHelper.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer)
                configHelper.putInteger(key, (Integer) value);
            else if (value instanceof String)
                configHelper.putString(key, String.valueOf(value));
        } catch (Exception ex) {
            Log.e("PreferencesUI", TAG + ", saveSettings Exception occured while saving preference value for key: " + key + ",   value: " + value);
        }
    }

    @Override
    protected Void doInBackground(String... params) {
        Map<String, Object> values = activity.getValues();

        for (Map.Entry<String, Object> item : values.entrySet()) {
            Object existing = getStoredValue(item.getKey(), item.getValue());
            // Unchanged values are skipped, so only differing ones are written; a missing stored
            // value (null) always counts as changed.
            if (existing != null && existing.equals(item.getValue()))
                continue;
            saveValue(item.getKey(), item.getValue());
        }
        if (values.entrySet().size() > 0) {
            Intent savedDataIntent = new Intent("com.welviro.intent.action.SAVE_TASK_UPDATED_DATA");
            savedDataIntent.setPackage(activity.getPackageName());
            // The broadcast lists every key in the map, including ones skipped as unchanged.
            String[] keyArray = values.keySet().toArray(new String[values.keySet().size() - 1]);

            savedDataIntent.putExtra("keys", keyArray);
            activity.sendBroadcast(savedDataIntent);

        }
        // The map returned by getValues is emptied once every entry is processed and the broadcast
        // is sent.
        values.clear();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The activity only goes back when the dialog is still showing at this point.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            activity.clearAndGoBack();
        }
    }
}
