/*
 * Binds setting labels to checkable rows. The checked state lives in the shared checkedItems
 * array, and keys gives each row's string resource id, both indexed by row position. getView
 * rebuilds each row from that array and from DeviceSettingsStore.isEnabled. A tap flips the array
 * entry, saves it to DeviceSettingsStore under the key's string, and redraws the rows if the quick
 * tiles dialog's list has an adapter.
 */
package app.devicesettings

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import com.cisco.customsettings.R
import com.welviro.slnkdevicesettings.App

internal class CheckedItemAdapter(
    items: Array<String>,
    private val keys: IntArray,
    private val checkedItems: BooleanArray,
    private val fragment: DeviceSettingsFragment,
    private val context: Context?,
    baseContext: Context
) : ArrayAdapter<String>(baseContext, R.layout.checkable_quick_settings_row, R.id.checkedTextView, items) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent)
            val checkedTextView = view.findViewById<CheckedTextView>(R.id.checkedTextView)
            checkedTextView?.apply {
                isChecked = checkedItems[position]
                isEnabled = DeviceSettingsStore.isEnabled
                checkMarkTintList = getEnabledTrackColors(fragment)
                setTextColor(getDisabledTrackColors(fragment))
                // The click listener is set on the CheckedTextView itself, so the toggle runs only
                // when that view is tapped.
                setOnClickListener { onCheckedItemClick(checkedItems, position, fragment, keys, this@CheckedItemAdapter, it) }
                var settingDescription: String? = null
                this@CheckedItemAdapter.context?.resources?.let {
                    // The key's string value is used as the name of a string resource in
                    // App.context's package, and that resource's text becomes the spoken
                    // description.
                    settingDescription = it.getString(
                        checkedTextView.resources.getIdentifier(
                            fragment.getString(
                                keys[position]
                            ), "string", App.context.packageName
                        )
                    )
                }
                contentDescription = "$settingDescription checkbox"
            }
            view.isEnabled = DeviceSettingsStore.isEnabled
            // Each row takes its key's resource id as its view id, so a row can be found by its
            // setting.
            view.id = keys[position]
            return view
        }

    private fun onCheckedItemClick(checkedItems: BooleanArray, position: Int, fragment: DeviceSettingsFragment, keys: IntArray, adapter: ArrayAdapter<String>, view: View) {
        // The entry is flipped before saving, so the store receives the new value.
        checkedItems[position] = !checkedItems[position]
        val key = fragment.getString(keys[position])
        DeviceSettingsStore.putBooleanSetting(key, checkedItems[position])
        val dialog = getQuickTilesDialog(fragment)
        // Rows are redrawn only while the quick tiles dialog has a list with an adapter.
        dialog?.listView?.let { if (it.adapter != null) adapter.notifyDataSetChanged() }

    }

    /**
     * Every row is enabled or disabled together, whatever the position.
     */
    override fun isEnabled(position: Int): Boolean {
            return DeviceSettingsStore.isEnabled
        }

}
