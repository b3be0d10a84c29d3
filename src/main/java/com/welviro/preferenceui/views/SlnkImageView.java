/*
 * Extends ImageView so that its accessibility description is rebuilt from a stored base text plus
 * optional suffixes for list index, an item label read from XML attributes, and enabled or
 * disabled state. Each setter that changes one of these inputs passes the base back through
 * setContentDescription, which formats it and hands the result to the superclass.
 */
package com.welviro.preferenceui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import preferences.Attrs;

@SuppressLint("AppCompatCustomView")
public class SlnkImageView extends ImageView {
    private boolean formatDescription = true;

    private CharSequence baseDescription;

    private ItemLabel itemLabel;

    /**
     * -1 means the view has no position, so no index suffix is added.
     */
    private int itemPosition = -1;

    private boolean showEnabledState;

    public SlnkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        // Captures the description the superclass already holds, then sets it again so the
        // suffixes take effect; a null description is ignored by the override.
        baseDescription = getContentDescription();
        setContentDescription(baseDescription);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, Attrs.accessibility);

            showEnabledState = typedArray.getBoolean(Attrs.accessibilityShowEnabledState, false);
            itemLabel = new ItemLabel(typedArray.getInt(Attrs.accessibilityItemLabel, 0));

            typedArray.recycle();
        }
    }

    private String getFormattedContentDescription() {
        String description = baseDescription.toString();
        if (formatDescription) {
            if (itemPosition != -1) {
                description += " index " + itemPosition;
            }

            if (itemLabel != null && !TextUtils.isEmpty(itemLabel.getLabel())) {
                description += " " + itemLabel.getLabel();
            }

            if (showEnabledState) {
                // With base "Mute", position 2, an empty label and the view disabled, the text
                // becomes "Mute index 2 disabled".
                description = description.trim() + " " + (isEnabled() ? "enabled" : "disabled");
            }
        }
        return description;
    }

    @Override
    public void setContentDescription(CharSequence contentDescription) {
        // A null argument is ignored, so the previous base and formatted text both stay.
        if (contentDescription != null) {
            baseDescription = contentDescription;
            super.setContentDescription(getFormattedContentDescription());
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Formats again so that the enabled or disabled word follows the new state.
        setContentDescription(baseDescription);
    }

    public void setItemPosition(int position) {
        itemPosition = position;
        setContentDescription(baseDescription);
    }
}
