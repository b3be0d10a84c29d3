/*
 * The constructors either read XML attributes or take values directly, and both end in
 * configureEditor, which installs the data store (chosen by the secure flag), the summary and the
 * bind hook. When the dialog's EditText binds, bindEditText fills it, attaches a validator, runs
 * subclass bind listeners in the order they were added, then climbs the dialog's view tree to find
 * the OK button and set content descriptions. The validator calls onValidityChanged, which enables
 * or disables OK. Empty input is saved as the default value.
 */
package com.welviro.preferenceui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.AlertDialogLayout;
import androidx.core.view.ViewCompat;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import java.util.ArrayList;

import preferences.Attrs;
import preferences.AttributeReader;
import preferences.ConfigPreferenceDataStore;

/**
 * Editable text preference that stores through ConfigPreferenceDataStore, validates input per the
 * input mode and sets the dialog's content descriptions.
 */
public class SlnkEditTextPreference extends EditTextPreference implements EditTextValidator.ValidationListener {
    /**
     * Subclasses register these in their constructors, and each one runs after the base has set up
     * the EditText.
     */
    protected interface BindEditTextListener {
        void bind(EditText editText);
    }

    protected final void addBindListener(BindEditTextListener bindEditTextListener) {
        // The list is created by its field initializer before any constructor body runs, so
        // subclass constructors can add to it.
        if (this.bindListeners != null) {
            bindListeners.add(bindEditTextListener);
        }
    }

    private int inputMode = -1;
    private int fallbackDescriptionRes;
    private int primaryDescriptionRes;
    /**
     * Holds a String when read from XML, or whatever the caller passed (the number subclass passes
     * an Integer). It is null when no default was given.
     */
    private Object defaultValue;
    /**
     * okButton and editText stay null until the dialog first binds.
     */
    private Button okButton;
    private EditText editText;
    private boolean secure;
    private String hintText;
    private final ArrayList<BindEditTextListener> bindListeners = new ArrayList<>();

