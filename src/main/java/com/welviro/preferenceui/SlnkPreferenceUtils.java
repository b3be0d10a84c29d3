/*
 * Static helpers that apply stored preference state and accessibility text to AndroidX preferences
 * and their views. A stored integer read from SlnkPreferenceContext, kept as a string under a
 * suffixed key, selects whether a preference is enabled, disabled or hidden. appendKeySuffix,
 * applyCustomDefault and disableIfFlagUnset are called while a preference is built. resetTextViews
 * and setContentDescriptions run when its row is bound. The descriptions combine an English
 * string, whatever the device locale, with role words such as title, summary or switch. The same
 * role-word routine also labels dialog titles and buttons.
 */
package com.welviro.preferenceui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.DialogTitle;
import androidx.preference.Preference;

import java.lang.invoke.MethodHandles;
import java.util.Locale;

import preferences.ViewIds;
import preferences.IntegerIds;
import preferences.Strings;

import app.restrictions.BasePreferencesActivity;

public class SlnkPreferenceUtils {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * Returns null for a null value or any type other than Boolean, Integer or String. The three
     * names are the ones SlnkPreferenceContext.getValueFromUri dispatches on.
     */
    public static String getDataType(Object value) {
        String dataType = null;

        try {
            if (value instanceof Boolean) {
                dataType = "boolean";
            } else if (value instanceof Integer) {
                dataType = "integer";
            } else if (value instanceof String) {
                dataType = "string";
            }
        } catch (Exception e) {
            Log.e("SlnkPreferencesUI", TAG + ", getDataType Exception occured while determining data type of value: " + value);
        }

        return dataType;
    }

    /**
     * A resource id of 0 returns null, and a missing resource returns an empty string after
     * logging. Callers that need text therefore check for both.
     */
    public static String getEnglishString(Context context, int resForTemporaryEnglishString) {
        if (resForTemporaryEnglishString == 0) {
            return null;
        } else {
            String temporaryEnglishString;
            try {
                Resources localizedResources = getLocalizedResources(context, Locale.ENGLISH);
                temporaryEnglishString = localizedResources.getString(resForTemporaryEnglishString);
            } catch (Resources.NotFoundException e) {
                Log.e("SlnkPreferencesUI", "SlnkPreferenceUtils.setContentDescriptions Resources.NotFoundException.");
                temporaryEnglishString = "";
            }

            return temporaryEnglishString;
        }
    }

    protected static Resources getLocalizedResources(Context context, Locale desiredLocale) {
        Configuration conf = context.getResources().getConfiguration();
        // Copies the configuration so that setting the locale does not change the configuration of
        // the caller's own context.
        conf = new Configuration(conf);
        conf.setLocale(desiredLocale);
        Context localizedContext = context.createConfigurationContext(conf);
        Resources localizedResources = localizedContext.getResources();
        return localizedResources;
    }

    private static String getFirstNonEmptyString(Context context, int primaryRes, int fallbackRes) {
        String primary = getEnglishString(context, primaryRes);
        String fallback = getEnglishString(context, fallbackRes);
        // Example: if primaryRes is 0, primary is null and the fallback string is used. The
        // fallback itself may be null or empty.
        String result = !TextUtils.isEmpty(primary) ? primary : fallback;
        return result;
    }

    // Reads the stored integer kept as a string under the key without its suffix.
    public static int getStoredInteger(Context context, String key) {
        // The normal state is the result for a null key, a missing value and an unparsable value.
        Resources res = context.getResources();
        int defaultValue = res.getInteger(IntegerIds.preferenceStateNormal);
        if (key == null) {
            return defaultValue;
        } else {
            // Every occurrence of keySuffix is removed from the key, then integerKeySuffix is
            // appended, so "k" + keySuffix reads "k" + integerKeySuffix. That lets appendKeySuffix
            // rename a preference without changing where its state is read.
            String storedStringValue = SlnkPreferenceContext.getInstance(context).getStringOrDefault(
                    key.replace(res.getString(Strings.keySuffix), "") + res.getString(Strings.integerKeySuffix),
                    String.valueOf(res.getInteger(IntegerIds.preferenceStateNormal)));
            int storedIntValue;
            try {
                storedIntValue = Integer.parseInt(storedStringValue);
            } catch (NumberFormatException e) {
                storedIntValue = res.getInteger(IntegerIds.preferenceStateNormal);
            }

            return storedIntValue;
        }
    }

