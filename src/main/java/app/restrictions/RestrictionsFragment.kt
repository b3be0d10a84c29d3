/*
 * Builds a settings screen from Android RestrictionEntry values passed in the fragment arguments,
 * turning each entry type into a matching preference widget and flattening nested bundles into
 * categories. newInstance packs the entries, a key prefix, a title, a new-entry flag and a counter
 * key into the arguments, and the getters read them back, throwing when the arguments are absent.
 * onCreatePreferences sets configHelper, so it must run before onResume, onPause and
 * onCreateOptionsMenu use it. Bundle-array entries become link rows, and a click on one opens a
 * fragment from ApnPrefs.factory for that item's nested entries. When the config context is not
 * managed, the widgets are disabled and the clear menu is not shown.
 */
package app.restrictions

import android.content.RestrictionEntry
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import com.welviro.preferenceui.SlnkPreferenceContext
import com.welviro.preferenceui.SlnkEditNumberPreference
import com.welviro.preferenceui.SlnkEditTextPreference
import com.welviro.preferenceui.SlnkListPreference
import com.welviro.preferenceui.SlnkMultiSelectListPreference
import com.welviro.preferenceui.SlnkPreference
import com.welviro.preferenceui.SlnkPreferenceCategory
import com.welviro.preferenceui.SlnkSwitchPreference
import com.cisco.customsettings.R

class RestrictionsFragment : PreferencesFragment(), Preference.OnPreferenceClickListener {
    /**
     * Holds only the value widgets (switch, number, text, multi-select, choice) so onResume can
     * disable them; categories and bundle-array link rows are never added here.
     */
    private val preferences = ArrayList<Preference>()
    /**
     * Assigned in onCreatePreferences; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var configHelper : SlnkPreferenceContext

    private val lengthKey: String
        get() = arguments?.getString("lengthKey") ?: throw Exception("arguments must be provided with lengthKey")

    private val title: String
        get() = arguments?.getString("title") ?: throw Exception("arguments must be provided with title")

    /**
     * The parcelable array from the arguments is cast to a list of RestrictionEntry; a missing
     * array or missing arguments ends in the exception.
     */
    private val restrictions: List<RestrictionEntry>
        get() = arguments?.getParcelableArray("restrictions")?.toList() as List<RestrictionEntry>? ?: throw Exception("arguments must be provided with restrictions")

    private val rootKey: String
        get() = arguments?.getString("rootKey") ?: throw Exception("arguments must be provided with rootKey")

    /**
     * Reread from the arguments on every access, so the false written in onPause is seen by later
     * reads.
     */
    private val isNew: Boolean
        get() {
            // getBoolean yields false for a missing key, so the exception fires only when the
            // arguments bundle itself is null.
            return arguments?.let { it.getBoolean("isNew") } ?: throw Exception("arguments must be provided with isNew")
        }

    companion object {
        /**
         * Any of these values can be read back later through the getters above, including after
         * the fragment is recreated from its arguments.
         */
        fun newInstance(restrictions: List<RestrictionEntry>, rootKey: String, title: String, isNew: Boolean, lengthKey: String): RestrictionsFragment {
            val fragment = RestrictionsFragment()
            val arguments = Bundle()
            arguments.putParcelableArray("restrictions", restrictions.toTypedArray())
            arguments.putString("rootKey", rootKey)
            arguments.putString("title", title)
            arguments.putBoolean("isNew", isNew)
            arguments.putString("lengthKey", lengthKey)
            fragment.arguments = arguments
            return fragment
        }
    }

