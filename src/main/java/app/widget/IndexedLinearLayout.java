/*
 * Builds the layout's accessibility content description from a base text plus an optional position
 * and enabled state. setContentDescription stores the base and writes the formatted text.
 * setEnabled and setItemPosition reapply it, so the announced text follows the latest base,
 * position and enabled state.
 */
package app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import preferences.Attrs;

public class IndexedLinearLayout extends LinearLayout {

    private boolean announceEnabledState;
    private boolean formatDescription = true;
    private int itemPosition = -1;
    private CharSequence baseDescription;

    public IndexedLinearLayout(Context context, AttributeSet attributes) {
        super(context, attributes);

        readAttributes(context, attributes);
        // A null description from XML leaves baseDescription null, and every later reformat is
        // then skipped until a non-null description is set.
        setContentDescription(baseDescription = getContentDescription());
    }

    private void readAttributes(Context context, AttributeSet attributes) {
        if (attributes != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attributes, Attrs.indexedLinearLayout);
            announceEnabledState = typedArray.getBoolean(Attrs.announceEnabledAttr, false);
            typedArray.recycle();
        }
    }

    private String getFormattedContentDescription() {
        String formattedValue = baseDescription.toString();
        if (formatDescription) {
            if (itemPosition != -1) {
                // For example, base "Item" at position 2, with announcing on and the layout
                // disabled, becomes "Item index 2 disabled".
                formattedValue += " index " + itemPosition;
            }
            if (announceEnabledState) {
                formattedValue = formattedValue.trim() + " " + (isEnabled() ? "enabled" : "disabled");
            }
        }
        return formattedValue;
    }

    @Override
    public void setContentDescription(CharSequence contentDescription) {
        if (contentDescription != null) {
            baseDescription = contentDescription;
            super.setContentDescription(getFormattedContentDescription());
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setContentDescription(baseDescription);
    }

    public void setItemPosition(int index) {
        itemPosition = index;
        setContentDescription(baseDescription);
    }
}
