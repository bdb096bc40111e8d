/*
 * Routes the host activity between screens by turning a ScreenNames value into a fragment that is
 * added to the main container and back stack. The fragment's tag and its back-stack entry name are
 * both the enum name, so later lookups by tag or entry name find it again. goToScreen is the entry
 * point: it moves to the main thread, hands panic and support chat off outside fragments, checks
 * permissions, brings a singular screen back into view, and then commits an add transaction.
 * Back-stack changes go through onBackStackChange, which refreshes the toolbar and hides protected
 * screens behind a lock-pattern verification activity whose result comes back through
 * handleActivityResult. The MUS panel uses its own container and tag, and saved state keeps only
 * the top screen's name, which is used to restore the toolbar.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.navigators

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.debugstuff.DebugListFragment
import ae.mivovio.staysafe.stayathome.lifecycle.LifeCycleShell
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.fetchers.UserDetailsFetcher
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.intercom.IntercomManager
import ae.mivovio.staysafe.stayathome.model.lockpattern.LockPatternModel
import ae.mivovio.staysafe.stayathome.model.panic.PanicShell
import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import ae.mivovio.staysafe.stayathome.model.systemstate.IncommunicadoManager
import ae.mivovio.staysafe.stayathome.subsystems.escortsubsystem.EscortFragment
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.MessageFrameFragment
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens.PttFrameworkFragment
import ae.mivovio.staysafe.stayathome.subsystems.searchableassets.AssetLookupSearchFragment
import ae.mivovio.staysafe.stayathome.ui.screens.AboutActivity
import ae.mivovio.staysafe.stayathome.ui.screens.ChangePasswordFragment
import ae.mivovio.staysafe.stayathome.ui.screens.ContactsFragment
import ae.mivovio.staysafe.stayathome.ui.screens.CustomArgsFragment
import ae.mivovio.staysafe.stayathome.ui.screens.DynamicStatusFragment
import ae.mivovio.staysafe.stayathome.ui.screens.FragmentCallback
import ae.mivovio.staysafe.stayathome.ui.screens.JournalFragment
import ae.mivovio.staysafe.stayathome.ui.screens.JournalMapFragment
import ae.mivovio.staysafe.stayathome.ui.screens.LockPatternActivity
import ae.mivovio.staysafe.stayathome.ui.screens.LockPatternSettingsFragment
import ae.mivovio.staysafe.stayathome.ui.screens.ProfileFragment
import ae.mivovio.staysafe.stayathome.ui.screens.ReporterFragment
import ae.mivovio.staysafe.stayathome.ui.screens.ResponderFragment
import ae.mivovio.staysafe.stayathome.ui.screens.RingTonesFragment
import ae.mivovio.staysafe.stayathome.ui.screens.SettingsFragment
import ae.mivovio.staysafe.stayathome.ui.screens.SosInstructionsFragment
import ae.mivovio.staysafe.stayathome.ui.screens.SplashActivity
import ae.mivovio.staysafe.stayathome.ui.screens.UtilSettingsFragment
import ae.mivovio.staysafe.stayathome.ui.screens.dashboard.DashboardV2Fragment
import ae.mivovio.staysafe.stayathome.ui.screens.dashboard.statesettingfragments.MusFragment
import ae.mivovio.staysafe.stayathome.utils.applanga.AppLangaCache
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.fragments.backStackEntries
import ae.mivovio.staysafe.stayathome.utils.fragments.popBackstackElementsThat
import ae.mivovio.staysafe.stayathome.utils.image_cache.ImageCache
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.uri.UriUtils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import java.lang.ref.WeakReference
import java.util.EnumSet

import kotlinx.coroutines.delay

/**
 * Methods that touch views look up mainContentContainer, toolbar, musContainer and overlayLayout
 * in the hosting activity, so its layout must provide those ids.
 */
