package com.welviro.slnkcontentprovider;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.galrevan.ProviderPreferences;

@RunWith(RobolectricTestRunner.class)
public class CollectConfigsBroadcastReceiverTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void dumpsEverySettingButTheHiddenKeys() throws Exception {
        ProviderPreferences settings = new ProviderPreferences(context);
        settings.setInt("cellular_apns_length", 1);
        settings.setString("cellular_apns+0+cellular_apn_name", "Work");
        settings.setString("cellular_apns+0+cellular_apn_password", "s3cret");
        settings.setLong("reboot_command_initiated", 42L);
        // The receiver writes its dump to this file in the configs folder of the app's files.
        File dump = new File(context.getFilesDir(), "configs/com_cisco_customsettings_configs.txt");

        // An explicit component delivers the broadcast without any intent filter.
        context.sendBroadcast(new Intent().setComponent(new ComponentName(context, CollectConfigsBroadcastReceiver.class)));
        shadowOf(Looper.getMainLooper()).idle();
        String text = "";
        // Idling may leave the file unfinished. This polls up to 100 × 50 ms = 5 s until the last
        // expected line is present.
        for (int i = 0; i < 100 && !text.endsWith("reboot_command_initiated: 42\n"); i++) {
            Thread.sleep(50);
            text = dump.exists() ? new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8) : "";
        }

        // The leading newline lets the first line match the "\nkey: " patterns as well.
        text = "\n" + text;
        // Settings never set here, such as this one, are still written with their default values.
        assertTrue(text, text.contains("\nallow_wifi_toggle: true\n"));
        assertTrue(text, text.contains("\nfont_size: User controlled\n"));
        assertTrue(text, text.contains("\ncellular_apns+0+cellular_apn_name: Work\n"));
        assertTrue(text, text.contains("\nsam_enabled: false\n"));
        assertTrue(text, text.contains("\nuiEditable: "));
        // No line may contain "password" at all, so the hidden key is dropped along with its
        // value.
        assertFalse(text, text.contains("password"));
    }
}