    public SlnkEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes must be read first because configureEditor builds the data store from the
        // secure flag.
        readAttributes(attrs);
        configureEditor();
    }

    public SlnkEditTextPreference(Context context, String key,
                                  String title, String hintText,
                                  int fallbackDescriptionRes, boolean isSecure, int primaryDescriptionRes,
                                  int inputMode, Object defaultValue) {
        super(context);
        setKey(key);
        setTitle(title);
        this.inputMode = inputMode;
        this.defaultValue = defaultValue;
        if (defaultValue != null) {
            setDefaultValue(defaultValue);
        }
        this.secure = isSecure;
        this.fallbackDescriptionRes = fallbackDescriptionRes;
        this.primaryDescriptionRes = primaryDescriptionRes;
        this.hintText = hintText;
        configureEditor();
    }

    private void configureEditor() {
        setIconSpaceReserved(false);
        Context context = getContext();
        setPreferenceDataStore(new ConfigPreferenceDataStore(context, secure));
        // The summary shows the stored text, or the default if the stored text is empty, or an
        // empty string if there is no default.
        setSummaryProvider(preference -> summaryOf(this, preference));
        setOnBindEditTextListener(editText -> bindEditText(this, editText));
    }

    private static CharSequence summaryOf(SlnkEditTextPreference preference, Preference it) {
        String text = preference.getText();
        if (!TextUtils.isEmpty(text)) {
            return text;
        }
        Object defaultVal = preference.defaultValue;
        return defaultVal != null ? String.valueOf(defaultVal) : "";
    }

    private static void bindEditText(SlnkEditTextPreference preference, EditText editText) {
        // The EditText is kept so updateOkButton can check whether the field is empty.
        preference.editText = editText;
        editText.setHint(preference.getHintText());
        editText.setSelectAllOnFocus(true);
        editText.setText(preference.getText());
        editText.extendSelection(preference.getText().length());
        // The preference itself is the validator's listener, so validity changes come back through
        // onValidityChanged.
        new EditTextValidator(preference.inputMode, editText, preference);

        if (preference.bindListeners != null && preference.bindListeners.size() > 0) {
            for (final BindEditTextListener listener : preference.bindListeners) {
                listener.bind(editText);
            }
        }

        // Locate the dialog's OK button once the dialog layout is in place.
        LinearLayout linearLayout = (LinearLayout) editText.getParent();
        ScrollView scrollView = (ScrollView) (linearLayout != null ? linearLayout.getParent() : null);
        if (scrollView != null) {
            // If the scroll view is already laid out, the button is looked up now. Otherwise the
            // lookup waits for the first layout pass.
            if (ViewCompat.isLaidOut(scrollView) && !scrollView.isLayoutRequested()) {
                FrameLayout frame1 = (FrameLayout) scrollView.getParent();
                FrameLayout frame2 = (FrameLayout) (frame1 != null ? frame1.getParent() : null);
                ViewGroup parentPanel = (AlertDialogLayout) (frame2 != null ? frame2.getParent() : null);
                if (parentPanel != null) {
                    // android.R.id.button1 is the AlertDialog positive button.
                    setOkButton(preference, parentPanel.findViewById(android.R.id.button1));
                    SlnkPreferenceUtils.setContentDescriptions(getPrimaryDescriptionRes(preference), preference.getFallbackDescriptionRes(), parentPanel);
                }
            } else {
                scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // The listener removes itself so the lookup happens only on the first
                        // layout change.
                        view.removeOnLayoutChangeListener(this);
                        FrameLayout frame1 = (FrameLayout) view.getParent();
                        FrameLayout frame2 = (FrameLayout) (frame1 != null ? frame1.getParent() : null);
                        ViewGroup parentPanel = (AlertDialogLayout) (frame2 != null ? frame2.getParent() : null);
                        if (parentPanel != null) {
                            setOkButton(preference, parentPanel.findViewById(android.R.id.button1));
                            SlnkPreferenceUtils.setContentDescriptions(getPrimaryDescriptionRes(preference), preference.getFallbackDescriptionRes(), parentPanel);
                        }
                    }
                });
            }
        }
    }

    private void readAttributes(AttributeSet attrs) {
        SlnkPreferenceUtils.appendKeySuffix(this);
        AttributeReader reader = new AttributeReader(getContext(), attrs);

        // The default stays null when the XML gives none, which getText and setText then treat as
        // an empty string.
        defaultValue = reader.getStringOr(Attrs.valueAttrs, Attrs.defaultValueIndex, null);
        if (defaultValue != null) {
            setDefaultValue(defaultValue);
        }
        secure = reader.getBoolean(Attrs.secureAttrs, Attrs.secureIndex, false);
        fallbackDescriptionRes = reader.getResourceId(Attrs.editTextAttrs, Attrs.buttonColorIndex, 0);
        primaryDescriptionRes = reader.getResourceId(Attrs.editTextAttrs, Attrs.textColorIndex, 0);
        SlnkPreferenceUtils.disableIfFlagUnset(this, reader.getBoolean(Attrs.flagAttrs, Attrs.secretIndex, false));
        SlnkPreferenceUtils.applyCustomDefault(this, reader.getBoolean(Attrs.flagAttrs, Attrs.restrictedIndex, false));

        hintText = reader.getString(Attrs.editTextAttrs, Attrs.hintTextIndex);
        // -1 is passed to the validator when no input mode is given.
        inputMode = reader.getInt(Attrs.editTextAttrs, Attrs.inputModeIndex, -1);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        SlnkPreferenceUtils.resetTextViews(holder.itemView);
        SlnkPreferenceUtils.setContentDescriptions(this.primaryDescriptionRes, this.fallbackDescriptionRes, holder.itemView);
        holder.setDividerAllowedAbove(true);
        holder.setDividerAllowedBelow(true);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The Preference constructor calls this before readAttributes has run, when the field is
        // still null. The real default is supplied later through setDefaultValue.
        return defaultValue;
    }

    @Override
    public String getText() {
        String defaultStringValue = defaultValue != null ? String.valueOf(defaultValue) : "";

        // The value is read from the persisted store on each call rather than from a cached copy.
        return getPersistedString(defaultStringValue);
    }

    @Override
    public void setText(String newValue) {
        // Clearing the field saves the default instead: with default "8080", an empty entry stores
        // "8080".
        if (TextUtils.isEmpty(newValue)) {
            newValue = (defaultValue != null) ? String.valueOf(defaultValue) : "";
        }
        super.setText(newValue);
    }

    public void updateOkButton(boolean isValid) {
        if (this.okButton != null) {
            // OK stays enabled for an empty field because setText will substitute the default
            // value.
            okButton.setEnabled(TextUtils.isEmpty(editText.getText()) || isValid);
        }
    }

    @Override
    public void onValidityChanged(boolean isValid) {
        updateOkButton(isValid);
    }

    protected final Object getDefaultValue2() {
        return defaultValue;
    }

    public static int getPrimaryDescriptionRes(SlnkEditTextPreference preference) {
        return preference.primaryDescriptionRes;
    }

    protected final String getHintText() {
        return hintText != null ? hintText : "";
    }

    public static void setOkButton(SlnkEditTextPreference preference, Button button) {
        preference.okButton = button;
    }

    protected final int getFallbackDescriptionRes() {
        return fallbackDescriptionRes;
    }

    protected final boolean isSecure() {
        return secure;
    }

    protected final void setSecure(boolean isSecure) {
        this.secure = isSecure;
    }
}
