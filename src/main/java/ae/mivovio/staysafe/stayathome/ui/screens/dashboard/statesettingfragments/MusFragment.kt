/*
 * A full-screen curtain that shows up to three tabs (duty, location, communication), each backed
 * by a child fragment hosted in a ViewPager page, and closes itself on a button press, an upward
 * drag of that button or a fling on a gesture area. onCreateView builds the tabs first, then the
 * adapter, which reads tabOrder, then the two-way tab/page sync listener, and registers a model
 * listener that redraws tab icons and captions on duty, GPS and network events. The start tab is
 * chosen in onCreateView but selected only in onResume. onDestroyView undoes the listeners, child
 * fragments and maps, and hides the host container.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.dashboard.statesettingfragments

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.mobile_user_state.MusScreensModel
import ae.mivovio.staysafe.stayathome.ui.utils.PixCalc
import ae.mivovio.staysafe.stayathome.utils.applanga.AppLangaCache
import ae.mivovio.staysafe.stayathome.utils.build_properties.Meta
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.applanga.android.Applanga
import com.google.android.material.tabs.TabLayout
import java.lang.ref.WeakReference
import java.util.EnumMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Full screen management of various private state of the mobile user state. This is a full
 * screen implementation of a modal dialog.
 *
 */
class MusFragment : Fragment() {

    /**
     * Stores the view pager holding the tab pages
     */
    private var viewPager: ViewPager? = null

    /**
     * The sinle page change listener instance
     */
    private val pageChangeListener: PageListener by lazy { PageListener() }

    /**
     * Access to the singleton model
     */
    private val model: MusScreensModel by lazy { MusScreensModel.getInstance(activity!!) }

    /**
     * Custom tab views keyed by tab id, filled by createTabView and read by stateChangeInternal to
     * redraw icons and captions; only tabs that were actually added have an entry.
     */
    private val tabViewMap = EnumMap<MusTabId, View>(MusTabId::class.java)

    /**
     * Tab objects keyed by id, used to turn the BEGIN_WITH_TAB argument into the tab to select.
     */
    private var tabMap = EnumMap<MusTabId, TabLayout.Tab>(MusTabId::class.java)

    /**
     * Tab ids in the order they were added to the TabLayout; the adapter maps a page position to a
     * fragment through it, so it must stay the same length and order as the TabLayout's tabs.
     */
    private val tabOrder = ArrayList<MusTabId>()

    /**
     * Start tab picked in onCreateView and consumed, then cleared, in onResume.
     */
    private var tabToNavigateTo: TabLayout.Tab? = null

    /**
     * Only set when onCreateView runs to its end, so onDestroyView checks isInitialized before
     * touching it.
     */
    private lateinit var onStateChangeListener: OnStateChangeListener

    /**
     * Set in onSaveInstanceState and reset in onCreateView and onResume; while set,
     * viewTreeActivated is false and model events do not touch the tab views.
     */
    private val isInstanceBeingShutdown = AtomicBoolean(false)

    /**
     * A reference to the container that hosts this fragment
     */
    private var containerRef: WeakReference<View?> = WeakReference(null)

    /**
     * Built on first use because it needs the model, which in turn needs the activity.
     */
    private val iconResolver: MusCaptionsAndIcons by lazy {
        MusCaptionsAndIcons(model)
    }

    /**
     * Looks up a localized string through AppLangaCache, passing the vararg arguments on for
     * formatting.
     */
    fun str(id: Int, vararg arguments: Any) =
        AppLangaCache.get(resources, id, *arguments)

