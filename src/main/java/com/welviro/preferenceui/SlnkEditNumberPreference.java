/*
 * Integer-valued text preference built on the edit-text base. The value is persisted as an int
 * unless the key ends in "_string", in which case it is persisted as a string. Missing,
 * unparseable or out-of-range text falls back to the default value read as an int. A bind listener
 * runs after the base binding, switches the editor to signed numeric input, rewrites its text
 * through formatText and attaches a range-checking validator. The summary shows the same formatted
 * text.
 */
package com.welviro.preferenceui;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.preference.Preference;

import java.math.BigInteger;

import preferences.Attrs;
import preferences.AttributeReader;
import preferences.ConfigPreferenceDataStore;

public class SlnkEditNumberPreference extends SlnkEditTextPreference {
    private int minValue;
    private int maxValue;

    public SlnkEditNumberPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A value of -1 means no bound. isInRange only checks when both bounds are set.
        minValue = -1;
        maxValue = -1;
        readAttributes(attrs);
        configureEditor();
    }

    public SlnkEditNumberPreference(Context context, String key, int defaultValue, String title,
                                    boolean isSecure, int minValue, int maxValue, int fallbackDescriptionRes) {
        // The base receives an empty hint, description id 0, input mode -1 and the int default,
        // which is boxed as an Integer.
        super(context, key, title, "", fallbackDescriptionRes, isSecure, 0, -1, defaultValue);
        this.minValue = minValue;
        this.maxValue = maxValue;
        configureEditor();
    }

    private void configureEditor() {
        Context context = getContext();
        // This replaces the data store and summary provider that the base constructor installed,
        // so the number summary is used and the store follows the current secure flag.
        setPreferenceDataStore(new ConfigPreferenceDataStore(context, isSecure()));
        setSummaryProvider(preference -> summaryOf(this, preference));

        // Base bindEditText runs its listeners after it sets the raw text and attaches its own
        // validator, so this listener overrides both with numeric input and formatted text.
        addBindListener(new BindEditTextListener() {
            @Override
            public void bind(EditText editText) {
                if (editText != null) {
                    // The signed flag lets a minus sign be typed.
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                }
                if (editText != null) {
                    editText.setText(formatText(getText()));
                }
                if (editText != null) {
                    editText.extendSelection(editText.getText().length());
                }
                new EditTextValidator(9, editText, SlnkEditNumberPreference.this)
                        .setRange(minValue, maxValue);
            }
        });
    }

    private void readAttributes(AttributeSet attrs) {
        AttributeReader reader = new AttributeReader(getContext(), attrs);
        minValue = reader.getInt(Attrs.valueAttrs, Attrs.minValueIndex, -1);
        maxValue = reader.getInt(Attrs.valueAttrs, Attrs.maxValueIndex, -1);
        setSecure(reader.getBoolean(Attrs.secureAttrs, Attrs.secureIndex, false));
    }

    /**
     * The default is read as a number through its string form: an XML default "5" gives 5. A null
     * default gives "null", which fails to parse, and the fallback cast then yields 0.
     */
    private int getNumericValue() {
        int value;
        try {
            value = Integer.parseInt(String.valueOf(getDefaultValue2()));
        } catch (NumberFormatException e) {
            Integer intValue = (Integer) getDefaultValue2();
            value = intValue != null ? intValue : 0;
        }
        return value;
    }

    private static CharSequence summaryOf(SlnkEditNumberPreference preference, Preference p) {
        return preference.getFormattedText();
    }

    protected final String getFormattedText() {
        return this.formatText(getText());
    }

    @Override
    public String getText() {
        String resultText;
        // For int keys the stored int is turned back into a string so callers always get text.
        if (isStoredAsNumber()) {
            resultText = String.valueOf(getPersistedInt(getNumericValue()));
        } else {
            resultText = getPersistedString(String.valueOf(getNumericValue()));
        }
        return resultText;
    }

    @Override
    public void setText(String value) {
        if (value == null) {
            return;
        }
        if (isStoredAsNumber()) {
            // Empty input stores the default. Input above Integer.MAX_VALUE is clamped, so
            // "99999999999" becomes 2147483647. notifyChanged is called here because persistInt
            // only writes the value and does not refresh the summary.
            persistInt(TextUtils.isEmpty(value) ? getNumericValue() :
                    (new BigInteger(value).compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) > 0)
                            ? Integer.MAX_VALUE : Integer.parseInt(value));
            notifyChanged();
        } else {
            String textValue = TextUtils.isEmpty(value) ? String.valueOf(getNumericValue()) : value;
            super.setText(textValue);
        }
    }

    /**
     * With min 1 and max 10, "7" gives "7", while "42" or "abc" gives the default's string form.
     * Empty text also yields the default.
     */
    protected final String formatText(String currentText) {
        if (!TextUtils.isEmpty(currentText)) {
            int value;
            try {
                value = Integer.parseInt(currentText);
            } catch (NumberFormatException e) {
                value = getNumericValue();
            }
            if (isInRange(value)) {
                return String.valueOf(value);
            }
        }
        return String.valueOf(getNumericValue());
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // Intentionally left empty.
    }

    // Keys ending in "_string" are persisted as strings, all others as ints.
    private boolean isStoredAsNumber() {
        String key = getKey();
        // Example: a key of "port_string" is persisted as a string, while "port" is persisted as
        // an int.
        return !key.endsWith("_string");
    }

    private boolean isInRange(int value) {
        // Example: with min 0 and max 100, 150 fails. With max left at -1, any value passes.
        return !(minValue != -1 && maxValue != -1 && (value < minValue || value > maxValue));
    }

}
