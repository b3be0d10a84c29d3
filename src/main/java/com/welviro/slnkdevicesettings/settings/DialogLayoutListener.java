/*
 * Sets accessibility content descriptions on an alert dialog's title and its positive and negative
 * buttons once the dialog's scroll view has been laid out. SlnkEditTextPreference registers it on
 * that scroll view when the dialog views are not ready yet. On the first layout it detaches
 * itself, walks up three parents to the AlertDialogLayout, and looks up string resources named
 * after the preference key. A missing view or string is skipped.
 */
package com.welviro.slnkdevicesettings.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AlertDialogLayout;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.DialogTitle;

import com.cisco.customsettings.R;
import com.welviro.slnkdevicesettings.App;

import kotlin.jvm.internal.Intrinsics;

public final class DialogLayoutListener implements View.OnLayoutChangeListener {
    /**
     * Supplies the key that every resource name is built from; fixed at construction.
     */
    final SlnkEditTextPreference preference;

    public DialogLayoutListener(SlnkEditTextPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        Intrinsics.checkNotNullParameter(view, "view");
        // Removed first so the descriptions are applied on this layout only, not again on each
        // later relayout of the scroll view.
        view.removeOnLayoutChangeListener(this);
        // The casts expect the scroll view to sit under FrameLayout, FrameLayout,
        // AlertDialogLayout; any other parent type throws ClassCastException, while a missing
        // parent ends the walk with null and nothing is described.
        FrameLayout viewParent = (FrameLayout)view.getParent();
        FrameLayout frameLayout = viewParent != null ? (FrameLayout)viewParent.getParent() : null;
        ViewGroup dialogLayout = frameLayout != null ? (AlertDialogLayout)frameLayout.getParent() : null;
        if (dialogLayout != null) {
            DialogTitle title = (DialogTitle)dialogLayout.findViewById(R.id.alertTitle);
            if (title != null) {
                App.AppCompanion app = App.companion;
                // getIdentifier returns 0 when no string has that name; e.g. key "volume" looks up
                // "volume_dialog", and if that string is absent the title's description is left
                // unchanged.
                int idTitle = app.getAppContext().getResources().getIdentifier(this.preference.getKey() + "_dialog", "string", app.getAppContext().getPackageName());
                if (idTitle != 0) {
                    title.setContentDescription(app.getAppContext().getString(idTitle));
                }
            }

            // button1 and button2 are the dialog's positive and negative buttons; they take the
            // key's "_ok" and "_cancel" strings in the same way.
            AppCompatButton okButton = (AppCompatButton)dialogLayout.findViewById(android.R.id.button1);
            if (okButton != null) {
                App.AppCompanion app = App.companion;
                int idOkButton = app.getAppContext().getResources().getIdentifier(this.preference.getKey() + "_ok", "string", app.getAppContext().getPackageName());
                if (idOkButton != 0) {
                    okButton.setContentDescription(app.getAppContext().getString(idOkButton));
                }
            }

            AppCompatButton cancelButton = (AppCompatButton)dialogLayout.findViewById(android.R.id.button2);
            if (cancelButton != null) {
                App.AppCompanion app = App.companion;
                int idCancelButton = app.getAppContext().getResources().getIdentifier(this.preference.getKey() + "_cancel", "string", app.getAppContext().getPackageName());
                if (idCancelButton != 0) {
                    cancelButton.setContentDescription(app.getAppContext().getString(idCancelButton));
                }
            }
        }

    }
}
