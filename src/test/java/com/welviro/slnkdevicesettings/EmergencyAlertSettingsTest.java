package com.welviro.slnkdevicesettings;

import static com.welviro.slnkdevicesettings.ProcessState.startService;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.cisco.customsettings.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.devicesettings.DeviceSettingsStore;

/** Issue group 8: the amber, extreme and severe threat settings reach the cell broadcast receiver. */
@RunWith(RobolectricTestRunner.class)
public class EmergencyAlertSettingsTest {
    private static final ComponentName CELL_BROADCAST_RECEIVER = new ComponentName(
            "com.android.cellbroadcastreceiver", "com.android.cellbroadcastreceiver.CellBroadcastReceiver");

    private final Application app = RuntimeEnvironment.getApplication();
    private final DeviceSettingsStore store = DeviceSettingsStore.INSTANCE;

    @Before
    public void newProcess() throws ReflectiveOperationException {
        ProcessState.resetFor(app);
    }

    private void put(int key, String value) {
        store.putStringSetting(app.getString(key), value);
        // Runs what the change posted on the main looper, so its broadcasts are sent before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The alert intents sent since the last call, each as "type=enabled". */
    private List<String> sentAlerts() {
        List<String> alerts = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.cellbroadcastreceiver.EMERGENCY_ALERT".equals(intent.getAction())) {
                assertEquals(CELL_BROADCAST_RECEIVER, intent.getComponent());
                String type = intent.getStringExtra("emergency_alert_type");
                // The extra's name is built from the type, e.g. "amber" reads
                // "enable_emergency_amber_alert".
                alerts.add(type + "=" + intent.getExtras().get("enable_emergency_" + type + "_alert"));
            }
        }
        // Clearing makes each call return only the alerts sent since the previous call.
        shadowOf(app).clearBroadcastIntents();
        return alerts;
    }

    @Test
    public void storedAlertSettingsAreSentAtStartAndOnEachChange() {
        put(R.string.key_amber_alerts, "Enable");
        put(R.string.key_extreme_threats, "User controlled");
        put(R.string.key_severe_threats, "Disable");
        // Drops the broadcasts from the puts above, so only those sent when the service starts are
        // checked.
        shadowOf(app).clearBroadcastIntents();

        startService();
        // "User controlled" extreme threats send nothing, so only amber and severe threats are
        // sent.
        assertEquals(Arrays.asList("amber=true", "severe_threat=false"), sentAlerts());

        put(R.string.key_amber_alerts, "Disable");
        assertEquals(Arrays.asList("amber=false"), sentAlerts());

        put(R.string.key_amber_alerts, "User controlled");
        // "User controlled" sends no alert, not even one that restores a default.
        assertEquals(Arrays.asList(), sentAlerts());
    }

    @Test
    public void severeThreatsAreOnlyEnabledWithExtremeThreats() {
        put(R.string.key_extreme_threats, "Disable");
        startService();
        // Discards the alerts sent at start.
        sentAlerts();

        put(R.string.key_severe_threats, "Enable");
        // While extreme threats are disabled, enabling severe threats is still sent as false.
        assertEquals(Arrays.asList("severe_threat=false"), sentAlerts());

        put(R.string.key_extreme_threats, "Enable");
        // Enabling extreme threats sends severe threats again, now true, in this order.
        assertEquals(Arrays.asList("extreme_threat=true", "severe_threat=true"), sentAlerts());
    }
}