    /**
     * Returns null without an activity; with a passive permission profile it returns the bare
     * layout and schedules its own removal, leaving tabs, adapter and model listeners unset.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val activity = activity ?: return null
        // A container given earlier through setContainerRef wins over the one the framework passes
        // in.
        containerRef = WeakReference(containerRef.get() ?: container)

        val root = inflater.inflate(R.layout.curtain_layout, container, false)
        if (PermissionProfileResolver().isPassive()) {
            closeMe()
            return root
        }

        // Close the curtain on fling
        root.findViewById<View>(R.id.curtainGestureReceiver).setOnTouchListener(
            BottomFlingDetector(
                PixCalc.dpToPixels(activity, 100)
            ) {
                // The threshold is 100 dp converted to pixels for this device.
                closeMe()
            })

        root.findViewById<ScrollView>(R.id.curtainContentScroller).overScrollMode =
            View.OVER_SCROLL_NEVER

        // Close the curtain on pressing the close button
        root.findViewById<View>(R.id.closeCurtainButton).apply {
            setOnClickListener {
                closeMe()
            }
            // Returns false on every path except the close, so a normal tap still reaches the
            // click listener.
            setOnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_MOVE) {
                    Log.d(LOG_TAG, "Drag " + event.y)
                    val screenSize = Point()
                    val wm = activity.windowManager
                    wm.defaultDisplay.getSize(screenSize)
                    // event.y is relative to the button, so a finger dragged above it by more than
                    // a tenth of the screen height closes; for a 2000 px tall screen that is y <
                    // -200.
                    if (event.y < -screenSize.y / 10) {
                        closeMe()
                        return@setOnTouchListener true
                    }
                }
                false
            }
        }

        viewPager = root.findViewById(R.id.viewPager)

        // Adds the tabs as specified by the configuration
        val tabLayout = root.findViewById<TabLayout>(R.id.tabLayout)
        // Tabs must exist before the adapter is set, because the adapter's page count is the tab
        // count.
        addTabs(tabLayout)

        // Add the page change listener with ViewPager add all result in a switch tab event for tabLayout
        pageChangeListener.apply {
            // Tab clicks drive the pager through this reference, and page swipes drive the tabs
            // through setTabLayout below, keeping both in step.
            viewPager = this@MusFragment.viewPager
        }
        tabLayout.addOnTabSelectedListener(pageChangeListener)

        viewPager?.apply {
            adapter = TabAdapter(tabLayout)
        }

        // Add the model change listener for all events we are interested in
        onStateChangeListener = OnStateChangeListener()
        viewPager?.addOnPageChangeListener(
            pageChangeListener.setTabLayout(tabLayout)
        )
        // The same four events are unregistered in onDestroyView; any event added here needs a
        // matching unregister there.
        model.register(MusScreensModel.Event.DUTY_MODE_CHANGE, onStateChangeListener)
        model.register(MusScreensModel.Event.GPS_STATE_CHANGE, onStateChangeListener)
        model.register(MusScreensModel.Event.NETWORK_IS_UP, onStateChangeListener)
        model.register(MusScreensModel.Event.NETWORK_IS_DOWN, onStateChangeListener)

        // Set the current tab based on the flag
        (arguments?.getString(BEGIN_WITH_TAB) ?: MusTabId.DUTY.name).apply {
            // valueOf throws for a name that is not a MusTabId; a valid id whose tab was not added
            // falls back to the first tab, e.g. DUTY when duty mode cannot be viewed selects
            // LOCATION.
            tabToNavigateTo = tabMap[MusTabId.valueOf(this)] ?: tabMap.values.firstOrNull()
        }

        isInstanceBeingShutdown.set(false)

        MusScreensModel.bootLog("${javaClass.simpleName} onCreateView")
        return root
    } // fun onCreateView()

    /**
     * Never reset, so an instance closes at most once even if several gestures fire.
     */
    private val closing = AtomicBoolean(false)

    private fun closeMe() {
        if (!closing.compareAndSet(false, true)) return
        // Removes this fragment and then pops the back stack of the same fragment manager.
        fragmentManager?.beginTransaction()?.remove(this)?.commit()
        fragmentManager?.popBackStack()
    }

    override fun onResume() {
        super.onResume()
        isInstanceBeingShutdown.set(false)
        // Selecting the tab fires onTabSelected, which moves the pager to the matching page.
        tabToNavigateTo?.select()
        tabToNavigateTo = null
        MusScreensModel.bootLog("${javaClass.simpleName} onResume")
    }

    /**
     * Called when the view hierarchy is being destroyed, this method resets the
     * instance fields, removes the listeners from the view pager and the model
     * and removes the child fragments. Any exception on the way is ignored.
     */
    override fun onDestroyView() {

        // Cleared first, so a state change arriving during teardown finds no tab views to update.
        tabViewMap.clear()

        viewPager?.removeOnPageChangeListener(pageChangeListener)

        // Any exception here is swallowed so that super.onDestroyView is still reached.
        try {
            if (::onStateChangeListener.isInitialized) {
                model.unregister(MusScreensModel.Event.DUTY_MODE_CHANGE, onStateChangeListener)
                model.unregister(MusScreensModel.Event.GPS_STATE_CHANGE, onStateChangeListener)
                model.unregister(MusScreensModel.Event.NETWORK_IS_UP, onStateChangeListener)
                model.unregister(MusScreensModel.Event.NETWORK_IS_DOWN, onStateChangeListener)
            }
            // Runs while the pager still exists, before its views are removed.
            destroyFragmentHierarchy()
            viewPager?.removeAllViews()
            viewPager = null
            tabMap.clear()
            tabToNavigateTo = null
            if (::onStateChangeListener.isInitialized) onStateChangeListener.shutdown()
            (view as? ViewGroup)?.removeAllViews()
            // Hides the host container, which may be the one given through setContainerRef.
            containerRef.get()?.visibility = View.GONE
        } catch (ignored: Exception) {
        }

        super.onDestroyView()
    }

