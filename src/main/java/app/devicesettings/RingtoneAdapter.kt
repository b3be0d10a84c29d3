/*
 * Shows ringtone titles as checkable rows, each with a play/pause button. The checked state is the
 * shared checkedItems array, and playingRingtone holds the position of the row being previewed, or
 * -1 when none is. Checking a row only flips its array entry. Play/pause stops the preview that
 * the fragment holds and starts the tapped ringtone, unless that ringtone was the one playing.
 * Every change redraws the rows when the sounds dialog's list has an adapter, so each icon follows
 * playingRingtone.
 */
package app.devicesettings

import android.content.Context
import android.media.RingtoneManager
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import android.widget.ImageView
import com.cisco.customsettings.R
import com.welviro.slnkdevicesettings.App
import com.welviro.slnkdevicesettings.DeviceSettingsService
import kotlin.jvm.internal.Ref

/**
 * playingRingtone is a mutable box, so the positions written here are seen by every holder of the
 * same reference.
 */
internal class RingtoneAdapter(
    private val items: Array<String>,
    private val checkedItems: BooleanArray,
    private val fragment: DeviceSettingsFragment,
    private val playingRingtone: Ref.IntRef,
    private val ringtoneType: Int,
    context: Context
) : ArrayAdapter<String>(context, R.layout.checkable_ringtone_row, R.id.checkedTextView, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        val checkedTextView = view.findViewById<CheckedTextView>(R.id.checkedTextView)
        checkedTextView?.apply {
            isChecked = checkedItems[position]
            isEnabled = DeviceSettingsStore.isEnabled
            setTextColor(getDisabledTrackColors(fragment))
            checkMarkTintList = getEnabledTrackColors(fragment)
            setOnClickListener { onRingtoneCheckClick(checkedItems, position, fragment, this@RingtoneAdapter, it) }
            contentDescription = "${items[position]} Checkbox"
        }
        view.findViewById<ImageView?>(R.id.playPause)?.apply {
            // For example, with playingRingtone.element at 2, row 2 shows the pause icon and is
            // described as pause, while every other row shows play.
            contentDescription = "${items[position]} ${if (playingRingtone.element == position) "pause" else "play"}"
            setImageResource(if (playingRingtone.element == position) R.drawable.pause else R.drawable.play)
            setOnClickListener { onPlayPauseClick(fragment, items, position, ringtoneType, playingRingtone, this@RingtoneAdapter, it) }
        }
        view.isEnabled = DeviceSettingsStore.isEnabled
        return view
    }

    override fun isEnabled(position: Int): Boolean {
        return DeviceSettingsStore.isEnabled
    }

    /**
     * The toggle changes only the array and does not write to DeviceSettingsStore.
     */
    private fun onRingtoneCheckClick(checkedItems: BooleanArray, position: Int, fragment: DeviceSettingsFragment, adapter: ArrayAdapter<String>, view: View) {
        checkedItems[position] = !checkedItems[position]
        val dialog = getSoundsDialog(fragment)
        dialog?.listView?.let { if(it.adapter != null) adapter.notifyDataSetChanged() }
    }

    private fun onPlayPauseClick(fragment: DeviceSettingsFragment, keys: Array<String>, position: Int, type: Int, playingRingtone: Ref.IntRef, adapter: ArrayAdapter<String>, view: View) {
        val currentRingtone = getPreviewRingtone(fragment)
        if(currentRingtone != null) {
            currentRingtone.stop()
            playingRingtone.element = -1
            setPreviewRingtone(fragment, null)
            // Tapping the ringtone that is playing only stops it
            if(currentRingtone.getTitle(App.context) == keys[position]) {
                getSoundsDialog(fragment)?.let { d ->
                    d.listView?.let { lv ->
                        if (lv.adapter != null) adapter.notifyDataSetChanged()
                    }
                }
                return
            }
        }
        val value = keys[position]
        // The ringtone Uri is looked up from the row's title and the ringtone type given to the
        // adapter.
        val uri = DeviceSettingsService.getRingtoneUri(value,type)
        try {
            val ringtone = RingtoneManager.getRingtone(App.context, uri)
            ringtone.play()
            setPreviewRingtone(fragment, ringtone)
            playingRingtone.element = position
        } catch (e: Exception) {
            getPreviewRingtone(fragment)?.stop()
            setPreviewRingtone(fragment, null)
            playingRingtone.element = -1
        }

        // The redraw runs on both the success and the failure path, so the icons match the new
        // playingRingtone.
        getSoundsDialog(fragment)?.let { d ->
            d.listView?.let { lv ->
                if (lv.adapter != null) adapter.notifyDataSetChanged()
            }
        }
    }
}
