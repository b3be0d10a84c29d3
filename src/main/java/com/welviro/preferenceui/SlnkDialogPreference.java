/*
 * Dialog preference base whose constructor reads an auto-dismiss flag, two description string ids
 * and two flags from XML. On every bind it resets the row's text views and applies content
 * descriptions. Subclasses implement the dialog callbacks, and handleDialogDismiss sets the
 * dialog's descriptions before handing off to onDialogDismissed. The two- and three-argument
 * constructors both end in the four-argument one, so attribute reading happens whichever
 * constructor inflation picks.
 */
package com.welviro.preferenceui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceViewHolder;

import preferences.Attrs;
import preferences.AttributeReader;
import preferences.LayoutIds;

/**
 * Base for dialog preferences; subclasses supply the dialog callbacks, and the constructor reads
 * auto-dismiss, descriptions and the secret/restricted flags from XML attributes.
 */
public abstract class SlnkDialogPreference extends DialogPreference {
    private int fallbackDescriptionRes;
    private int primaryDescriptionRes;
    private boolean autoDismiss = false;

    public SlnkDialogPreference(Context context, AttributeSet attrs) {
        // The two-argument form passes LayoutIds.activityMain as defStyle, and the three-argument
        // form then uses that one value as both defStyleAttr and defStyleRes.
        this(context, attrs, LayoutIds.activityMain);
        setIconSpaceReserved(false);
    }

    public SlnkDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, defStyle);
        setIconSpaceReserved(false);
    }

    public SlnkDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setIconSpaceReserved(false);
        AttributeReader reader = new AttributeReader(getContext(), attrs);
        // autoDismiss comes from the same secure attribute slot that the edit-text preferences
        // read as their secure flag, and it is false when the attribute is absent.
        this.autoDismiss = reader.getBoolean(Attrs.secureAttrs, Attrs.secureIndex, false);
        // Descriptions are string resource ids; 0 means none was given.
        fallbackDescriptionRes = reader.getResourceId(Attrs.editTextAttrs, Attrs.buttonColorIndex, 0);
        primaryDescriptionRes = reader.getResourceId(Attrs.editTextAttrs, Attrs.textColorIndex, 0);
        // The secret flag goes to disableIfFlagUnset and the restricted flag to
        // applyCustomDefault, and both default to false when the XML omits them.
        SlnkPreferenceUtils.disableIfFlagUnset(this, reader.getBoolean(Attrs.flagAttrs, Attrs.secretIndex, false));
        SlnkPreferenceUtils.applyCustomDefault(this, reader.getBoolean(Attrs.flagAttrs, Attrs.restrictedIndex, false));
    }

    /**
     * Binding reapplies styling and descriptions on every bind, since recycled item views may carry
     * another preference's look.
     */
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        SlnkPreferenceUtils.resetTextViews(holder.itemView);
        SlnkPreferenceUtils.setContentDescriptions(primaryDescriptionRes, fallbackDescriptionRes, holder.itemView);
        // Dividers are allowed on both sides so this row is separated like the edit-text rows.
        holder.setDividerAllowedAbove(true);
        holder.setDividerAllowedBelow(true);
    }

    public abstract void onDialogViewCreated(View view);

    public abstract void onDialogCreated(Dialog dialog);

    public abstract void onDialogResult(boolean result);

    public abstract void onPositiveClick(DialogInterface dialog, int which);

    public abstract void onNegativeClick(DialogInterface dialog, int which);

    public abstract AlertDialog.Builder configureBuilder(AlertDialog.Builder builder);

    public abstract void onDialogDismissed(DialogInterface dialog);

    /**
     * Descriptions are applied to the dialog first, so the subclass callback runs after they are
     * in place.
     */
    public void handleDialogDismiss(DialogInterface dialog) {
        SlnkPreferenceUtils.setDialogDescriptions(dialog);
        onDialogDismissed(dialog);
    }

}
