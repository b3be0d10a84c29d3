package com.welviro.slnkdevicesettings;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.TwoStatePreference;

import com.cisco.customsettings.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import app.devicesettings.DeviceSettingsFragment;

/**
 * The README's start command: Robolectric creates App from the manifest and starts the launcher
 * activity as Android does, with the settings service running. Prints the titles and values of the
 * main screen's settings and saves a screenshot of it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class MainScreenStart {

    @Test
    public void start() throws Exception {
        // Starts the service first, with flags 0 and start id 1, so the screen opens with the
        // settings service running.
        Robolectric.buildService(DeviceSettingsService.class).create().startCommand(0, 1);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.cisco.customsettings");
        DeviceSettingsPreferenceActivity activity = Robolectric.buildActivity(DeviceSettingsPreferenceActivity.class,
                launcher).setup().get();
        // Runs what setup posted so the preference screen is filled before it is printed.
        shadowOf(Looper.getMainLooper()).idle();

        DeviceSettingsFragment screen = (DeviceSettingsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.pref_settings);
        System.out.println(activity.getTitle());
        print(screen.getPreferenceScreen(), "");

        View window = activity.getWindow().getDecorView();
        // The decor view's size comes from the w411dp-h891dp qualifiers; native graphics mode lets
        // draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; if target does not exist
        // there, the stream throws FileNotFoundException.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so Android ignores the quality of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Prints groups as "[title]" and indents their children by two more spaces; switches print
     * "on" or "off", and other preferences print their summary when they have one.
     */
    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                System.out.println(indent + "[" + preference.getTitle() + "]");
                print((PreferenceGroup) preference, indent + "  ");
            } else if (preference instanceof TwoStatePreference) {
                System.out.println(indent + preference.getTitle() + ": " + (((TwoStatePreference) preference).isChecked() ? "on" : "off"));
            } else {
                CharSequence summary = preference.getSummary();
                System.out.println(indent + preference.getTitle() + (summary == null ? "" : ": " + summary));
            }
        }
    }
}
