package app.devicesettings

import android.content.Context
import android.content.Intent
import android.content.RestrictionsManager
import android.content.res.ColorStateList
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.restrictions.RestrictionsFragment
import app.restrictions.ToolbarActivity
import com.cisco.customsettings.R
import com.welviro.slnkdevicesettings.DeviceSettingsService
import kotlin.jvm.internal.Ref

/**
 * The main screen: every setting of the store, stored through DeviceSettingsStore's data stores, and
 * the rows that open a dialog: the quick settings tiles, the enabled sounds of each kind, the system
 * picker for each default sound and the cellular APN list.
 */
class DeviceSettingsFragment : PreferenceFragmentCompat() {
    internal var quickTilesDialog: AlertDialog? = null
    internal var soundsDialog: AlertDialog? = null
    internal var previewRingtone: Ringtone? = null
    internal var enabledTrackColors: ColorStateList? = null
    internal lateinit var disabledTrackColors: ColorStateList

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        enabledTrackColors = ContextCompat.getColorStateList(requireContext(), R.color.enabled_track_colors)
        disabledTrackColors = ContextCompat.getColorStateList(requireContext(), R.color.disabled_track_colors)!!
        setPreferencesFromResource(R.xml.device_settings, rootKey)

        onClick(QUICK_SETTINGS_TILES) { showQuickTilesDialog(it) }
        onClick(getString(R.string.key_cellular_apns)) { showCellularApns(it) }
        for ((key, items, type) in SOUNDS) {
            onClick(getString(key)) { showSoundsDialog(it, items, type) }.summaryProvider = STORED_VALUE
        }
        for ((key, type) in DEFAULT_SOUNDS) {
            onClick(getString(key)) { pickDefaultSound(it, type) }.summaryProvider = STORED_VALUE
        }
    }

    private fun onClick(key: String, action: (Preference) -> Unit): Preference =
        findPreference<Preference>(key)!!.apply { setOnPreferenceClickListener { action(it); true } }

    override fun onResume() {
        super.onResume()
        (activity as ToolbarActivity).apply {
            setHomeUpEnabled(false)
            setTitle(getString(R.string.app_name))
        }
        // Rows are greyed while settings are not editable, and a sound picked meanwhile is shown.
        listView.adapter?.notifyDataSetChanged()
    }

    private fun showQuickTilesDialog(preference: Preference) {
        val context = requireContext()
        val items = Array(QUICK_TILES.size) {
            getString(resources.getIdentifier(getString(QUICK_TILES[it]), "string", context.packageName))
        }
        val checked = BooleanArray(QUICK_TILES.size) { DeviceSettingsStore.getBooleanSetting(getString(QUICK_TILES[it])) }
        quickTilesDialog = AlertDialog.Builder(context)
            .setTitle(preference.title)
            .setAdapter(CheckedItemAdapter(items, QUICK_TILES, checked, this, context, context), null)
            .setPositiveButton(android.R.string.ok, null)
            .create().apply { show() }
    }

    private fun showSoundsDialog(preference: Preference, itemsId: Int, type: Int) {
        val items = resources.getStringArray(itemsId)
        val enabled = DeviceSettingsStore.getStringSetting(preference.key).split(",")
        val checked = BooleanArray(items.size) { items[it] in enabled }
        val playingRingtone = Ref.IntRef().apply { element = -1 }
        soundsDialog = AlertDialog.Builder(requireContext())
            .setTitle(preference.title)
            .setAdapter(RingtoneAdapter(items, checked, this, playingRingtone, type, requireContext()), null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                DeviceSettingsStore.putStringSetting(preference.key,
                    items.withIndex().filter { checked[it.index] }.joinToString(",", transform = entryTextMapper))
                listView.adapter?.notifyDataSetChanged()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener {
                previewRingtone?.stop()
                previewRingtone = null
            }
            .create().apply { show() }
    }

    /** The activity stores the title of the picked sound: the request code tells it the kind. */
    private fun pickDefaultSound(preference: Preference, type: Int) {
        val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, type)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, preference.title)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                DeviceSettingsService.getRingtoneUri(DeviceSettingsStore.getStringSetting(preference.key), type))
        requireActivity().startActivityForResult(intent, type)
    }

    /** The APN list of the managed configuration, in its restriction screen. */
    private fun showCellularApns(preference: Preference) {
        val context = requireContext()
        val restrictions = (context.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager)
            .getManifestRestrictions(context.packageName)
            .first { it.key == getString(R.string.key_device_settings_bundle) }.restrictions
            .first { it.key == getString(R.string.key_network_restrictions) }.restrictions
            .filter { it.key == preference.key }
        (activity as ToolbarActivity).replaceFragment(
            RestrictionsFragment.newInstance(restrictions, "", preference.title.toString(), false, ""), true)
    }

    private companion object {
        const val QUICK_SETTINGS_TILES = "quick_settings_tiles"

        val QUICK_TILES = intArrayOf(
            R.string.key_allow_wifi_qs_tile, R.string.key_allow_bluetooth_qs_tile, R.string.key_allow_dnd_qs_tile,
            R.string.key_allow_flashlight_qs_tile, R.string.key_allow_rotation_lock_qs_tile,
            R.string.key_allow_battery_saver_qs_tile, R.string.key_allow_mobile_data_qs_tile,
            R.string.key_allow_airplane_mode_qs_tile, R.string.key_allow_cast_qs_tile,
            R.string.key_allow_high_touch_qs_tile, R.string.key_allow_hotspot_qs_tile,
            R.string.key_allow_night_light_qs_tile, R.string.key_allow_location_qs_tile,
            R.string.key_allow_invert_colors_qs_tile, R.string.key_allow_data_saver_qs_tile,
            R.string.key_allow_dark_theme_qs_tile, R.string.key_allow_nearby_share_qs_tile)

        val SOUNDS = listOf(
            Triple(R.string.key_enabled_ringtones, R.array.ringtones, RingtoneManager.TYPE_RINGTONE),
            Triple(R.string.key_enabled_notification_sounds, R.array.notification_sounds, RingtoneManager.TYPE_NOTIFICATION),
            Triple(R.string.key_enabled_alarm_sounds, R.array.alarm_sounds, RingtoneManager.TYPE_ALARM))

        val DEFAULT_SOUNDS = listOf(
            R.string.key_default_ringtone to RingtoneManager.TYPE_RINGTONE,
            R.string.key_default_notification_sound to RingtoneManager.TYPE_NOTIFICATION,
            R.string.key_default_alarm_sound to RingtoneManager.TYPE_ALARM)

        val STORED_VALUE = Preference.SummaryProvider<Preference> { DeviceSettingsStore.getStringSetting(it.key) }
    }
}

internal fun getQuickTilesDialog(fragment: DeviceSettingsFragment): AlertDialog? = fragment.quickTilesDialog

internal fun getSoundsDialog(fragment: DeviceSettingsFragment): AlertDialog? = fragment.soundsDialog

internal fun getPreviewRingtone(fragment: DeviceSettingsFragment): Ringtone? = fragment.previewRingtone

internal fun setPreviewRingtone(fragment: DeviceSettingsFragment, ringtone: Ringtone?) {
    fragment.previewRingtone = ringtone
}

internal fun getEnabledTrackColors(fragment: DeviceSettingsFragment): ColorStateList? = fragment.enabledTrackColors

internal fun getDisabledTrackColors(fragment: DeviceSettingsFragment): ColorStateList = fragment.disabledTrackColors