class Navigators(
    private var hostingActivity: AppCompatActivity,
    // Top-level fragment callback handler.
    // All nested fragments will get this callback passed down when they are created.
    fragmentCallback: FragmentCallback
) {
    /**
     * Handed to fragments as a weak reference. The handler itself is also kept here, so it stays
     * reachable for as long as this navigator lives. Every fragment added here gets this same
     * reference.
     */
    private val rootFragmentCallback: FragmentCallback = fragmentCallback
    /**
     * restoreFragmentsCallbacks does not use this field; it builds a separate weak reference to
     * the callback it is given.
     */
    private val rootFragmentCallbackHandler = WeakReference(rootFragmentCallback)

    /**
     * Taken once at construction, so every transaction and back-stack query here goes through the
     * manager of the activity passed in.
     */
    internal val fragmentManager: FragmentManager = hostingActivity.supportFragmentManager

    /**
     * Created on the first toolbar update and then reused for both the organisation logo and the
     * group icon.
     */
    private var logoCache: ImageCache? = null

    /**
     * One runnable instance is reused for every registration, and each registration replaces its
     * logoRef, so only the most recent logo view is updated.
     */
    private val onOrgConfigChange = OnOrgConfigChange()

    /**
     * The callback to trigger when a fragment performs an action.
     */
    constructor(
        hostingActivity: AppCompatActivity,
        fragmentCallback: (fragment: Fragment, callbackType: String, args: Bundle?) -> Unit
    ) : this(
        hostingActivity, object : FragmentCallback {
            // Adapts the lambda to FragmentCallback so this constructor can delegate to the
            // primary one.
            override fun onFragmentEvent(fragment: Fragment, type: String, arguments: Bundle?) {
                fragmentCallback(fragment, type, arguments)
            }
        }
    )

    /**
     * If that screen is already showing, do nothing.
     */
    @JvmOverloads
    fun goToScreen(name: ScreenNames?, params: Bundle? = null) {
        // A null name does nothing, not even logging.
        name?.let {
            Log.v(LOG_TAG, "Go to screen $it")

            // Off the main thread, the whole call is reposted with the same arguments and this
            // call returns at once, so navigation from background callers happens later.
            if (!JobManager.isMain()) {
                JobManager.runMain { goToScreen(name, params) }
                return
            }
            // Panic mode and support chat are not fragments, and they are handed off before the
            // permission check, so allowedToNavigate never sees them.
            if (name == ScreenNames.PANIC) {
                PanicShell.getInstance(hostingActivity).showPanicMode(hostingActivity, params)
                return
            }
            if (name == ScreenNames.TECH_SUPPORT) {
                IntercomManager.openChat()
                return
            }
            var fragment: CustomArgsFragment? = null

            // Of the refused screens, only REPORTER shows a dialog; a refused MESSAGES or
            // RESPONDER returns silently.
            if (!allowedToNavigate(name)) {
                alertForDisallowedAction(name)
                return
            }

            // A singular screen (only PTT) is brought back by popping the back stack down to its
            // entry instead of stacking a second copy.
            val shouldPopUpToThisScreen = singularFragments.contains(name)
            if (shouldPopUpToThisScreen) {
                val fm = hostingActivity.supportFragmentManager
                val singularFragment = fm.findFragmentByTag(name.name)
                // If the existing fragment asks to be regenerated, the pop also removes its own
                // entry and a new instance is built below. Otherwise the old instance stays and,
                // if it is in the hierarchy, receives the new params.
                val shouldPopUpToThisScreenInclusive =
                    (singularFragment as? CustomArgsFragment)?.shouldRegenerate == true
                if (!shouldPopUpToThisScreenInclusive && params != null && (singularFragment as? CustomArgsFragment)?.isInHierarchy() == true) {
                    (singularFragment as CustomArgsFragment?)?.reApplyArguments(params)
                }
                // POP_BACK_STACK_INCLUSIVE also removes the named entry; 0 keeps it.
                fm.popBackStackImmediate(name.name, if (shouldPopUpToThisScreenInclusive) FragmentManager.POP_BACK_STACK_INCLUSIVE else 0)
                // After a non-inclusive pop, the existing instance is reused when its screen is
                // now on top. Example: with the stack DASHBOARD, PTT, SETTINGS, goToScreen(PTT)
                // pops SETTINGS, finds PTT on top and returns.
                if (!shouldPopUpToThisScreenInclusive && currentFragmentOnTop() == name) {
                    Log.v(LOG_TAG, "${name.name} is already on back stack. It won't be added")
                    return
                }
            }
            // Screens without a case here leave fragment null, so the toolbar is still updated but
            // no transaction is made. CMS and SOS_INSTRUCTION_SCREEN share a fragment class but
            // get different tags.
            when (name) {
                ScreenNames.DASHBOARD -> fragment = DashboardV2Fragment()
                ScreenNames.PROFILE -> fragment = ProfileFragment()
                ScreenNames.INCIDENTS -> fragment = JournalFragment()
                ScreenNames.INCIDENTS_MAP -> fragment = JournalMapFragment()
                ScreenNames.REPORTER -> fragment = ReporterFragment()
                ScreenNames.RESPONDER -> fragment = ResponderFragment()
                ScreenNames.UPDATE -> fragment = DynamicStatusFragment()
                ScreenNames.MESSAGES -> fragment = MessageFrameFragment()
                ScreenNames.PTT -> fragment = PttFrameworkFragment()
                ScreenNames.CHANGE_PASSWORD -> fragment = ChangePasswordFragment()
                ScreenNames.CONTACTS -> fragment = ContactsFragment()
                ScreenNames.SETTINGS -> fragment = SettingsFragment()
                ScreenNames.RING_TONES -> fragment = RingTonesFragment()
                ScreenNames.LOCK_PATTERNS_SETTINGS -> fragment = LockPatternSettingsFragment()
                ScreenNames.SOS_INSTRUCTION_SCREEN -> fragment = SosInstructionsFragment()
                ScreenNames.UTIL_SETTINGS -> fragment = UtilSettingsFragment()
                ScreenNames.ESCORT -> fragment = EscortFragment()
                ScreenNames.ASSET_LOOKUP_SEARCH -> fragment = AssetLookupSearchFragment()
                ScreenNames.CMS -> fragment = SosInstructionsFragment()
                ScreenNames.DEBUG -> fragment = DebugListFragment()
                else -> {
                }
            }

            if (params != null && fragment != null) {
                fragment.arguments = params
            }

            //If a Fragment has already been added, don't add it on top of it again
            if (fragmentManager.findFragmentByTag(name.name) != null) {
                // popBackStack only enqueues the pop; it removes the old entry for this tag
                // together with everything above it.
                fragmentManager.popBackStack(name.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }

            //Override the usual custom logo/title with something cleaner
            handleTopBarLogo(name)

            if (fragment != null) {
                try {
                    Log.v(LOG_TAG, "Navigating to " + fragment.javaClass.name + "")
                    val transaction = fragmentManager.beginTransaction()
                    // The fragment gets its tag name and the shared weak callback before it is
                    // added, so its events reach rootFragmentCallback.
                    fragment.setCustomArgs(name.name, rootFragmentCallbackHandler)
                    transaction.add(R.id.mainContentContainer, fragment, name.name)
                    // The back-stack entry name matches the tag and the enum name, which
                    // currentFragmentOnTop, currentFragment and restoreFragmentsCallbacks all
                    // depend on.
                    transaction.addToBackStack(name.name)
                    transaction.commit()
                } catch (e: Exception) {
                    Log.w(LOG_TAG, "NOT navigating to " + fragment.javaClass.name + ", because $e")
                }
            }
        }
    }

    /**
     * Maps the name of the last back-stack entry to a ScreenNames. An empty stack, a null or empty
     * name, or a name that ScreenNames.has rejects all fall back to DASHBOARD.
     */
    private fun currentFragmentOnTop(): ScreenNames {
        val backStackCount = fragmentManager.backStackEntryCount
        if (backStackCount - 1 >= 0) {
            val topMostFragmentName =
                fragmentManager.getBackStackEntryAt(backStackCount - 1).name
            if (topMostFragmentName != null
                && !topMostFragmentName.isEmpty()
                && ScreenNames.has(topMostFragmentName)
            )
                return ScreenNames.valueOf(topMostFragmentName)
        }
        return ScreenNames.DASHBOARD
    }

    fun onBackStackChange() {
        // The work is posted to the main thread and runs later rather than inside the back-stack
        // listener call.
        JobManager.postMain {
            val currentFragment = currentFragmentOnTop()

            handleTopBarLogo(currentFragment)

            val mainView: View = hostingActivity.findViewById(R.id.mainContentContainer)
            val isProtectedScreen = SET_OF_PROTECTED_SCREENS.contains(currentFragment)

            // When a protected screen comes on top while locked, the content is hidden before
            // verification starts so it is not seen; handleActivityResult makes it visible again.
            if (LockPatternModel.instance.isLocked(hostingActivity) && isProtectedScreen) {
                mainView.visibility = View.INVISIBLE
                hostingActivity.startActivityForResult(
                    LockPatternActivity.intentForVerification(hostingActivity),
                    VERIFY_REQUEST_CODE
                )
            } else {
                mainView.visibility = View.VISIBLE
            }

            // Protected screen shown while unlocked: disarm the timed lock.
            if (isProtectedScreen && !LockPatternModel.instance.isLocked(hostingActivity)) {
                LockPatternModel.instance.disarmTimedLock()
            }
        }
    }

    /**
     * Always deferred through postMain, even when called on the main thread, so goToScreen returns
     * before the toolbar changes.
     */
    private fun handleTopBarLogo(name: ScreenNames) = JobManager.postMain {
        handleTopBarLogoSync(name)
    }

    /**
     * A screen with a positive nameId gets a plain text title and both logo views hidden. Any
     * other screen gets the organisation logo and an optional group icon.
     */
    private fun handleTopBarLogoSync(name: ScreenNames) {
        if (logoCache == null) {
            logoCache = ImageCache(hostingActivity, 0x80000)
        }
        var image: Bitmap?
        val toolbar = hostingActivity.findViewById<Toolbar>(R.id.toolbar)
        val logoImage = toolbar.findViewById<ImageView>(R.id.logoImage)
        val groupLogoImage = toolbar.findViewById<ImageView>(R.id.groupLogoImage)
        val titleResId = name.nameId
        val titleRes: String
        if (titleResId > 0) {
            Log.d("LogoCache", "Named screen, setting its name")
            titleRes = hostingActivity.getStr(name.nameId)
            toolbar.title = titleRes
            toolbar.logo = null
            logoImage.visibility = View.GONE
            groupLogoImage.visibility = View.GONE
        } else {

            // Dynamic logo from server case.
            val configStore = ConfigurationStore.getInstance()
            val orgConfig = configStore.orgConfigs
            var logoUri: String? = orgConfig.get(125)
            // The encoded URI is used both as the cache key and as the source the cache loads
            // from.
            logoUri = UriUtils.encodeUnicodeUri(logoUri)
            val imageUrl = ("")

            var iconUrl: String? = ""
            if (logoUri != null) {
                // This check only logs; the add below runs either way and delivers its bitmap
                // through the callback.
                if (logoCache == null || !logoCache!!.has(logoUri, true)) {
                    Log.d("LogoCache", "No logo yet, putting APP NAME")
                }
                logoCache?.add(logoUri) { _, cachedBitmap ->
                    onLogoBitmapReady(
                        cachedBitmap,
                        logoImage, toolbar, imageUrl
                    )
                }
            } else if (orgConfig.isValid) {
                // A valid configuration with no logo URI falls back to the bundled logo.
                logoImage.visibility = View.VISIBLE
                logoImage.setImageResource(R.drawable.wl_logo)
            } else {
                // We have no information yet about this organization (need to fetch config).
                // Register for status change and set the image async.
                configStore.registrar.register(
                    "OrgConfigUpdatedEvent",
                    onOrgConfigChange.apply {
                        logoRef = WeakReference(logoImage)
                    })
            }
            toolbar.title = imageUrl


            // Only the first department's icon is used. Any exception while reading it, such as an
            // empty department list, leaves iconUrl empty and hides the group logo.
            if (PermissionProfileResolver.showGroupIcon()) {
                try {
                    iconUrl = configStore.userDetails.departments[0].iconUrl
                } catch (e: Exception) {
                }
            }


            if (iconUrl != null && iconUrl.isNotEmpty()) {
                // Whatever add returns is rendered at once, and the callback renders again with
                // the bitmap it delivers. A null result keeps the view hidden until then.
                image = logoCache?.add(iconUrl) { _, cachedBitmap ->
                    renderGroupLogo(cachedBitmap, groupLogoImage)
                }
                renderGroupLogo(image, groupLogoImage)
            } else {
                groupLogoImage.visibility = View.GONE
            }
        }
    }

    /**
     * A null bitmap hides the logo view and shows the given title instead.
     */
    private fun onLogoBitmapReady(
        cachedBitmap: Bitmap?, logo: ImageView,
        toolbar: Toolbar, title: String
    ) {
        if (cachedBitmap != null) {
            logo.setImageBitmap(cachedBitmap)
            toolbar.title = ""
            logo.visibility = View.VISIBLE
            logo.setImageBitmap(cachedBitmap)
            val configuration: Configuration = logo.context.resources.configuration
            // FIT_END aligns the image to the right, which is the start side in right-to-left
            // layouts.
            if (configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                logo.scaleType = ImageView.ScaleType.FIT_END
            }
            Log.d(LOG_TAG, "Rendering logo")
        } else {
            logo.visibility = View.GONE
            toolbar.title = title
            Log.d(LOG_TAG, "No logo, using title $title instead")
        }
    }

    private fun renderGroupLogo(image: Bitmap?, groupLogo: ImageView) {
        if (image != null) {
            groupLogo.setImageBitmap(image)
        }
        // Visibility depends only on whether a bitmap was given, so a null image hides any bitmap
        // left over from before.
        groupLogo.visibility = if (image != null) View.VISIBLE else View.GONE
    }

    private fun alertForDisallowedAction(name: ScreenNames?) {
        if (ScreenNames.REPORTER == name) {
            AlertDialog.Builder(hostingActivity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(str(R.string.error))
                .setMessage(str(R.string.action_not_allowed))
                .create()
                .show()
        }
    }

    /**
     * A fresh resolver is built from the current user details on each call, so permission changes
     * apply to the next navigation. Null is refused, three screens are gated, and every other
     * screen is allowed.
     */
    private fun allowedToNavigate(name: ScreenNames?): Boolean {
        val profileResolver = PermissionProfileResolver(
            ConfigurationStore.getInstance().userDetails
        )
        return when (name) {
            null -> false
            ScreenNames.REPORTER -> profileResolver.isReporterPermission()
            ScreenNames.MESSAGES -> profileResolver.isViewMessagesPermission()
            ScreenNames.RESPONDER -> profileResolver.isResponderRoleEnabled()
            else -> true
        }
    }

    /**
     * Logout dialog
     */
    fun logoutWithDialogue() {
        AlertDialog.Builder(hostingActivity)
            .setTitle(str(R.string.logout))
            .setMessage(str(R.string.areYouSureLogout))

            .setPositiveButton(android.R.string.yes) { dialog, _ ->
                dialog.dismiss()
                // The progress overlay is shown before shutdownSystem runs, so the screen shows
                // progress while logout proceeds.
                val overlayLayout = hostingActivity.findViewById<ViewGroup>(R.id.overlayLayout)
                overlayLayout.visibility = View.VISIBLE
                val simpleProgressBarLayout = View.inflate(
                    hostingActivity,
                    R.layout.simple_progress_bar_layout,
                    null
                )
                overlayLayout.addView(simpleProgressBarLayout)
                LifeCycleShell.getInstance().shutdownSystem(
                    hostingActivity, false, "Log out by user"
                )
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * Opens the About screen
     */
    fun launchAboutActivity() = AboutActivity.launch(hostingActivity)

    /**
     * Register fragmentCallback to all fragments on the back stack.
     */
    fun restoreFragmentsCallbacks(fragmentCallback: FragmentCallback) {
        // Each back-stack entry's fragment is found by the entry name and rebound with that name
        // and one new weak reference. The caller must keep fragmentCallback strongly reachable, or
        // the fragments lose it. Fragments that are not CustomArgsFragment are skipped, and only
        // the top-level manager is walked.
        val callbackRef = WeakReference(fragmentCallback)
        val backStackCount = fragmentManager.backStackEntryCount
        for (i in 0 until backStackCount) {
            val topMostFragmentName = fragmentManager.getBackStackEntryAt(i).name
            if (topMostFragmentName != null) {
                val fragment =
                    fragmentManager.findFragmentByTag(topMostFragmentName) as? CustomArgsFragment
                fragment?.setCustomArgs(topMostFragmentName, callbackRef)
            }
        }
    }

    /**
     * Try to walk back using functionality from current fragment if applicable.
     */
    fun back(): Boolean {
        // The current fragment gets the first chance to handle back. With one entry or fewer this
        // returns false, leaving the caller to decide what back does.
        var walked = backBrowser()
        if (!walked) {
            if (fragmentManager.backStackEntryCount > 1) {
                val fragment = fragmentManager.fragments.last { it.isVisible }
                // If the visible fragment has its own child back stack, that stack is popped
                // instead of the activity's.
                val manager =
                    if (fragment.childFragmentManager.backStackEntryCount > 0) fragment.childFragmentManager else fragmentManager
                manager.popBackStack()
                walked = true
            }
        }
        return walked
    }

    private val currentFragment: Fragment?
        /**
         * Fragment at the top of the back stack, if any.
         */
        get() {
            val backStack = fragmentManager.backStackEntries()
            // The top entry's name is used as the fragment tag; an empty back stack gives null.
            val currentFragmentName = backStack.lastOrNull()?.name ?: return null
            return fragmentManager.findFragmentByTag(currentFragmentName)
        }

    /**
     * Try to allow the current fragment to walk back if it can.
     *
     * @return True if fragment has walked back, false otherwise.
     */
    private fun backBrowser(): Boolean {
        val curFrag = currentFragment
        // With no fragment, or one that is not a CustomArgsFragment, this returns false so back()
        // pops instead.
        return (curFrag as? CustomArgsFragment)?.back() ?: false
    }

    fun instructionsScreenIsRequired(): Boolean {
        // The stored flag defaults to true when it has never been written, so only the profile
        // check decides until then.
        return PermissionProfileResolver().isSosNoResponder() && Prefs.read(
            hostingActivity,
            "should_show_instructions_screen",
            true
        )
    }

    fun closeMusFragment() {
        val fragment = fragmentManager.findFragmentByTag(MUS_FRAGMENT_TAG) as MusFragment?
        if (fragment != null) {
            // The fragment is removed directly, its back-stack entry is popped by name, and then
            // the user details are refreshed in the background.
            fragmentManager.beginTransaction().remove(fragment).commit()
            fragmentManager.popBackStack(MUS_FRAGMENT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            UserDetailsFetcher().deferredRefreshUserDetails(hostingActivity)
        }
    }

    fun toggleMusFragment(tabId: MusFragment.MusTabId) {
        // When routine communication is not allowed, this only closes any open panel.
        if (!IncommunicadoManager.canCommunicateOnRoutine(hostingActivity)) {
            closeMusFragment()
            return
        }

        // The labelled lambda runs at once. It reuses the tagged MusFragment or creates one with
        // an empty Bundle, so the tab name can be put into its arguments below.
        val musFragment = f@{
            var musFragment =
                fragmentManager.findFragmentByTag(MUS_FRAGMENT_TAG) as? MusFragment
            if (musFragment == null) {
                musFragment = MusFragment()

                val bundle = Bundle()
                musFragment?.arguments = bundle
            }
            musFragment
        }() ?: return

        // The tab is applied only when the panel is added; toggling with a different tab while the
        // panel is open closes it.
        if (!musFragment.isAdded) {
            val args = musFragment.arguments
            args?.putString(MUS_FRAGMENT_TAB, tabId.name)

            val fragmentView: View = hostingActivity.findViewById(R.id.musContainer)
            musFragment.setContainerRef(fragmentView)
            fragmentView.visibility = View.VISIBLE

            fragmentManager
                .beginTransaction()
                .add(R.id.musContainer, musFragment, MUS_FRAGMENT_TAG)
                .addToBackStack(MUS_FRAGMENT_TAG)
                .commit()
        } else {
            closeMusFragment()
        }
    }

    /**
     * Only the top screen's name is saved, and onRestoreInstanceState uses it only for the
     * toolbar.
     */
    fun onSaveInstanceState(savedInstanceState: Bundle) {
        savedInstanceState.putString(
            CURRENT_FRAGMENT_BUNDLE_KEY,
            currentFragmentOnTop().name
        )
    }

    fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Invalid or missing names fall back to DASHBOARD, the same rule as currentFragmentOnTop.
        handleTopBarLogo(
            savedInstanceState.getString(CURRENT_FRAGMENT_BUNDLE_KEY)
                ?.takeUnless { it.isEmpty() || !ScreenNames.has(it) }
                ?.let { ScreenNames.valueOf(it) } ?: ScreenNames.DASHBOARD
        )
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int): Boolean {
        // This is true for any result of the verification request, success or not, so the caller
        // knows the result was handled here.
        val verificationRequired = requestCode == VERIFY_REQUEST_CODE
        if (requestCode == VERIFY_REQUEST_CODE
            && (resultCode == Activity.RESULT_CANCELED
                    || resultCode == LockPatternActivity.RESULT_FORGOT_PASSWORD)
        ) {
            // On cancel or a forgotten pattern, every back-stack entry named after a protected
            // screen is popped. The pop runs in a UI coroutine after a 100 ms delay rather than
            // inside this callback, and errors are ignored.
            val screenNames = SET_OF_PROTECTED_SCREENS.map { it.name }
            launchUI {
                delay(100)
                try {
                    fragmentManager.popBackstackElementsThat { it.name in screenNames }
                } catch (e: Exception) {
                }
            }
        }

        if (requestCode == VERIFY_REQUEST_CODE) {
            // The content is shown again for every verification outcome, undoing the hiding in
            // onBackStackChange.
            val mainView: View = hostingActivity.findViewById(R.id.mainContentContainer)
            mainView.visibility = View.VISIBLE
        }

        if (requestCode == VERIFY_REQUEST_CODE
            && resultCode == LockPatternActivity.RESULT_FORGOT_PASSWORD
        ) {
            // A forgotten pattern leads to the lock-pattern settings screen, which is not in the
            // protected set, so it is not hidden again.
            goToScreen(ScreenNames.LOCK_PATTERNS_SETTINGS)
        }


        return verificationRequired
    }

    private fun str(resId: Int, vararg args: Any?): String {
        // Every dialog string here goes through AppLangaCache with the hosting activity.
        return AppLangaCache.get(hostingActivity, resId, *args)
    }


    fun handleRestore(savedInstanceState: Bundle?): Boolean {
        // Only reports whether a saved state exists.
        return savedInstanceState != null
    }

    companion object {
        private const val MUS_FRAGMENT_TAG = "MusFragment"
        private const val MUS_FRAGMENT_TAB = "MusFragmentTab"
        private const val CURRENT_FRAGMENT_BUNDLE_KEY = "CurrentFragmentBundleKey"
        /**
         * Used only to match the verification activity's result in handleActivityResult.
         */
        private const val VERIFY_REQUEST_CODE = 0x10C
        private const val LOG_TAG = "Navigators"

        /**
         * Screens in this set are brought back rather than added again; see goToScreen.
         */
        private val singularFragments = EnumSet.of(
            ScreenNames.PTT
        )

        /**
         * Entries named after these screens are hidden behind verification while locked, and are
         * popped when verification is cancelled or the pattern is forgotten.
         */
        private val SET_OF_PROTECTED_SCREENS: EnumSet<ScreenNames> =
            EnumSet.of(
                ScreenNames.RESPONDER,
                ScreenNames.INCIDENTS,
                ScreenNames.INCIDENTS_MAP,
                ScreenNames.MESSAGES,
                ScreenNames.MESSAGES_READER
            )


        fun switchToLoginScreen(context: Context, vararg extraFlags: String) {
            // Starts the splash activity; each extra name is put as a boolean extra set to true.
            val intent = Intent(context, SplashActivity::class.java)
                .setFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
            for (extra in extraFlags) {
                intent.putExtra(extra, true)
            }
            // A kick-out comes from the background service, which has no task of its own to start in.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

    }

    /**
     * The UI work is moved into a launchUI coroutine, which does nothing if the logo view has
     * already been released. Exceptions are swallowed.
     */
    inner class OnOrgConfigChange : Runnable {
        internal var logoRef: WeakReference<ImageView>? = null
        override fun run() {
            launchUI {
                try {
                    val image = logoRef?.get() ?: return@launchUI
                    image.visibility = View.VISIBLE
                    image.setImageResource(R.drawable.wl_logo)
                } catch (e: Exception) {
                }
            }
        }
    }
}