    private static int getStoredIntegerFor(Preference preference) {
        return getStoredInteger(preference.getContext(), preference.getKey());
    }

    protected static void applyCustomDefault(Preference preference, boolean customDefault) {
        // Nothing happens unless the preference lives in a BasePreferencesActivity.
        if (preference.getContext() instanceof BasePreferencesActivity) {
            // A custom default ignores the stored state: the preference is enabled only while the
            // activity reports debug enabled.
            if (customDefault) {
                BasePreferencesActivity prefsActivity = (BasePreferencesActivity) preference.getContext();
                preference.setShouldDisableView(true);
                preference.setEnabled(prefsActivity.isDebugEnabled());
                return;
            }
            applyDefaultByValue(preference);
        }

    }

    /**
     * A stored value matching none of the disabled, normal or hidden states leaves the preference
     * unchanged, apart from the first setShouldDisableView call.
     */
    private static void applyDefaultByValue(Preference preference) {
        preference.setShouldDisableView(true);
        Resources resources = preference.getContext().getResources();
        int storedIntPref = getStoredIntegerFor(preference);
        if (storedIntPref == resources.getInteger(IntegerIds.preferenceStateNormal)) {
            preference.setEnabled(true);
        } else if (storedIntPref == resources.getInteger(IntegerIds.preferenceStateDisabled)) {
            preference.setShouldDisableView(true);
            preference.setEnabled(false);
        } else if (storedIntPref == resources.getInteger(IntegerIds.preferenceStateHidden)) {
            // Hiding leaves the enabled state as it was.
            preference.setVisible(false);
        }

    }

    protected static void disableIfFlagUnset(Preference preference, boolean exportedFlag) {
        // Hides, rather than disables, a preference carrying the exported flag unless the
        // first-boot flag is set to true.
        if (exportedFlag && !SlnkPreferenceContext.getInstance(preference.getContext()).isFirstBoot()) {
            preference.setVisible(false);
        }

    }

