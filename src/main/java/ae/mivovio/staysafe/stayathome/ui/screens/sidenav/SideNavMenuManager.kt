/*
 * Builds the side navigation drawer: a list of rows filtered by permission profile, work status
 * and org configuration, plus bottom entries for settings, tutorial and tech support. populate()
 * builds the item list, wraps it in OptionsAdapter and attaches a SelectionListener, which maps a
 * tapped row's caption resource to a navigator call. After each list tap, and from every bottom
 * entry, the auxiliary listener is invoked as the drawer-closing hook. nonEmergencyNum is written
 * while the list is built and read later when the call row is tapped, so a list build must come
 * before that tap.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.sidenav

import ae.mivovio.staysafe.stayathome.ui.screens.SosInstructionsFragment.Companion.asBundle
import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.systemstate.SystemState
import ae.mivovio.staysafe.stayathome.ui.screens.PanicActivity
import ae.mivovio.staysafe.stayathome.ui.screens.SosInstructionsFragment
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.Navigators
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import ae.mivovio.staysafe.stayathome.utils.build_properties.BuildDetails
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import ae.mivovio.staysafe.stayathome.utils.telephony.TelephonyUtils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

import com.applanga.android.Applanga
import com.google.android.material.navigation.NavigationView

class SideNavMenuManager(private val activity: Activity,
                         private val navigators: Navigators) {

    /**
     * Rewritten on every filteredList() call and read by SelectionListener when the call row is
     * tapped.
     */
    private var nonEmergencyNum: String? = null

    /**
     * Created on first access, during the first filteredList() call; the bottom-entry checks call
     * static methods of the same class instead.
     */
    private val resolver by lazy {
        PermissionProfileResolver()
    }

    /**
     * Reads permissions and state once per call, so later changes show only after populate() runs
     * again.
     */
    fun populate(navigationView: NavigationView,
                 auxClickListener: AdapterView.OnItemClickListener) {

        filteredList(activity).also { items ->

            navigationView.findViewById<ListView>(R.id.nav_view_list).also { list ->

                OptionsAdapter(activity, items).also { adapter ->

                    list.adapter = adapter
                    // SelectionListener is an inner class so it can read this manager's
                    // nonEmergencyNum.
                    list.onItemClickListener = SelectionListener(adapter, navigators, auxClickListener)
                }
            }
        }

        // Settings has no permission check and stays visible; only the tutorial and support
        // entries are hidden by checks.
        navigationView.findViewById<View>(R.id.sideMenuBottonPartSettings).setOnClickListener {
            navigators.goToScreen(ScreenNames.SETTINGS)
            closeTheDrawer(auxClickListener)
        }

        navigationView.findViewById<View>(R.id.sideMenuBottomPartTutorial).apply {
            ConfigurationStore.getInstance()
            visibility = if (PermissionProfileResolver.showTutorialOnSideMenu()) View.VISIBLE else View.GONE
            setOnClickListener {
                navigators.goToScreen(ScreenNames.SOS_INSTRUCTION_SCREEN,
                        SosInstructionsFragment.Mode.Menu.asBundle)
                closeTheDrawer(auxClickListener)
            }
        }

        navigationView.findViewById<View>(R.id.sideMenuBottomPartSupport).also { supportView ->
            supportView.visibility = if (!PermissionProfileResolver.showTechSupport())
                View.GONE else View.VISIBLE
            supportView.setOnClickListener {
                navigators.goToScreen(ScreenNames.TECH_SUPPORT)
                closeTheDrawer(auxClickListener)
            }

        }

    }

    /**
     * Passes null views and -1 for position and id, so the aux listener must not depend on those
     * arguments.
     */
    private fun closeTheDrawer(auxClickListener: AdapterView.OnItemClickListener) {
        auxClickListener.onItemClick(null, null, -1, -1)
    }

    /**
     * Order of adds is the display order, and Home is the only row added unconditionally. Captions
     * must stay distinct because SelectionListener dispatches on the caption alone.
     */
    private fun filteredList(context: Context): ArrayList<Item> {

        // Read once per build; while the status is PANIC the logout row is left out.
        val panicActive = SystemState.getWorkStatus() == SystemState.WorkStatus.PANIC
        val orgConfigs = ConfigurationStore.getInstance().orgConfigs

        return arrayListOf<Item>().apply {

            // Dashboard

            add(Item(R.string.home, R.drawable.home))

            // SOS

            if (resolver.isSosRoleEnabled())

                // The SOS and debug rows set backgroundColour; the rest keep the default 0, which
                // Android treats as fully transparent.
                add(Item(R.string.drawer_sos, R.drawable.emergency, ContextCompat.getColor(context, R.color.emergencyNavEntryColour)))

            // Call emergency (org config key 130 holds the non-emergency number)

            orgConfigs.get(130).let { number ->
                nonEmergencyNum = number
                // nonEmergencyNum is assigned even when the value is null or empty, so a number
                // from an earlier build never lingers; in that case the call row is simply not
                // added.
                if (!number.isNullOrEmpty()) {
                    add(Item(R.string.callEmergencyNumber, R.drawable.menu_call))
                }
            }

            // Map

            if (resolver.isSupervisor()) {

                add(Item(R.string.map, R.drawable.menu_map))

            }

            // Add Report

            if (resolver.isReporterPermission()) {

                add(Item(R.string.report, R.drawable.report))
            }

            // Incidents

            if (resolver.isResponder()) {

                // The Incidents row needs both the responder role and journal permission.
                if (resolver.isAllowedToSeeJournal()) {
                    add(Item(R.string.incidents, R.drawable.incidents))
                }
            }

            // Messages

            if (resolver.isViewMessagesPermission()) {

                add(Item(R.string.messages, R.drawable.messages))
            }

            // Asset Lookup

            if (resolver.isAllowedToSeeAssetLookup()) {

                add(Item(R.string.assetLookupName, R.drawable.ic_white_looking_glass))
            }

            // PTT

            if (resolver.isAllowedToUsePtt()) {

                add(Item(R.string.pttChannels, R.drawable.ic_white_mic))
            }

            // Escort Mode

            if (resolver.getShowEscortModeOnSideMenu()) {

                add(Item(R.string.escortMe, R.drawable.ic_escort_sidenav))

            }

            // Debug screen

            if (BuildDetails.isDebugVersion()) {

                add(Item(R.string.debug, R.drawable.ic_bug_report_white_48dp, -0x777778))
            }

            // Logout

            if (!panicActive && orgConfigs.flagCheck(13, true)) {
                // Both conditions must hold, so during panic the row stays hidden whatever the org
                // flag says.
                add(Item(R.string.logout, R.drawable.logout))
            }

        }

    }

    /**
     * Keeps its own array of the items. Rows are looked up by position, and the item id is just
     * the position, e.g. 3 for the fourth row.
     */
    private class OptionsAdapter(private val activity: Activity,
                                 data: ArrayList<Item>) : BaseAdapter() {

        private var data: Array<Item> = data.toTypedArray()

        private fun updateData(newItem: ArrayList<Item>) {
            data = newItem.toTypedArray()
            notifyDataSetChanged()
        }

        init {
            updateData(data)
        }

        override fun getCount(): Int {

            return data.count()
        }

        override fun getItem(position: Int): Item {

            return data[position]
        }

        override fun getItemId(position: Int): Long {

            return position.toLong()
        }

        override fun getView(position: Int,
                             convertView: View?,
                             parent: ViewGroup): View {

            // Recycled row views keep their old contents, so text, icon and background are all set
            // on every call. This is why rows without a colour still apply the default 0.
            val v = convertView ?: activity.layoutInflater.inflate(R.layout.nav_menu_row, parent, false)

            val item = getItem(position)

            (v.findViewById<View>(R.id.nav_menu_row_text) as TextView).apply {

                Applanga.setText(this, getStr(activity, item.caption))
            }

            (v.findViewById<View>(R.id.nav_menu_row_icon) as ImageView).apply {

                setImageResource(item.drawableResource)
            }

            v.setBackgroundColor(item.backgroundColour)

            return v
        }
    }

    private inner class SelectionListener(private val adapter: OptionsAdapter,
                                          private val navigators: Navigators,
                                          private val auxClickListener: AdapterView.OnItemClickListener) : AdapterView.OnItemClickListener {

        override fun onItemClick(parent: AdapterView<*>,
                                 view: View,
                                 position: Int,
                                 identifier: Long) {

            // Bottom entries never reach this branch; they have their own click listeners.
            // Example: the Asset Lookup row (caption assetLookupName) opens ASSET_LOOKUP_SEARCH,
            // not ASSET_LOOKUP_TABS.
            when (adapter.getItem(position).caption) {

                R.string.messages -> navigators.goToScreen(ScreenNames.MESSAGES)
                R.string.report -> navigators.goToScreen(ScreenNames.REPORTER)
                R.string.home -> navigators.goToScreen(ScreenNames.DASHBOARD)
                R.string.drawer_sos -> navigators.goToScreen(ScreenNames.PANIC, PanicActivity.bundleForCountdown())
                R.string.incidents -> navigators.goToScreen(ScreenNames.INCIDENTS)
                R.string.map -> navigators.goToScreen(ScreenNames.INCIDENTS_MAP)
                R.string.debug -> navigators.goToScreen(ScreenNames.DEBUG)
                R.string.logout -> navigators.logoutWithDialogue()
                // Uses the number captured by the most recent filteredList() call.
                R.string.callEmergencyNumber -> TelephonyUtils.dial(view.context, nonEmergencyNum)
                R.string.pttChannels -> navigators.goToScreen(ScreenNames.PTT)
                R.string.escortMe -> navigators.goToScreen(ScreenNames.ESCORT)
                R.string.assetLookupName -> navigators.goToScreen(ScreenNames.ASSET_LOOKUP_SEARCH)

            }
            // Runs after every tap, including a caption with no matching branch, so the
            // drawer-close hook always fires.
            auxClickListener.onItemClick(parent, view, position, identifier)
        }

    }

    /**
     * Plain holder; the StringRes and DrawableRes annotations let lint flag non-resource ints
     * passed as caption or icon.
     */
    private class Item(@param:StringRes @field: StringRes
                       val caption: Int,
                       @param:DrawableRes @field: DrawableRes
                       val drawableResource: Int,
                       val backgroundColour: Int = 0)
}
