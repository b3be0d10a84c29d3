package com.welviro.preferenceui

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder
import preferences.AttributeReader
import preferences.Attrs
import preferences.ColorIds

/**
 * Preference category whose title and divider colors are read from XML attributes and whose
 * divider is drawn only above it.
 */
class SlnkPreferenceCategory : PreferenceCategory {
    private var titleColor = 0
    private var dividerColor = 0

    /**
     * Associates this preference category with an XML layout.
     * @param context the application's context
     * @param attrs XML attributes for this preference category
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // With no icon space reserved, the title starts at the left edge rather than beside an
        // empty icon slot.
        isIconSpaceReserved = false
        applyAttributes(attrs)
    }

    /**
     * Creates this preference category in code.
     * @param context the application's context
     * @param key this preference category's key
     * @param title the title for this preference category
     */
    constructor(context: Context, key: String, title: String) : super(context) {
        isIconSpaceReserved = false
        setKey(key)
        setTitle(title)
    }

    private fun applyAttributes(attrs: AttributeSet) {
        val reader = AttributeReader(context, attrs)
        // Zero means the attribute was not set.
        titleColor = reader.getResourceId(Attrs.preferenceCategory, Attrs.preferenceCategoryTitleColor, 0)
        dividerColor = reader.getResourceId(Attrs.preferenceCategory, Attrs.preferenceCategoryDividerColor, 0)
        SlnkPreferenceUtils.applyCustomDefault(
            this,
            reader.getBoolean(Attrs.preference, Attrs.preferenceCustomDefault, false)
        )
        SlnkPreferenceUtils.disableIfFlagUnset(
            this,
            reader.getBoolean(Attrs.preference, Attrs.preferenceDisableIfFlagUnset, false)
        )
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // This runs after super so it overrides the base binding; holders are recycled across
        // preferences.
        SlnkPreferenceUtils.resetTextViews(holder.itemView)
        SlnkPreferenceUtils.setContentDescriptions(dividerColor, titleColor, holder.itemView)
        // The divider sits above the category, never below, separating it from the group before
        // it.
        holder.setDividerAllowedAbove(true)
        holder.setDividerAllowedBelow(false)
        // Throws ClassCastException if the layout has no TextView with android.R.id.title.
        val title = holder.findViewById(android.R.id.title) as TextView
        // The title color is the titleColor attribute's, or colorAccent when that is not set.
        title.setTextColor(context.getColor(if (titleColor != 0) titleColor else ColorIds.colorAccent))
    }
}