    /**
     * Walks the view tree depth-first. Every TextView, including subclasses such as buttons and
     * switches, is set to wrap over several lines with no ellipsis.
     */
    protected static void resetTextViews(View viewToReset) {
        if (viewToReset == null) {
            return;
        }
        if (viewToReset instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) viewToReset).getChildCount(); i++) {
                View child = ((ViewGroup) viewToReset).getChildAt(i);
                resetTextViews(child);
            }
        } else if (viewToReset instanceof TextView) {
            ((TextView) viewToReset).setSingleLine(false);
            ((TextView) viewToReset).setEllipsize(null);
        }
    }

    /**
     * A null view is skipped. Otherwise the English primary description, or the fallback when it
     * is empty, prefixes each role word.
     */
    protected static void setContentDescriptions(int primaryRes, int fallbackRes, View view) {
        if (view == null) {
            return;
        }
        String description = getFirstNonEmptyString(view.getContext(), primaryRes, fallbackRes);
        setViewDescriptions(description, view);
    }

    protected static void setDialogDescriptions(DialogInterface dialog) {
        if (dialog == null) {
            return;
        }
        // Only appcompat AlertDialogs are handled; any other DialogInterface is ignored.
        if (!(dialog instanceof AlertDialog)) {
            return;
        }
        AlertDialog alertDialog = (AlertDialog) dialog;
        Context context = alertDialog.getContext();
        DialogTitle title = (DialogTitle) alertDialog.findViewById(ViewIds.dialogTitle);
        // button1, button2 and button3 are the platform ids for the positive, negative and neutral
        // dialog buttons.
        Button yesButton = alertDialog.findViewById(android.R.id.button1);
        Button noButton = alertDialog.findViewById(android.R.id.button2);
        Button neutralButton = alertDialog.findViewById(android.R.id.button3);
        setButtonDescriptions(context, title, yesButton, noButton, neutralButton);
    }

    private static void setViewDescriptions(String prependedDescription, View view) {
        Context context = view.getContext();
        TextView textView = view.findViewById(android.R.id.title);
        if (textView != null) {
            // Each child found gets the prefix, a space and its role word; children the row lacks
            // are skipped.
            String description = prependedDescription + " " + context.getResources()
                    .getString(Strings.titleDescription);
            textView.setContentDescription(description);
        }

        TextView summary = view.findViewById(android.R.id.summary);
        if (summary != null) {
            String description = prependedDescription + " " + context.getResources()
                    .getString(Strings.summaryDescription);
            summary.setContentDescription(description);
        }

        Switch switchWidget = view.findViewById(android.R.id.switch_widget);
        if (switchWidget != null) {
            String description = prependedDescription + " " + context.getResources()
                    .getString(Strings.switchDescription);
            switchWidget.setContentDescription(description);
        }

        SeekBar seekBar = (SeekBar) view.findViewById(ViewIds.seekBar);
        if (seekBar != null) {
            String description = prependedDescription + " " + context.getResources()
                    .getString(Strings.seekBarDescription);
            seekBar.setContentDescription(description);
        }

        EditText editText = view.findViewById(android.R.id.edit);
        if (editText != null) {
            String description = prependedDescription + " " + context.getResources()
                    .getString(Strings.editTextDescription);
            editText.setContentDescription(description);
        }

        // A row view that contains dialog parts also has its title and buttons labelled.
        DialogTitle title = (DialogTitle) view.findViewById(ViewIds.dialogTitle);
        Button yesButton = view.findViewById(android.R.id.button1);
        Button noButton = view.findViewById(android.R.id.button2);
        Button neutralButton = view.findViewById(android.R.id.button3);
        setButtonDescriptions(context, title, yesButton, noButton, neutralButton);
    }

    /**
     * Each view that is present gets a fixed description with no prefix; null views are skipped.
     */
    private static void setButtonDescriptions(Context context, DialogTitle title, Button yesButton, Button noButton, Button neutralButton) {
        if (title != null) {
            title.setContentDescription(context.getResources().getString(Strings.dialogTitleDescription));
        }

        if (yesButton != null) {
            yesButton.setContentDescription(context.getResources().getString(Strings.positiveButtonDescription));
        }

        if (noButton != null) {
            noButton.setContentDescription(context.getResources().getString(Strings.negativeButtonDescription));
        }

        if (neutralButton != null) {
            neutralButton.setContentDescription(context.getResources().getString(Strings.neutralButtonDescription));
        }

    }

    /**
     * The excluded package always keeps its key unchanged. Other keys get keySuffix only when the
     * stored integer is not the normal state.
     */
    protected static void appendKeySuffix(Preference preference) {
        // The comparison uses the context's package name, so the same rule applies to every
        // preference in that app.
        if (preference.getContext().getPackageName().equals(SlnkPreferenceContext.ExcludedPackage.BIZPHONE.getPackageName())) {
            return;
        }

        String key = preference.getKey();
        Resources resources = preference.getContext().getResources();
        // This reads the state under the unsuffixed key; because getStoredInteger strips the
        // suffix, later reads under the new key give the same value.
        if (getStoredIntegerFor(preference) != resources.getInteger(IntegerIds.preferenceStateNormal)) {
            preference.setKey(key + resources.getString(Strings.keySuffix));
        }

    }
}
