package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView

/**
 * The settings screen of the side menu: one line per settings screen the user's permissions allow,
 * and the about screen. A tap asks the host to navigate there.
 */
class SettingsFragment : CustomArgsFragment() {

    /** A line of the list: the screen it opens, or null for the about screen. */
    internal class Entry(val caption: String, val screen: ScreenNames?) {
        override fun toString() = caption
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.settings_layout, container, false)
        val entries = entries(PermissionProfileResolver())
        view.findViewById<ListView>(R.id.settingsList).apply {
            adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1, entries)
            setOnItemClickListener { _, _, position, _ -> open(entries[position]) }
        }
        return view
    }

    internal fun entries(resolver: PermissionProfileResolver): List<Entry> {
        val screens = arrayListOf<ScreenNames>()
        if (resolver.isAllowedToChangePassword()) screens.add(ScreenNames.CHANGE_PASSWORD)
        if (resolver.isAllowedToSetContacts()) screens.add(ScreenNames.CONTACTS)
        screens.add(ScreenNames.RING_TONES)
        if (resolver.isProtectedByPatternPin()) screens.add(ScreenNames.LOCK_PATTERNS_SETTINGS)
        screens.add(ScreenNames.UTIL_SETTINGS)
        return screens.map { Entry(str(it.nameId), it) } + Entry(str(R.string.about), null)
    }

    private fun open(entry: Entry) {
        val screen = entry.screen
        if (screen == null) {
            callInteractionListener(NAVIGATE_TO_ABOUT_SCREEN)
        } else {
            callInteractionListener(NAVIGATE_TO_SCREEN_NAME, Bundle().apply {
                putString(ScreenNames::class.java.name, screen.name)
            })
        }
    }
}
