package com.welviro.slnkdevicesettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cisco.customsettings.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    private static String text(About about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }

    @Test
    public void showsDeviceDetailsAndOpensTheManualAndTheWebApp() {
        // setup runs the activity through create, start and resume, so the layout is filled.
        About about = Robolectric.buildActivity(About.class).setup().get();

        assertEquals(R.drawable.device_settings_logo,
                shadowOf(((ImageView) about.findViewById(R.id.appIcon)).getDrawable()).getCreatedFromResId());
        // Each detail line ends with a trailing space after its value.
        assertEquals("Version : 25.0.88585-oem ", text(about, R.id.versionInfo));
        assertEquals("Manufacturer : " + Build.MANUFACTURER + " ", text(about, R.id.manufacturerInfo));
        assertEquals("Model : " + Build.MODEL + " ", text(about, R.id.modelInfo));
        assertEquals("Android version : " + Build.VERSION.RELEASE + " ", text(about, R.id.androidVersionInfo));
        assertTrue(text(about, R.id.legalText).contains("Apache License 2.0"));

        TextView support = about.findViewById(R.id.supportLink);
        assertEquals(View.VISIBLE, support.getVisibility());
        support.performClick();
        // The manual is opened from the activity, but the web app from the application context, so
        // the two are checked on different shadows.
        Intent manual = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        assertEquals("application/pdf", manual.getType());
        assertEquals(about.getString(R.string.manual_uri), manual.getDataString());

        about.findViewById(R.id.webAppLink).performClick();
        Intent webApp = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.welviro.slnkappurl.WebAppDisplay", webApp.getComponent().getClassName());
        assertEquals(about.getString(R.string.web_app_url), webApp.getStringExtra("message"));
        // The web app is asked to hide the soft keys.
        assertTrue(webApp.getBooleanExtra("hideSoftKeys", false));
    }

    @Test
    public void theLinksDoNothingWithoutAPdfViewerOrTheWebApp() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        // With checkActivities(true), starting an intent that nothing can handle throws
        // ActivityNotFoundException. The clicks must absorb this without starting anything.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        about.findViewById(R.id.supportLink).performClick();
        about.findViewById(R.id.webAppLink).performClick();

        assertNull(shadowOf(about).getNextStartedActivity());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
