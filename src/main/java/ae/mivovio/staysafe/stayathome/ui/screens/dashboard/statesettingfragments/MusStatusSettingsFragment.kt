/*
 * Shows a tab strip for choosing the user's duty state and hosts a child fragment with the
 * settings for the selected state. onCreateView builds the tabs, records each one by duty type and
 * registers for duty-mode changes. onResume selects the tab for the model's current state. User
 * choices reach the model through TabListener, and results come back through OnDutyStateChange.
 * setupTab is where the child fragment is replaced.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.dashboard.statesettingfragments

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.mobile_user_state.MusScreensModel
import ae.mivovio.staysafe.stayathome.model.mobile_user_state.MusScreensModel.DutyType
import ae.mivovio.staysafe.stayathome.model.mobile_user_state.MusScreensModel.Event
import ae.mivovio.staysafe.stayathome.model.mobile_user_state.MusScreensModel.StateChangeListener
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.applanga.android.Applanga
import com.google.android.material.tabs.TabLayout

import java.util.EnumMap

class MusStatusSettingsFragment : MusSubFragment() {

    private lateinit var model: MusScreensModel

    private val onDutyStateChange = OnDutyStateChange()

    /**
     * The tab whose child fragment setupTab last installed, or null before the first call; it lets
     * repeated setups of the same tab skip the fragment transaction.
     */
    private var currentTabId: TabIds? = null

    /**
     * Filled by addTab. Only ON_CALL, and OFFLINE when offline permission is granted, are added,
     * so a lookup for ON_DUTY gives null.
     */
    private val dutyTypeTabEnumMap = EnumMap<DutyType, TabLayout.Tab>(DutyType::class.java)

    override fun onResume() {
        super.onResume()
        selectTabFromModel()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val activity = activity ?: return null
        val root = inflater.inflate(R.layout.state_settings_layout, container, false)

        model = MusScreensModel.getInstance(activity)

        val tabLayout = root.findViewById<TabLayout>(R.id.stateSettingsSwitch)
        tabLayout.addTab(R.drawable.tab_oncall_img, R.string.onCall, TabIds.ON_CALL)

        if (PermissionProfileResolver().isOfflinePermission()) {
            tabLayout.addTab(R.drawable.tab_offline_img, R.string.offline, TabIds.OFFLINE)
        }

        model.register(Event.DUTY_MODE_CHANGE, onDutyStateChange)

        MusScreensModel.bootLog("${javaClass.simpleName} onCreateView")
        return root
    }

    /**
     * The tab is selected before a fresh TabListener is attached, and any earlier TabListener
     * ignores it because it matches the current state, so this selection never calls the model.
     * Clearing the listeners keeps repeated resumes from stacking them. setupTab then installs the
     * child directly.
     */
    private fun selectTabFromModel() {
        val view = view ?: return
        if (isVisible) {
            val tabLayout = view.findViewById<TabLayout>(R.id.stateSettingsSwitch)
            val tab = dutyTypeTabEnumMap[model.currentDutyState]
            tab?.select()
            tabLayout.clearOnTabSelectedListeners()
            tabLayout.addOnTabSelectedListener(TabListener())
            tab?.let { setupTab(it) }
        }
    }

    /**
     * Builds the tab from the custom layout, tags it with tabId and maps its duty type to it. If
     * the tab has no custom view, it is neither added nor mapped.
     */
    private fun TabLayout.addTab(icon: Int, text: Int, tabId: TabIds): TabLayout {
        val tab = newTab().setCustomView(R.layout.curtain_availability_tab_layout)
        val customView = tab.customView ?: return this
        (customView.findViewById<View>(R.id.curtainAvailabilityTabIcon) as ImageView).setImageResource(icon)
        Applanga.setText(customView.findViewById<View>(R.id.curtainAvailabilityTabText) as TextView, getString(text))
        tab.tag = tabId

        dutyTypeTabEnumMap[tabId.dutyType] = tab
        addTab(tab)

        return this
    }

    /**
     * Returns the tab's TabIds tag. A tag equal to currentTabId returns early, so the child is not
     * recreated. A missing tag throws, and the replace is committed only while an activity is
     * attached.
     */
    internal fun setupTab(tab: TabLayout.Tab): TabIds? {
        val tabId = tab.tag as TabIds?
        if (tabId != null && tabId == currentTabId) return tabId

        currentTabId = tabId
        tabId?.also {
            val fragment = when (it) {
                TabIds.ON_CALL -> OnCallSettingsFragment()
                TabIds.ON_DUTY -> OnDutySettingsFragment()
                TabIds.OFFLINE -> OfflineSettingsFragment()
            }
            if (activity != null) {
                childFragmentManager.beginTransaction().replace(R.id.stateSettingsContainer, fragment, it.name).commit()
            }
        } ?: throw RuntimeException("Huh?! Illegal tab?")

        return tabId
    }

    /**
     * A null or unmapped duty type gives null.
     */
    internal fun findTabById(currentDutyState: DutyType?): TabLayout.Tab? {
        return dutyTypeTabEnumMap[currentDutyState]
    }


    enum class TabIds constructor(val dutyType: DutyType) {
        ON_CALL(DutyType.ON_CALL), ON_DUTY(DutyType.ON_DUTY), OFFLINE(DutyType.OFFLINE);

        companion object {
            /**
             * For example, DutyType.OFFLINE gives OFFLINE, and null gives null.
             */
            fun valueOf(type: DutyType?): TabIds? {
                return values().firstOrNull { it.dutyType == type }
            }
        }
    }

    internal inner class TabListener : TabLayout.OnTabSelectedListener {
        /**
         * Selections that already match the model's state are ignored, which covers every
         * programmatic select in this class. An allowed change turns the busy indicator on; a
         * false result from the model clears it at once, and otherwise OnDutyStateChange clears
         * it. A refused change shows an error naming the target state.
         */
        override fun onTabSelected(tab: TabLayout.Tab) {
            val activity = activity ?: return

            if (tab.tag == TabIds.valueOf(model.currentDutyState))
                return

            val tabId = tab.tag as TabIds?
            tabId?.also {
                if (model.canNavigateToDutyTab(it.dutyType)) {
                    busy(true)

                    if (!model.setCurrentDutyState(it.dutyType, true)) {
                        busy(false)
                    }
                } else {
                    val caption = getString(MusCaptionsAndIcons(model).getDutyStateCaption(it.dutyType))
                    AlertDialog.Builder(activity)
                            .setTitle(R.string.error)
                            .setMessage(str(R.string.cannotChangeStatusWhileActiveInIncident, caption))
                            .setPositiveButton(android.R.string.ok) { dialogInterface, _ -> dialogInterface.dismiss() }
                            .show()

                    // Revert the selection to the tab of the current duty state
                    val autoTab = findTabById(model.currentDutyState)
                    autoTab?.select()
                }
            }
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {}

        override fun onTabReselected(tab: TabLayout.Tab) {}
    }


    internal inner class OnDutyStateChange : StateChangeListener {
        /**
         * The busy indicator is cleared at once. The tab update and the toast run on the main
         * thread, and only while the fragment is visible and resumed.
         */
        override fun onStateChange(event: Event, resultSuccessful: Boolean) {
            busy(false)
            JobManager.runMain(Runnable {
                if (!isVisible || !isResumed) return@Runnable
                val tab = findTabById(model.currentDutyState)
                tab?.select()
                tab?.let { setupTab(it) }
                Toast.makeText(activity, getString(if (resultSuccessful) R.string.sent_successfully else R.string.failed_to_send), Toast.LENGTH_SHORT).show()
            })
        }
    }
}