    /**
     * Finds the child fragments by the class simple names that instantiateItem uses as tags and
     * removes them in one transaction; if that fails, the failure is only logged.
     */
    private fun destroyFragmentHierarchy() {
        try {
            val tx = childFragmentManager.beginTransaction()

            arrayOf(
                MusStatusSettingsFragment::class.java.simpleName,
                MusLocationSettingsFragment::class.java.simpleName,
                CommunicationSettingsFragment::class.java.simpleName
            ).mapNotNull {
                childFragmentManager.findFragmentByTag(it)
            }.forEach {
                tx.remove(it)
            }

            tx.commit()
        } catch (t: Exception) {
            Log.v(LOG_TAG, "Skipped destroying the hierarchy of fragments as the activity itself is being destroyed")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // From here on, model events no longer update the views until onResume or onCreateView
        // resets the flag.
        isInstanceBeingShutdown.set(true)
    }

    /**
     * Adds between one and three tabs: DUTY only when duty mode may be viewed, LOCATION always,
     * and COMMUNICATION unless the conceal_communication_tab meta flag is set.
     */
    private fun addTabs(tabLayout: TabLayout) {
        val activity = activity ?: return
        tabOrder.clear()
        if (MusScreensModel.canViewDutyMode()) {
            addTab(tabLayout, MusTabId.DUTY,
                iconResolver.dutyStateIcon,
                iconResolver.getDutyStateCaption(model.currentDutyState),
                R.string.state)
        }
        addTab(tabLayout,
            MusTabId.LOCATION,
            iconResolver.locationIcon,
            iconResolver.locationCaption, R.string.location)

        if (!Meta(activity).getFlag("conceal_communication_tab")) {
            addTab(
                tabLayout,
                MusTabId.COMMUNICATION,
                iconResolver.communicationIcon,
                iconResolver.communicationCaption,
                R.string.communication
            )
        }
    }

    /**
     * Passes stateResource as createTabView's label and labelResource as its status, so the
     * caption resource ends up in curtainTabBarContent, the view stateChangeInternal later
     * rewrites, and the fixed title in curtainTabBarWhat.
     */
    private fun addTab(
        tabLayout: TabLayout,
        tabId: MusTabId,
        iconResource: Int, labelResource: Int,
        stateResource: Int
    ) {
        val tab = tabLayout.newTab().setCustomView(
            createTabView(tabId, tabLayout, iconResource, stateResource, labelResource)
        )
        tabLayout.addTab(tab)
        // Records the tab in both tabMap and tabOrder, so the pager positions follow the order in
        // which addTabs calls this.
        tabMap.put(tabId, tab)
        tabOrder.add(tabId)
    }

    /**
     * Inflates the custom view of a tab and returns it to the caller
     *
     * @param tabId Tab identifier
     * @param tabLayout The tab layout whose context is used for inflating
     * @param drawable Drawable id resource used for rendering the ImageView's icon
     * @param label    String resource id shown in the curtainTabBarWhat text
     * @param status   String resource id shown in the curtainTabBarContent text
     */
    private fun createTabView(
        tabId: MusTabId,
        tabLayout: TabLayout,
        drawable: Int,
        label: Int,
        status: Int
    ): View {
        // Inflated without a parent; TabLayout attaches it when the tab is added.
        val tabView = View.inflate(tabLayout.context, R.layout.curtain_one_curtain_tab_layout, null)
        (tabView.findViewById(R.id.curtainTabBarIcon) as ImageView)
            .setImageDrawable(ContextCompat.getDrawable(tabLayout.context, drawable))
        (tabView.findViewById(R.id.curtainTabBarContent) as TextView)
            .apply {
                Applanga.setText(this, this@MusFragment.getStr(status))
            }
        (tabView.findViewById(R.id.curtainTabBarWhat) as TextView)
            .apply {
                Applanga.setText(this, this@MusFragment.getStr(label))
            }

        // Kept so stateChangeInternal can redraw this tab later.
        tabViewMap[tabId] = tabView
        return tabView
    }

    // Note: The tab order is STATE, GPS, Communication
    enum class MusTabId { DUTY, LOCATION, COMMUNICATION }

    /**
     * Returns this so it can be chained after construction; the view is held weakly so the
     * fragment does not keep it alive.
     */
    fun setContainerRef(containerRef: View): MusFragment {
        this.containerRef = WeakReference(containerRef)
        return this
    }

    /**
     * The page object the adapter returns; isViewFromObject matches a page by its frame view.
     */
    data class FragmentAndView(val fragment: MusSubFragment, val view: View)

    /**
     * ViewPager adapter
     */
    private inner class TabAdapter internal constructor(private val tabLayout: TabLayout) : PagerAdapter() {

        /**
         * Tracks the TabLayout, so pages exist only for tabs that were added.
         */
        override fun getCount() = tabLayout.tabCount

        override fun isViewFromObject(view: View, item: Any) =
            view == (item as MusFragment.FragmentAndView).view

        override fun instantiateItem(container: ViewGroup, position: Int): FragmentAndView {

            MusScreensModel.bootLog("${javaClass.simpleName} Instantiates item at position $position")

            // The when covers every MusTabId, so each position yields a fresh fragment.
            val fragment = when (tabOrder[position]) {
                MusTabId.DUTY -> MusStatusSettingsFragment()
                MusTabId.LOCATION -> MusLocationSettingsFragment()
                MusTabId.COMMUNICATION -> CommunicationSettingsFragment()
            }

            // Lets the child show an overlay in musOverlayView through this fragment's child
            // manager, optionally pushed on the back stack under its tag so dismissOverlayFragment
            // can pop it.
            fragment.interaction.setOverlayFragment = { dfragment, tag, addToBackStack ->
                childFragmentManager.beginTransaction()
                    .add(R.id.musOverlayView, dfragment, tag)
                    .apply {
                        if (addToBackStack) addToBackStack(tag)
                    }
                    .commit()
            }

            fragment.interaction.dismissOverlayFragment = {
                childFragmentManager.popBackStack()
            }

            // The spinner change is handed to JobManager.runMain as a SpinnerRunnable rather than
            // applied directly.
            fragment.indicator = (object : MusSubFragment.BusyIndicator {
                override fun spin(spin: Boolean) {
                    JobManager.runMain(SpinnerRunnable(spin))
                }
            })

            val view = FrameLayout(activity!!) // Will contain a child fragment
            // The id packs 'M', 'U', 'S' and the position into one int, a byte each
            val fragmentId = listOf('M', 'U', 'S', position.toChar())
                .fold(0) { t, u -> (t shl 8) or u.toInt() }
            // For position 1 the fold gives 0x4D555301, i.e. 1297437441; each position gets its
            // own frame id, so replace targets the right page.
            view.id = fragmentId
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            // The class simple name is used as the tag, which is what destroyFragmentHierarchy
            // searches for.
            childFragmentManager.beginTransaction()
                .replace(view.id, fragment, fragment.javaClass.simpleName)
                .commit()

            return FragmentAndView(fragment, view)
        }

        override fun destroyItem(container: ViewGroup, position: Int, itemObject: Any) {
            MusScreensModel.bootLog("${javaClass.simpleName} Deletes item at position $position")
            (itemObject as FragmentAndView).apply {
                // Dropping the indicator before removal means the removed fragment can no longer
                // toggle the shared spinner.
                fragment.indicator = null
                childFragmentManager.beginTransaction()
                    .remove(fragment)
                    .commit()
                container.removeView(view)
            }
        }

        private inner class SpinnerRunnable(private val spin: Boolean) : Runnable {
            override fun run() {
                // Looks up the curtain's root view when it runs; if the view is gone by then,
                // nothing happens.
                view?.findViewById<View>(R.id.musScreensBusyIndicator)?.visibility =
                    if (spin) View.VISIBLE else View.GONE
            }
        }

    } // class TabAdapter

    /**
     * Responds to page change events of the ViewPager
     */
    private inner class PageListener internal constructor()
        : ViewPager.OnPageChangeListener, TabLayout.OnTabSelectedListener {

        /**
         * Set through setTabLayout once the tabs exist; page selections are ignored until then.
         */
        private var tabLayout: TabLayout? = null

        /**
         * Assigned in onCreateView before this listener is added to the TabLayout.
         */
        var viewPager: ViewPager? = null

        fun setTabLayout(tabLayout: TabLayout): PageListener {
            this.tabLayout = tabLayout
            return this
        }

        override fun onTabSelected(tab: TabLayout.Tab) {
            // A tab's position equals its page index, since the adapter is built from the same
            // tabs.
            viewPager?.currentItem = tab.position
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {}

        override fun onTabReselected(tab: TabLayout.Tab) {}

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            // Nothing here
        }

        /**
         * The trailing run with an empty block makes the expression Unit, as the interface
         * requires.
         */
        override fun onPageSelected(position: Int) =
            tabLayout?.getTabAt(position)?.run { select() }.run {  }

        override fun onPageScrollStateChanged(state: Int) {
            // Nothing here
        }

    }

    /**
     * Ignores which event came in and whether it succeeded; every event redraws all tabs.
     */
    inner class OnStateChangeListener : MusScreensModel.StateChangeListener {

        /**
         * Set by shutdown in onDestroyView.
         */
        private var destroyed = false

        fun shutdown() {
            destroyed = true
        }

        override fun onStateChange(event: MusScreensModel.Event, resultSuccessful: Boolean) {
            launchUI {
                // Checked inside the UI coroutine, so a callback queued before shutdown is dropped
                // when it finally runs.
                if (destroyed) return@launchUI
                stateChangeInternal()
            }
        } // onStateChange

        /**
         * Reads the current icons and captions from iconResolver; tabs that were never added are
         * null and skipped.
         */
        fun stateChangeInternal () {

            // Skips the redraw while there is no live activity or view, or after the state has
            // been saved.
            if (!viewTreeActivated()) return

            val stateTab = tabViewMap[MusTabId.DUTY]
            val gpsTab = tabViewMap[MusTabId.LOCATION]
            val communicationTab = tabViewMap[MusTabId.COMMUNICATION]

            stateTab?.also {
                (it.findViewById(R.id.curtainTabBarIcon) as ImageView)
                    .setImageResource(iconResolver.dutyStateIcon)
                (it.findViewById(R.id.curtainTabBarContent) as TextView).apply {
                    Applanga.setText(this, this@MusFragment.getStr(iconResolver.getDutyStateCaption(model.currentDutyState)))
                }
            }
            gpsTab?.also {
                (it.findViewById(R.id.curtainTabBarIcon) as ImageView)
                    .setImageResource(iconResolver.locationIcon)
                (it.findViewById(R.id.curtainTabBarContent) as TextView).apply {
                    Applanga.setText(this, this@MusFragment.getStr(iconResolver.locationCaption))
                }
            }
            communicationTab?.also {
                (it.findViewById(R.id.curtainTabBarIcon) as ImageView)
                    .setImageResource(iconResolver.communicationIcon)
                (it.findViewById(R.id.curtainTabBarContent) as TextView).apply {
                    Applanga.setText(this, this@MusFragment.getStr(iconResolver.communicationCaption))
                }
            }

        } // stateChangeInternal

    } // class OnStateChangeListener

    /**
     * True only with a non-finishing activity, a created view and no pending save of instance
     * state.
     */
    private fun viewTreeActivated() =
        (activity != null && activity?.isFinishing != true)
            && view != null
            && !isInstanceBeingShutdown.get()

    /**
     * BEGIN_WITH_TAB expects a MusTabId name such as "LOCATION".
     */
    companion object {

        /**
         * Pass an argument in, the name of the enum state of MusTabId indicating
         * the tab to navigate to.
         */
        const val BEGIN_WITH_TAB = "MusFragmentTab"

        /**
         * The log TAG
         */
        private const val LOG_TAG = "MusFragment"

        /**
         * The fragment name
         */
        const val NAME = "MusFragment"

    }

    /**
     * Detects a bottom fling gesture in the event sequence
     * @param threshold the distance in pixels which if surpassed, the gesture is considered a closing one
     * @param onGesture the callable to be invoked in case the gesture succeeded
     */
    class BottomFlingDetector(val threshold: Int, val onGesture: () -> Unit) : View.OnTouchListener {

        /**
         * Sums the negated y of every MOVE event since the last DOWN; it is reset only on DOWN.
         */
        var delta: Float = 0F

        override fun onTouch(v: View?, motionEvent: MotionEvent?): Boolean {
            motionEvent?.also {
                when (it.action) {
                    MotionEvent.ACTION_DOWN -> delta = 0F
                    // y is the pointer position inside the view on that event, not a step, so
                    // positions above the view's top add up; with a threshold of 300, moves at y =
                    // -100, -150 and -200 give 450.
                    MotionEvent.ACTION_MOVE -> delta -= it.y
                    // Fires only on UP, comparing the running sum with the threshold.
                    MotionEvent.ACTION_UP -> {
                        // Fling to down will go negative
                        if (delta > threshold) {
                            onGesture()
                        }
                    }
                }
            }
            // Consuming every event keeps the gesture area from passing touches to views beneath
            // it.
            return true // no pass-through
        }

    } // class BottomFlingDetector

} // class MusFragment
