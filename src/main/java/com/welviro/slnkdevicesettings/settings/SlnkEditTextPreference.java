/*
 * A text-entry preference backed by the device settings store whose title, row, text field and
 * dialog get strings looked up by the preference key. The constructor binds the store adapter,
 * sets the title from the string named exactly as the key, and registers applyDescriptions as the
 * edit-text bind listener. When the dialog's EditText is bound, that method first calls the
 * bindEditText hook, then describes the field, and then describes the dialog title and buttons
 * either at once or through DialogLayoutListener after layout. The row itself is described in
 * onBindViewHolder, and the preference is enabled only while the store allows editing.
 */
package com.welviro.slnkdevicesettings.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.AlertDialogLayout;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.DialogTitle;
import androidx.core.view.ViewCompat;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceViewHolder;

import app.devicesettings.DeviceSettingsStore;

import com.welviro.slnkdevicesettings.App;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class SlnkEditTextPreference extends EditTextPreference {

    /**
     * Hook run on the EditText before any description is set; the default does nothing.
     */
    private Function1<? super EditText, Unit> bindEditText = NoOpEditTextConsumer.INSTANCE;

    public SlnkEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(attrs, "attrs");

        // Reads and writes go through the store's adapter instead of the default shared
        // preferences.
        setPreferenceDataStore(DeviceSettingsStore.INSTANCE.getPrefAdapter());

        App.AppCompanion app = App.companion;
        // The title is the string named exactly like the key; e.g. key "volume" uses the string
        // named "volume".
        setTitle(app.getAppContext().getResources().getIdentifier(this.getKey(), "string", app.getAppContext().getPackageName()));

        final SlnkEditTextPreference preference = this;
        setOnBindEditTextListener(text -> applyDescriptions(preference, text));
    }

    private static void applyDescriptions(final SlnkEditTextPreference preference,
                                                 EditText editText) {
        Intrinsics.checkNotNullParameter(preference, "this$0");
        Intrinsics.checkNotNullParameter(editText, "it");
        // The hook runs before the descriptions, so a description it sets on the field is replaced
        // whenever the "_field" string exists.
        preference.bindEditText.invoke(editText);

        App.AppCompanion app = App.companion;

        int resId = app.getAppContext().getResources().getIdentifier(preference.getKey() + "_field", "string", app.getAppContext().getPackageName());
        if (resId != 0) {
            editText.setContentDescription(app.getAppContext().getString(resId));
        }

        // The field is expected inside a LinearLayout within a ScrollView; other parent types
        // throw ClassCastException, and a missing parent skips the dialog part.
        LinearLayout linearLayout = (LinearLayout) editText.getParent();
        ScrollView scrollView = linearLayout != null ? (ScrollView) linearLayout.getParent() : null;
        if (scrollView != null) {
            // The dialog views can only be looked up once the dialog has been laid out
            if (!ViewCompat.isLaidOut(scrollView) || scrollView.isLayoutRequested()) {
                // Not laid out yet, or a layout is pending: DialogLayoutListener performs the same
                // title and button lookup on the next layout and then removes itself.
                scrollView.addOnLayoutChangeListener(new DialogLayoutListener(preference));
            } else {
                // Already laid out: the same three-parent walk and lookups as in
                // DialogLayoutListener, done immediately.
                FrameLayout scrollParent = (FrameLayout) scrollView.getParent();
                FrameLayout frameLayout = scrollParent != null ? (FrameLayout) scrollParent.getParent() : null;
                ViewGroup dialogLayout = frameLayout != null ? (AlertDialogLayout) frameLayout.getParent() : null;
                if (dialogLayout != null) {
                    DialogTitle title = (DialogTitle) dialogLayout.findViewById(com.cisco.customsettings.R.id.alertTitle);
                    if (title != null) {
                        // Example: key "volume" gives "volume_dialog" for the title and
                        // "volume_ok" and "volume_cancel" for the positive and negative buttons; a
                        // view without its string is left alone.
                        int idTitle = app.getAppContext().getResources().getIdentifier(preference.getKey() + "_dialog", "string", app.getAppContext().getPackageName());
                        if (idTitle != 0) {
                            title.setContentDescription(app.getAppContext().getString(idTitle));
                        }
                    }

                    AppCompatButton okButton = (AppCompatButton) dialogLayout.findViewById(android.R.id.button1);
                    if (okButton != null) {
                        int idOkButton = app.getAppContext().getResources().getIdentifier(preference.getKey() + "_ok", "string", app.getAppContext().getPackageName());
                        if (idOkButton != 0) {
                            okButton.setContentDescription(app.getAppContext().getString(idOkButton));
                        }
                    }

                    AppCompatButton cancelButton = (AppCompatButton) dialogLayout.findViewById(android.R.id.button2);
                    if (cancelButton != null) {
                        int idCancelButton = app.getAppContext().getResources().getIdentifier(preference.getKey() + "_cancel", "string", app.getAppContext().getPackageName());
                        if (idCancelButton != 0) {
                            cancelButton.setContentDescription(app.getAppContext().getString(idCancelButton));
                        }
                    }
                }
            }
        }

    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        super.onBindViewHolder(holder);
        String key = this.getKey();
        Intrinsics.checkNotNullExpressionValue(key, "key");
        // The key must be non-null here, or the check above throws; the row gets its "_title",
        // "_summary" and "_switch" descriptions.
        SlnkPreference.companion.setAccessibilityDescriptions(key, holder);
    }

    /**
     * Greyed out and inactive while settings are not editable.
     */
    @Override
    public boolean isEnabled() {
        return super.isEnabled() && DeviceSettingsStore.INSTANCE.isEnabled();
    }
}
