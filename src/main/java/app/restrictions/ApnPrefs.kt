package app.restrictions

import android.content.RestrictionEntry
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.welviro.preferenceui.SlnkPreference
import com.welviro.preferenceui.SlnkPreferenceContext
import preferences.Strings

/**
 * The entries of a restriction bundle array, such as the cellular APN list: a link for each stored
 * entry, titled by the entry's identifier field, and one for a new entry. A link opens the entry's
 * fields in a RestrictionsFragment, keyed "<key>+<index>+<field>" as the stored array is; the count
 * is kept at "<key>_length".
 */
class ApnPrefs : PreferencesFragment() {
    private val key: String
        get() = requireArguments().getString("key")!!

    private val identifier: String
        get() = requireArguments().getString("identifier")!!

    private val title: String
        get() = requireArguments().getString("title")!!

    private val restrictions: List<RestrictionEntry>
        get() = requireArguments().getParcelableArray("restrictions")!!.map { it as RestrictionEntry }

    companion object factory {
        /** [id] names the link that opened the list; the list itself needs only the other values. */
        fun create(id: String, key: String, identifier: String, title: String, restrictions: List<RestrictionEntry>): Fragment {
            val fragment = ApnPrefs()
            val arguments = Bundle()
            arguments.putString("key", key)
            arguments.putString("identifier", identifier)
            arguments.putString("title", title)
            arguments.putParcelableArray("restrictions", restrictions.toTypedArray())
            fragment.arguments = arguments
            return fragment
        }
    }

    override fun onPreferenceValueChanged(key: String?, newValue: Any?) {
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceScreen = preferenceManager.createPreferenceScreen(requireContext())
    }

    override fun onResume() {
        super.onResume()
        (activity as ToolbarActivity?)?.apply {
            setHomeUpEnabled(true)
            setTitle(this@ApnPrefs.title)
        }

        // Listed afresh on each return, since a new entry is counted when its screen is left.
        val configHelper = SlnkPreferenceContext.getInstance(requireContext())
        val length = configHelper.getIntegerOrDefault(key + "_length", 0)
        preferenceScreen.removeAll()
        for (index in 0 until length) {
            val entryKey = "$key+$index+"
            addLink(entryKey, configHelper.getStringOrDefault(entryKey + identifier, ""), false, "")
        }
        addLink("$key+$length+", getString(Strings.addEntry), true, key + "_length")
    }

    private fun addLink(entryKey: String, linkTitle: String, isNew: Boolean, lengthKey: String) {
        val link = SlnkPreference(requireContext(), entryKey, linkTitle)
        link.setOnPreferenceClickListener {
            val fragment = RestrictionsFragment.newInstance(restrictions, entryKey, title, isNew, lengthKey)
            (activity as ToolbarActivity).replaceFragment(fragment, true)
            true
        }
        preferenceScreen.addPreference(link)
    }
}
