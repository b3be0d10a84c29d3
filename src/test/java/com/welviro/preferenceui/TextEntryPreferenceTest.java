package com.welviro.preferenceui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.cisco.customsettings.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.restrictions.PreferencesHostActivity;

@RunWith(RobolectricTestRunner.class)
public class TextEntryPreferenceTest {
    private PreferencesHostActivity activity;
    private SlnkPreferenceContext prefs;

    @Before
    public void setUp() throws Exception {
        activity = PreferencesHostActivity.start();
        prefs = SlnkPreferenceContext.getInstance(activity);
    }

    @Test
    public void aValidUrlIsStoredAndShownAsSummaryWhileAnInvalidOneCannotBeSaved() {
        SlnkEditTextPreference preference = activity.show(new SlnkEditTextPreference(activity,
                "ntp_server", "NTP server", "https://...", 0, false, 0, 1, ""));
        AlertDialog dialog = activity.openDialog(preference);
        EditText edit = dialog.findViewById(android.R.id.edit);

        edit.setText("http://time.example.com");
        // After idling, the invalid text is drawn in the error colour and saving is disabled.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertEquals(activity.getColor(R.color.color_error), edit.getCurrentTextColor());

        edit.setText("https://time.example.com");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("https://time.example.com", prefs.readString("ntp_server"));
        assertEquals("https://time.example.com", preference.getSummary());
    }

    @Test
    public void aNumberOutsideItsRangeIsRefusedAndOneInsideIsStoredAsInteger() {
        SlnkEditNumberPreference preference = activity.show(new SlnkEditNumberPreference(activity,
                "screen_timeout", 5, "Timeout", false, 1, 10, 0));
        AlertDialog dialog = activity.openDialog(preference);
        EditText edit = dialog.findViewById(android.R.id.edit);
        assertEquals("5", edit.getText().toString());

        // 50 lies outside 1..10, so saving is disabled.
        edit.setText("50");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        edit.setText("7");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(7, prefs.getIntegerOrDefault("screen_timeout", 0));
        assertEquals("7", preference.getSummary());
    }

    @Test
    public void aPasswordIsTypedHiddenAndMaskedInTheSummary() {
        SlnkEditPasswordPreference preference = activity.show(new SlnkEditPasswordPreference(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.key, "admin_password").build()));
        // With nothing stored, the summary is empty.
        assertEquals("", preference.getSummary());

        AlertDialog dialog = activity.openDialog(preference);
        EditText edit = dialog.findViewById(android.R.id.edit);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType());
        edit.setText("s3cret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("s3cret", prefs.readString("admin_password"));
        // The mask is always four asterisks: "s3cret" has six characters but shows "****".
        assertEquals("****", preference.getSummary());
    }

    @Test
    public void emptyTextStoresTheDefault() {
        SlnkEditTextPreference preference = activity.show(new SlnkEditTextPreference(activity,
                "device_name", "Name", "", 0, false, 0, -1, "phone"));
        preference.setText("");
        assertEquals("phone", prefs.readString("device_name"));
    }

    @Test
    public void numbersAreClampedToIntAndStringKeysKeepText() {
        SlnkEditNumberPreference number = activity.show(new SlnkEditNumberPreference(activity,
                "reboot_hour", 3, "Hour", false, -1, -1, 0));
        number.setText("3000000000");
        assertEquals(Integer.MAX_VALUE, prefs.getIntegerOrDefault("reboot_hour", 0));

        SlnkEditNumberPreference text = activity.show(new SlnkEditNumberPreference(activity,
                "volume_string", 4, "Volume", false, 0, 10, 0));
        // A key ending in "_string" keeps the typed text "12", even though it lies outside 0..10.
        text.setText("12");
        assertEquals("12", prefs.readString("volume_string"));
        // A stored value outside the range shows the default.
        assertEquals("4", text.getSummary());
    }
}