    /**
     * Appends one widget per entry to root, which only has an effect when root is a
     * PreferenceCategory or PreferenceScreen; for any other type the value widgets are still
     * recorded in preferences but shown nowhere. Nothing is built when the fragment has no
     * context.
     */
    private fun addPreferences(root: Any, restrictions: List<RestrictionEntry>) {
        val context = context ?: return

        for (restriction in restrictions)
        {
            // Keys are a plain prefix join, for example rootKey "root." and entry key "mode" give
            // "root.mode".
            val preferenceKey = rootKey + restriction.key
            // Looks up a string resource named after the entry key in the app's own package;
            // getIdentifier gives 0 when no such resource exists, and a null resources object also
            // leaves 0.
            val resourceId = context.resources?.let {
                val packageName = context.packageName ?: throw Exception("Cannot get package name from context")
                it.getIdentifier(restriction.key, "string", packageName)
            } ?: 0

            when(restriction.type)
            {
                // The switch starts from the entry's selected boolean state.
                RestrictionEntry.TYPE_BOOLEAN -> {
                    val switchPref = SlnkSwitchPreference(context, preferenceKey, restriction.title, restriction.selectedState, true, resourceId, 0)
                    preferences.add(switchPref)
                    when(root) {
                        is PreferenceCategory -> root.addPreference(switchPref)
                        is PreferenceScreen -> root.addPreference(switchPref)
                    }
                }
                RestrictionEntry.TYPE_INTEGER -> {
                    val numberPref = SlnkEditNumberPreference(context, preferenceKey, restriction.intValue, restriction.title, true, -1, -1, resourceId)
                    preferences.add(numberPref)
                    when(root) {
                        is PreferenceCategory -> root.addPreference(numberPref)
                        is PreferenceScreen -> root.addPreference(numberPref)
                    }
                }
                // A null selected string is shown as an empty string.
                RestrictionEntry.TYPE_STRING -> {
                    val stringPref = SlnkEditTextPreference(context, preferenceKey, restriction.title, restriction.description, resourceId, true, 0, -1, restriction.selectedString ?: "")
                    preferences.add(stringPref)
                    when(root) {
                        is PreferenceCategory -> root.addPreference(stringPref)
                        is PreferenceScreen -> root.addPreference(stringPref)
                    }
                }
                RestrictionEntry.TYPE_MULTI_SELECT -> {
                    // A null array of selected strings becomes an empty set, so the widget always
                    // gets a non-null initial selection.
                    val values = restriction.allSelectedStrings?.toSet<String>() ?: emptySet<String>()
                    val multilistPref = SlnkMultiSelectListPreference(context, preferenceKey, values, restriction.title, restriction.choiceEntries, restriction.choiceValues, resourceId, 0, true)
                    preferences.add(multilistPref)
                    when(root) {
                        is PreferenceCategory -> root.addPreference(multilistPref)
                        is PreferenceScreen -> root.addPreference(multilistPref)
                    }
                }
                RestrictionEntry.TYPE_CHOICE -> {
                    val listPref = SlnkListPreference(context, preferenceKey, restriction.title, restriction.choiceEntries, restriction.choiceValues, restriction.selectedString ?: "", true, resourceId, 0)
                    preferences.add(listPref)
                    when(root) {
                        is PreferenceCategory -> root.addPreference(listPref)
                        is PreferenceScreen -> root.addPreference(listPref)
                    }
                }
                // Recursion keeps the same rootKey, so nested keys are not built from the bundle's
                // key: a child "port" under bundle "net" with rootKey "root." gets "root.port",
                // not "root.net.port".
                RestrictionEntry.TYPE_BUNDLE -> {
                    val categoryPref = SlnkPreferenceCategory(context, preferenceKey, restriction.title)
                    when(root) {
                        is PreferenceCategory -> root.addPreference(categoryPref)
                        is PreferenceScreen -> root.addPreference(categoryPref)
                    }
                    // nested entries go to the same parent, right after the category
                    addPreferences(root, restriction.restrictions.toList())
                }
                // Only the first item of the array is read, and that item's first nested entry
                // supplies the identifier; these values travel in the link row's extras until
                // onPreferenceClick reads them.
                RestrictionEntry.TYPE_BUNDLE_ARRAY -> {
                    val linkPref = SlnkPreference(context, preferenceKey, restriction.title)
                    // since bundle entries have only one item at the top level
                    val item = restriction.restrictions[0]
                    // so since there's only one item, parent is not needed
                    // but we'll show a category inside of the bundle item
                    // so we'll need a key for that.
                    val newScreenKey = rootKey + item.key
                    val itemCategory = SlnkPreferenceCategory(context, newScreenKey, item.title)
                    // identify which is the important item for the key
                    linkPref.extras.putString("identifier", item.restrictions[0].key)
                    // track the title so it can be shown in the fragment
                    linkPref.extras.putString("itemTitle", item.title)
                    // track the restrictions for the item
                    linkPref.extras.putParcelableArray("restrictions", item.restrictions)

                    // Routes the link row's click to onPreferenceClick in this fragment.
                    linkPref.onPreferenceClickListener = this

                    when(root) {
                        is PreferenceCategory -> root.addPreference(itemCategory)
                        is PreferenceScreen -> root.addPreference(itemCategory)
                    }

                    itemCategory.addPreference(linkPref)
                }
            }
        }
    }

