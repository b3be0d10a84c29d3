/*
 * Text preference for secret values. The editor uses password input with the default typeface, and
 * the summary shows a fixed mask of "****" when any text is stored, or nothing otherwise, so the
 * stored value never appears in the list.
 */
package com.welviro.preferenceui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.preference.Preference;

public class SlnkEditPasswordPreference extends SlnkEditTextPreference {
    public SlnkEditPasswordPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Replaces the base summary provider, which would otherwise show the stored text in clear.
        setSummaryProvider(pref -> summaryMask(this, pref));
        addBindListener(new BindEditTextListener() {
            @Override
            public void bind(EditText editText) {
                if (editText != null) {
                    // The password variation hides the input.
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                if (editText != null) {
                    // Setting a password input type switches a TextView to a monospace typeface,
                    // so the default typeface is restored afterwards.
                    editText.setTypeface(Typeface.DEFAULT);
                }
                if (editText != null) {
                    editText.extendSelection(editText.getText().length());
                }
            }
        });
    }

    private static CharSequence summaryMask(SlnkEditPasswordPreference preference, Preference p) {
        return TextUtils.isEmpty(preference.getText()) ? "" : "****";
    }
}
