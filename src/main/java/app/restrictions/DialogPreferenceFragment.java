/*
 * Shows a preference's dialog and, when the preference is a SlnkDialogPreference, passes each
 * stage to it: creation, show, view binding, button clicks, builder setup and the close result.
 * Other preference types get only the base class behavior, and their close result is ignored.
 */
package app.restrictions;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.welviro.preferenceui.SlnkDialogPreference;

import java.lang.invoke.MethodHandles;

public class DialogPreferenceFragment extends PreferenceDialogFragmentCompat {
    private static final String CLASS_NAME = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * The base class reads the "key" argument to look up the preference through the target
     * fragment, so the caller must set a target fragment that holds a preference with this key.
     */
    public static DialogPreferenceFragment newInstance(String key)
    {
        final DialogPreferenceFragment fragment = new DialogPreferenceFragment();
        final Bundle args = new Bundle(1);
        args.putString("key", key);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog =   super.onCreateDialog(savedInstanceState);
        // Only taps outside the dialog are blocked from dismissing it; other ways of closing are
        // unchanged.
        dialog.setCanceledOnTouchOutside(false);

        if (getPreference() instanceof SlnkDialogPreference) {
            SlnkDialogPreference preference = (SlnkDialogPreference)getPreference();
            preference.onDialogCreated(dialog);

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    preference.handleDialogDismiss(dialogInterface);
                }
            });
        }

        return dialog;
    }

    @Override
    protected void onBindDialogView(View view){
        super.onBindDialogView(view);

        if (getPreference() instanceof SlnkDialogPreference) {
            SlnkDialogPreference preference = (SlnkDialogPreference)getPreference();
            preference.onDialogViewCreated(view);
        }
    }

    @Override
    public void onDialogClosed(boolean shouldSave){
        if (getPreference() instanceof SlnkDialogPreference) {
            SlnkDialogPreference preference = (SlnkDialogPreference)getPreference();
            preference.onDialogResult(shouldSave);
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        if (getPreference() instanceof SlnkDialogPreference) {
            SlnkDialogPreference preference = (SlnkDialogPreference)getPreference();

            builder.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    preference.onNegativeClick(dialog,which);
                }
            });

            builder.setNegativeButton(android.R.string.cancel, new Dialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    preference.onPositiveClick(dialog,which);
                }
            });

            // The builder returned by the preference replaces the local one, so it can change the
            // buttons set above before the base class finishes preparing it.
            builder = preference.configureBuilder(builder);
        }

        super.onPrepareDialogBuilder(builder);
    }
}