    override fun onPreferenceValueChanged(key: String?, newValue: Any?) {

    }

    /**
     * Set when the clear action runs, which stops onPause from counting this screen as a newly
     * added entry.
     */
    private var changed: Boolean = false
    override fun onPause() {
        // The first pause of a new, uncleared screen bumps the stored count at lengthKey by one,
        // starting from 0 when unset. For example, 2 becomes 3. An empty lengthKey skips counting.
        // The entry is then no longer new, in the arguments that a recreated screen gets too.
        if (isNew && !changed && lengthKey.length > 0) {
            configHelper.putInteger(lengthKey, configHelper.getIntegerOrDefault(lengthKey, 0) + 1)
            arguments?.putBoolean("isNew", false)
        }
        super.onPause()
    }

    /**
     * Every branch returns false, so the item is reported as not consumed even after it is
     * handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.clear -> {
                changed = true
                // Clearing goes through the activity's clearValues, then the back stack is popped
                // so this screen closes.
                val activity = activity as BasePreferencesActivity?
                activity?.apply {
                    clearValues()
                    supportFragmentManager.popBackStack()
                }

                return false
            }
            android.R.id.home -> {
                activity?.onBackPressed()
                return false
            }
        }

        return false
    }
    /**
     * The toolbar title and up arrow are reapplied on every resume, since the hosting activity is
     * shared with other screens.
     */
    override fun onResume() {
        super.onResume()
        (activity as ToolbarActivity?)?.apply {
            setHomeUpEnabled(true)
            setTitle(this@RestrictionsFragment.title)
        }

        // Widgets are disabled again on each resume while the context is not managed; nothing here
        // re-enables them.
        if (!configHelper.isManaged()) {
            preferences.forEach { it.isEnabled = false }
        }
    }
    /**
     * The rootKey parameter is not used; addPreferences reads the rootKey property from the
     * arguments instead.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = context ?: return
        configHelper = SlnkPreferenceContext.getInstance(context)
        preferenceScreen = preferenceManager.createPreferenceScreen(context)
        // The screen is rebuilt from scratch each time, so widget values come from the entries in
        // the arguments.
        addPreferences(preferenceScreen, restrictions)
    }
    /**
     * Reads back the extras stored for bundle-array link rows; a row without a restrictions array
     * makes this throw. Returning false leaves the click open to any other handling.
     */
    override fun onPreferenceClick(preference: Preference): Boolean {
        val context = activity as ToolbarActivity? ?: return false

        val identifier  = preference.extras.getString("identifier", "")
        val title       = preference.extras.getString("itemTitle", "")
        val restrictions = preference.extras.getParcelableArray("restrictions")?.toList() as List<RestrictionEntry>? ?: throw Exception("Unable to get app restrictions for bundle")

        // The row's order becomes the first argument as text, for example order 3 is passed as
        // "3", along with the row's key.
        val fragment = ApnPrefs.factory.create(preference.order.toString(), preference.key, identifier, title, restrictions)
        context.replaceFragment(fragment, true)
        return false
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this call the fragment's onCreateOptionsMenu would not be invoked.
        setHasOptionsMenu(true)
    }
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Only managed contexts get the clear menu; otherwise any items already in the menu are
        // removed.
        if (!configHelper.isManaged()) {
            menu.clear()
        }
        else {
            inflater.inflate(R.menu.clear, menu)
        }
    }
}
