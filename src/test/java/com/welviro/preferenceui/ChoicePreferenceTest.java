package com.welviro.preferenceui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.restrictions.PreferencesHostActivity;

@RunWith(RobolectricTestRunner.class)
public class ChoicePreferenceTest {
    private static final String[] ENTRIES = {"Never", "Daily", "Weekly"};
    private static final String[] VALUES = {"0", "1", "7"};

    private PreferencesHostActivity activity;
    private SlnkPreferenceContext prefs;

    @Before
    public void setUp() throws Exception {
        activity = PreferencesHostActivity.start();
        prefs = SlnkPreferenceContext.getInstance(activity);
    }

    private void clickItem(AlertDialog dialog, int position) {
        shadowOf(dialog.getListView()).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aChosenEntryIsKeptPendingInTheScreenAndShown() {
        SlnkListPreference preference = activity.show(new SlnkListPreference(activity, "backup",
                "Backup", ENTRIES, VALUES, "1", true, 0, 0));
        // The summary shows the entry for the stored value, so "1" shows "Daily".
        assertEquals("Daily", preference.getSummary());

        clickItem(activity.openDialog(preference), 2);

        // The chosen value stays pending in the screen as the string from VALUES.
        assertEquals("7", activity.getValue("backup"));
        assertEquals("Weekly", preference.getSummary());
    }

    @Test
    public void aNumericListStoresItsValueAsInteger() {
        SlnkNumericListPreference preference = new SlnkNumericListPreference(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.key, "backup_days")
                        .addAttribute(com.cisco.customsettings.R.attr.value, "1").build());
        preference.setEntries(ENTRIES);
        preference.setEntryValues(VALUES);
        activity.show(preference);
        assertEquals(1, prefs.getIntegerOrDefault("backup_days", -1));

        clickItem(activity.openDialog(preference), 2);

        // The string "7" from VALUES is stored as the integer 7.
        assertEquals(7, prefs.getIntegerOrDefault("backup_days", -1));
        assertEquals("Weekly", preference.getSummary());
    }

    @Test
    public void chosenEntriesAreStoredTogetherAndListedInTheSummary() {
        SlnkMultiSelectListPreference preference = activity.show(new SlnkMultiSelectListPreference(
                activity, "tiles", new HashSet<>(Arrays.asList("0")), "Tiles", ENTRIES, VALUES, 0, 0, false));
        // The summary lists the entries for the initial value set {"0"}.
        assertEquals("Never", preference.getSummary());

        AlertDialog dialog = activity.openDialog(preference);
        // Each click toggles one entry: "0" goes off, while "1" and "7" go on.
        clickItem(dialog, 0);
        clickItem(dialog, 1);
        clickItem(dialog, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The chosen values are stored in one comma-joined string. Their order is not checked.
        Set<String> stored = new HashSet<>(Arrays.asList(prefs.readString("tiles").split(",")));
        assertEquals(new HashSet<>(Arrays.asList("1", "7")), stored);
        // The summary joins the chosen entries with ", ". It is compared as a set because order is
        // not fixed.
        assertEquals(new HashSet<>(Arrays.asList("Daily", "Weekly")),
                new HashSet<>(Arrays.asList(preference.getSummary().toString().split(", "))));
    }
}
