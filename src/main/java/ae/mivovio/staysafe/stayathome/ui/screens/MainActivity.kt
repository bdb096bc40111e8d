/*
 * MainActivity hosts the app's screens as fragments behind a toolbar and side drawer. It routes
 * screen requests from notification intents, launch bundles, push popups, panic-state changes and
 * fragment events through Navigators.goToScreen. onCreate builds the UI and runs the boot sequence
 * once. It requests permissions, picks the first screen, and registers push, configuration and
 * lifecycle listeners, which onDestroy unregisters. onResume and onPause attach and detach the
 * per-visit listeners and flip isInForeground, which gates push popups. activityIsActive combines
 * isFinishing with instanceStateWasSaved so that delayed callbacks skip fragment work once state
 * has been saved.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.ui.screens.SosInstructionsFragment.Companion.asBundle
import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoFacade
import ae.mivovio.staysafe.stayathome.jsbridge.event_handlers.ActivityEventHandler
import ae.mivovio.staysafe.stayathome.lifecycle.AppRefCounter
import ae.mivovio.staysafe.stayathome.lifecycle.LifeCycleRegistrar
import ae.mivovio.staysafe.stayathome.lifecycle.LifeCycleShell
import ae.mivovio.staysafe.stayathome.lifecycle.sequences.SequenceType
import ae.mivovio.staysafe.stayathome.model.alert_model.AlertModel
import ae.mivovio.staysafe.stayathome.model.analytics.GoogleAnalytics
import ae.mivovio.staysafe.stayathome.model.communication.CommunicationMonitor
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.OrgConfigData
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.flic.FlicWrapper
import ae.mivovio.staysafe.stayathome.model.location.LocationFacade
import ae.mivovio.staysafe.stayathome.model.lockpattern.LockPatternModel
import ae.mivovio.staysafe.stayathome.model.panic.BasePanicStateListener
import ae.mivovio.staysafe.stayathome.model.panic.EscortModel
import ae.mivovio.staysafe.stayathome.model.panic.PanicModel
import ae.mivovio.staysafe.stayathome.model.panic.PanicState
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNData
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNGenPayload
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PushNotificationCallback
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PushNotificationsRegistrar
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens.PttPopupManager
import ae.mivovio.staysafe.stayathome.ui.notifications.NotificationsWrapper
import ae.mivovio.staysafe.stayathome.ui.notifications.PopupConsentOnPush
import ae.mivovio.staysafe.stayathome.ui.notifications.PopupConsentRegistrar
import ae.mivovio.staysafe.stayathome.ui.notifications.PushPopupManager
import ae.mivovio.staysafe.stayathome.ui.permissions.PermissionManager
import ae.mivovio.staysafe.stayathome.ui.screens.menu_configs.MenuConfig
import ae.mivovio.staysafe.stayathome.ui.screens.menu_configs.MenuConfigsFactory
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.Navigators
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import ae.mivovio.staysafe.stayathome.ui.screens.sidenav.SideNavMenuManager
import ae.mivovio.staysafe.stayathome.utils.build_properties.BuildDetails
import ae.mivovio.staysafe.stayathome.utils.callbacks.GlobalCallbackRegistrar
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.strings.orIfNullOrEmpty
import ae.mivovio.staysafe.stayathome.utils.threading.JMCoroutines
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.threading.VerboseStopwatch

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.applanga.android.Applanga
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.navigation.NavigationView

import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Implements FragmentCallback, so hosted fragments report navigation requests and tutorial
 * dismissal through onFragmentEvent below.
 */
class MainActivity : AppCompatActivity(), FragmentCallback
{

    companion object
    {
        // Holds the same text as the "HubActivity" literal that most log calls in this class pass
        // directly.
        private const val LOG_TAG = "HubActivity"
        // Request code handed to showErrorDialogFragment in checkPlayServices;
        // onPlayDialogueResult recognises the dialog's answer by it.
        private const val PLAY_SERVICES_RESOLUTION_REQUEST = 3141

        // Intent extra holding the bundle passed to the target screen when
        // onIntentFromNotification navigates.
        const val FRAGMENT_PARAMS_EXTRA = "FragmentParamsExtra"
        const val SCREEN_NAME_EXTRA = "ScreenNameExtra"
        // onIntentFromNotification acts only on intents whose action equals this string; all other
        // intents fall through to the launch-bundle check.
        const val GO_TO_SCREEN_ACTION = "ae.mivovio.staysafe.stayathome.ACTION_GO_TO_SCREEN"
        // When this boolean extra is true, the notification whose id is in MISSION_ID_EXTRA is
        // removed after navigation is scheduled.
        const val FROM_NOTIFICATION_EXTRA = "fromNotificationExtra"
        const val MISSION_ID_EXTRA = "MissionIdExtra"

    }

    //
    // Private vars
    //

    private val debugInstanceId: String = Date().toString()

    // onCreate registers onPush with this registrar under the key "GenericPn", and onDestroy
    // unregisters the same key and listener.
    private val pushNotificationsRegistrar: PushNotificationsRegistrar =  GlobalCallbackRegistrar.getInstance().getRegister("PushNotificationRegistrar", PushNotificationsRegistrar::class.java) as PushNotificationsRegistrar

    // Created in onCreate. Its listeners are registered in onResume and unregistered in onPause.
    // It also receives saved state and any activity results nothing else claimed. It stays null
    // before onCreate, so every use goes through ?.
    private var activityEventHandler: ActivityEventHandler? = null

    // Built near the end of onCreate and shut down in onDestroy. The options-menu callbacks use
    // ?., so they do nothing while it is still null.
    private var menuConfig: MenuConfig? = null

    // Created in onCreate. Each onResume asks it to restore the view finder into
    // R.id.overlayLayout.
    private var videoFacade: VideoFacade? = null


    // True only between onResume and onPause. OnPushListener shows popups only while it is set.
    internal var isInForeground: Boolean = false
    // init runs in onCreate after the first screen is chosen; shutdown runs in onDestroy.
    internal val pushPopupManager =  PushPopupManager(this)

    // One instance is kept so that unregister in onDestroy receives the same object passed to
    // register.
    private val onPush = OnPushListener()
    // Every screen change in this class goes through this object, including those from nested
    // callbacks.
    internal val navigators: Navigators = Navigators(this, this )
    // Registered with the LifeCycleShell registrar in onCreate and removed in onDestroy.
    private val lifeCycleEventListener = OnlLifeCycleEventListener()
    // Set in onSaveInstanceState and cleared in onCreate, onResume and onRestoreInstanceState.
    // While it is set, activityIsActive returns false. Delayed callbacks then avoid fragment
    // transactions, which FragmentManager rejects with IllegalStateException after state is saved.
    private val instanceStateWasSaved = AtomicBoolean(false)
    // onResume consumes this with compareAndSet(true, false) and onStop sets it back. Only the
    // first resume after each start passes true to checkLocationServices.
    private val canNagUserAboutLocation = AtomicBoolean(true)
    // One listener serves both UserDetailsChangedEvent and OrgConfigUpdatedEvent.
    private val configChangeListener = OnConfigChangeListener()
    // Added to the panic model on each resume and removed on pause. Its lambda turns panic states
    // into navigation.
    private val onPanicStateChange = OnPanicStateChange(this) {navigators.goToScreen(it)}
    // Set when the intro tutorial is shown and cleared by the "TutorialDies" fragment event.
    // Repeated configuration events therefore cannot stack several instruction screens.
    private val tutorialSpinLock = AtomicBoolean(false)
    // Logs boot milestones from onCreate and onResume under one collective "Boot" timer.
    private val bootChronograph = VerboseStopwatch.collective("HubActivity", "Boot")
    // Active only while resumed; shut down in onDestroy.
    private val pttPopupManager = PttPopupManager(this)
    // onCreate and onNewIntent both test this with compareAndSet. Whichever runs first starts the
    // BOOT sequence, so it runs at most once per activity instance.
    private val everInitiatedBoot = AtomicBoolean(false)
    // Attached in onResume and detached in onPause, so the listener is registered at most once at
    // any time.
    private val backStackListener = BackStackListener()

    //
    // Private functions and callbacks
    //

    private class OnPanicStateChange (context: Activity, val goToScreenLambda: (ScreenNames) -> Unit) : BasePanicStateListener()
    {

        // Resolved lazily on the first onBraceForPanic. That call starts the countdown activity
        // from the application context rather than from the activity.
        private val globalContext by lazy {context.applicationContext}

        // Both countdown and full panic lead to the same PANIC screen; the previous state is not
        // consulted.
        override fun onCountdown(oldState: PanicState)
        {
            goToScreenLambda(ScreenNames.PANIC)
        }

        override fun onPanic(oldState: PanicState)
        {
            goToScreenLambda(ScreenNames.PANIC)
        }

        // Instead of swapping a fragment, this launches the intent built by ScreenFactory,
        // dispatched through launchUI.
        override fun onBraceForPanic()
        {
            launchUI {
                globalContext.startActivity( ScreenFactory.goToCountdownAndBraceForSOS(globalContext))
            }
        }
    }


    private class OnNavigateToIncidentCallback(private val navigators: Navigators) : PushPopupManager.OnNavigateToIncident
    {
        override fun navigate(pnData: PNData)
        {

            // Carries the incident id plus the org and user ids widened to Long. The whole PNData
            // is also nested as a bundle under "PnData" for the responder screen.
            val theBundle = Bundle()
            theBundle.putLong("IncidentIdExtra", pnData.incidentId)
            theBundle.putLong("OrgIdExtra", pnData.orgId.toLong())
            theBundle.putLong("UserIdExtra", pnData.userId.toLong())
            theBundle.putBundle("PnData", pnData.toBundle())

            navigators.goToScreen(ScreenNames.RESPONDER, theBundle )
        }
    }

    // An inner class because it needs this@MainActivity to build a NotificationsWrapper. Despite
    // the interface name, it opens messages.
    private inner class OnNavigateToMessage : PushPopupManager.OnNavigateToIncident
    {
        override fun navigate(pnData: PNData)
        {
            // Only a positive testId leads anywhere; pushes with zero or negative ids are silently
            // ignored.
            if (pnData.testId > 0)
            {
                val theBundle = ScreenFactory.generateOpenMessageArgumentsBundle(pnData.orgId.toLong(), pnData.userId.toLong(), pnData.testId)
                // The matching message notification is removed before the messages screen opens,
                // so it does not linger once the message is viewed.
                NotificationsWrapper(this@MainActivity).removeMessageNotification(pnData.testId)

                navigators.goToScreen(ScreenNames.MESSAGES, theBundle)
            }
        }
    }


    inner class OnlLifeCycleEventListener : LifeCycleRegistrar.LifeCycleListener
    {
        override fun onEvent(event: LifeCycleRegistrar.ShutdownEvents, bundle: Bundle, markDone: LifeCycleRegistrar.MarkDone)
        {
            // The work is posted to the main looper with a 500 ms delay, so it runs on the main
            // thread whatever thread delivers the event.
            Handler(Looper.getMainLooper()).postDelayed(
            {
                try
                {
                    Log.d("HubActivity", "Handling shutdown event $event Commenced")
                    // The back stack is popped only for STARTING_SHUTDOWN_EVENT and only while
                    // activityIsActive is true. popBackStackImmediate is not allowed after state
                    // has been saved.
                    if (activityIsActive() && event == LifeCycleRegistrar.ShutdownEvents.STARTING_SHUTDOWN_EVENT)
                    {
                        // The count is read once before the loop because each pop reduces
                        // backStackEntryCount. For example, 3 entries means exactly 3 pops.
                        val theCount = supportFragmentManager.backStackEntryCount
                        for (i in 0 until theCount)
                        {
                            supportFragmentManager.popBackStackImmediate()
                        }
                    }
                    // finish runs for every shutdown event, whether or not the back stack was
                    // cleared.
                    finish()

                    Log.d("HubActivity", "Handling shutdown event $event finished")
                }
                catch (e: Exception)
                {
                    Log.printStackTrace(e)
                }
                // Placed after the try/catch, so the registrar is always told this listener is
                // done, even when a step above threw.
                markDone.done()

            }, 500)
        }
    }

    // A null model counts as not being in SOS.
    private fun isInSos(): Boolean
    {
        val theModel = PanicModel.getInstance(this)
        return (theModel?.isInPanic == true)
    }

    // Called from onCreate, every onResume and configuration changes. Each call builds a fresh
    // SideNavMenuManager and a click listener that closes the drawer.
    internal fun populateDrawer(theDrawerLayout: DrawerLayout)
    {
        val theNavigationView = findViewById<NavigationView>(R.id.nav_view)
        val theSideNavMenuManager = SideNavMenuManager(this, this.navigators)
        theSideNavMenuManager.populate(theNavigationView, OnNavigationViewClickListener(theDrawerLayout))
    }

    override fun onNewIntent(intent: Intent)
    {
        super.onNewIntent(intent)
        // setIntent makes later getIntent reads, such as the auto-SOS check in onStart, see this
        // intent rather than the launching one.
        setIntent(intent)


        if (everInitiatedBoot.compareAndSet(false,true))
        {
            LifeCycleShell.getInstance().runSequence(this, SequenceType.BOOT)
        }

        // The notification action is checked first. Because of ||, launch parameters are parsed
        // only when it was not handled, and the result is only logged.
        val theHandledByAlarm = onIntentFromNotification(intent)
        val theHandled = theHandledByAlarm || onIntentFromLaunchParams(intent)

        Log.v("HubActivity", "Hub activity with ID $debugInstanceId has newIntent ${if(theHandled) "and handled" else "not handled"}")
    }

    // Undoes the registrations from onCreate, passing the same listener instances and event keys.
    override fun onDestroy()
    {
        super.onDestroy()
        pttPopupManager.shutdown()
        pushPopupManager.shutdown()
        pushNotificationsRegistrar.unregister("GenericPn", onPush)
        LifeCycleShell.getRegistrar().unregister(lifeCycleEventListener)
        ConfigurationStore.getInstance().registrar.unregister("UserDetailsChangedEvent",  configChangeListener)
        ConfigurationStore.getInstance().registrar.unregister("OrgConfigUpdatedEvent",  configChangeListener)
        menuConfig?.shutdown()
        Log.v("HubActivity", "Hub activity with ID $debugInstanceId has been destroyed")
    }


    override fun onResume()
    {
        super.onResume()

        pttPopupManager.activated = true

        // A resumed activity no longer has saved state pending, so activityIsActive can report
        // true again.
        instanceStateWasSaved.set(false)


        GoogleAnalytics.reportScreen(this,javaClass.simpleName)

        Log.v("HubActivity", "Hub activity with ID $debugInstanceId has resumed")
        isInForeground = true
        activityEventHandler?.registerListeners()

        videoFacade?.restoreViewFinderAsNeeded(this, R.id.overlayLayout)

        // compareAndSet returns true only on the first resume after onStop. For example, start
        // then resume passes true, while a later pause and resume without a stop passes false. A
        // GPS send and refresh is launched whenever checkLocationServices returns true.
        if (PermissionManager.checkLocationServices(this,  canNagUserAboutLocation.compareAndSet(true, false)))
        {
            launchUI {
                sendAndRefreshGps()
            }
        }


        // Forces onCreateOptionsMenu to rebuild the menu through menuConfig.
        invalidateOptionsMenu()

        // getInstance(this) may return null, in which case no panic listener is attached for this
        // visit.
        PanicModel.getInstance(this)?.addOnStateChange(onPanicStateChange)

        // CommunicationMonitor is pinged with 5 on every resume.
        CommunicationMonitor.ping(5)

        // A pattern still to be defined opens the editor activity. Otherwise a locked state only
        // triggers navigators.onBackStackChange.
        if (LockPatternModel.instance.needsPatternDefinition(this))
        {
            val theIntent = LockPatternActivity.intentForEdit(this)
            startActivity(theIntent)
        }
        else if(LockPatternModel.instance.isLocked(this))
        {
            navigators.onBackStackChange()
        }

        // Paired with removeOnBackStackChangedListener in onPause, so the listener is never added
        // twice.
        supportFragmentManager.addOnBackStackChangedListener(backStackListener)
        populateDrawer(findViewById(R.id.drawer_layout))


        bootChronograph.log("OnResume finishes")
    }

    override fun onPause()
    {
        super.onPause()
        pttPopupManager.activated = false

        GoogleAnalytics.clearScreen(this)

        Log.v("HubActivity", "Hub activity with ID $debugInstanceId has paused")

        supportFragmentManager.removeOnBackStackChangedListener(backStackListener)
        activityEventHandler?.unregisterListeners()
        isInForeground = false
        // instanceWithoutInit is used here, so pausing never creates a panic model just to remove
        // the listener.
        PanicModel.instanceWithoutInit?.removeOnStateChange(onPanicStateChange)


        // Arms the timed lock each time the activity leaves the foreground.
        LockPatternModel.instance.armTimedLock(this)
    }


    override fun onStart()
    {
        super.onStart()
        // AppRefCounter.start here is balanced by end in onStop.
        AppRefCounter.start()

        // The auto-SOS permission is cleared on the intent before handling. A later onStart with
        // the same intent therefore does not trigger it again.
        if (ScreenFactory.mayStartAutoSos(intent))
        {
            ScreenFactory.setCanStartAutoSos(intent,false)
            handleAutoSos()
        }
    }

    override fun onStop()
    {
        super.onStop()
        AppRefCounter.end()
        // Lets the next start's first resume nag about location services again.
        canNagUserAboutLocation.set(true)
    }

    private fun handleAutoSos()
    {
        val theModel = PanicModel.getInstance(this)

        // Acts only when a pending panic exists and the state is ROUTINE. It then finds a call
        // centre, starts the countdown and opens PANIC; other states are only logged.
        if (theModel != null && theModel.isPendingPanicActive)
        {
            Log.v("HubActivity", "Pending SOS - ${theModel.state}")
            if (theModel.state == PanicState.ROUTINE)
            {
                theModel.findCallCentre()
                theModel.startCountdown()
                navigators.goToScreen(ScreenNames.PANIC)
            }
        }
    }

    internal suspend fun sendAndRefreshGps()
    {
        // sendBestLocation returns the facade, which then triggers a readout without sending. The
        // coroutine then waits in JMCoroutines.withContext for bestLocation with a 15-second
        // (15000 ms) limit.
        val theFacade = LocationFacade.get(this).sendBestLocation()
        theFacade.triggerLocationReadoutWithoutSending()
        JMCoroutines.withContext { theFacade.bestLocation(TimeUnit.SECONDS.toMillis(15)) }
    }


    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // The Play services check is deferred 2000 ms on the main thread, so its dialog or toast
        // appears after the first screen is set up.
        JobManager.postMain(Runnable {checkPlayServices()},2000)

        bootChronograph.log("OnCreate begins")

        logSystemStats()

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT


        setContentView(R.layout.activity_hub)

        val theToolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(theToolbar)


        val theDrawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // The custom toggle also closes the mus fragment on any drawer state change; syncState
        // aligns the hamburger icon with the drawer.
        val theToggle = CustomActionBarDrawerToggle(this, theDrawer, theToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        theDrawer.addDrawerListener(theToggle)

        theToggle.syncState()

        populateDrawer(theDrawer)


        val theNotificationsWrapper = NotificationsWrapper(this)
        theNotificationsWrapper.removeSOSCancelledNotification()

        val theInstance = LifeCycleShell.getInstance()

        if (everInitiatedBoot.compareAndSet(false,true))
        {
            theInstance.runSequence(this, SequenceType.BOOT)
        }


        LifeCycleShell.getRegistrar().register(lifeCycleEventListener)

        CommunicationMonitor.start(this)

        activityEventHandler = ActivityEventHandler(this, this)


        // The two permission sets differ only in EXTERNAL_STORAGE, which is requested only when
        // the profile is not SOS-only.
        if (PermissionProfileResolver().isSosOnly())
        {
            PermissionManager.getInstance().request(this,
                    PermissionManager.Permission.CAMERA,
                    PermissionManager.Permission.LOCATION,
                    PermissionManager.Permission.MICROPHONE,
                    PermissionManager.Permission.PHONE_CALLS,
                    PermissionManager.Permission.ACCESS_WIFI_STATE)

        }
        else
        {
            PermissionManager.getInstance().request(this,
                    PermissionManager.Permission.CAMERA,
                    PermissionManager.Permission.LOCATION,
                    PermissionManager.Permission.MICROPHONE,
                    PermissionManager.Permission.PHONE_CALLS,
                    PermissionManager.Permission.EXTERNAL_STORAGE,
                    PermissionManager.Permission.ACCESS_WIFI_STATE)
        }

        // The first screen comes from a short-circuit chain: restored navigator state, then a
        // notification intent, then launch parameters. A later step runs only when every earlier
        // one returned false.
        if (!this.navigators.handleRestore(savedInstanceState) && !onIntentFromNotification(intent) && !onIntentFromLaunchParams(intent))
        {
            // During an active SOS, the PANIC screen is requested and this activity finishes at
            // once. The return skips all the push, config and popup setup below.
            if (isInSos())
            {
                navigators.goToScreen(ScreenNames.PANIC)
                finish()
                return
            }

            navigators.goToScreen(ScreenNames.DASHBOARD)
            // The dashboard is set first; an active escort then moves on to the ESCORT screen.
            onEscortMode()
        }
        else
        {
            // When navigation was restored or driven by an intent, existing fragments get their
            // callbacks reattached instead of a new screen being pushed.
            navigators.restoreFragmentsCallbacks(this)
        }

        pushPopupManager.init()
        // Incident pushes open the RESPONDER screen, and message pushes with a positive testId
        // open MESSAGES.
        pushPopupManager.setNavigateToMissionCallback(OnNavigateToIncidentCallback(navigators), OnNavigateToMessage() )

        pushNotificationsRegistrar.register("GenericPn", onPush)

        videoFacade = VideoFacade()

        this.menuConfig = MenuConfigsFactory.create(MenuConfigsFactory.MenuType.Default, this, navigators)


        Log.v("HubActivity", "Hub activity with ID $debugInstanceId has been created")

        instanceStateWasSaved.set(false)


        val theConfigStore = ConfigurationStore.getInstance()

        // Checks the tutorial against whatever org configs are already stored. Later updates reach
        // it again through configChangeListener.
        showTutorialIfRequired(theConfigStore.orgConfigs)

        theConfigStore.registrar.register("UserDetailsChangedEvent",  configChangeListener)
        theConfigStore.registrar.register("OrgConfigUpdatedEvent",  configChangeListener)



        PopupConsentRegistrar.instance.registerForShutdown()




        bootChronograph.log("OnCreate finishes")

    }


    // Tutorial


    inner class OnConfigChangeListener : Runnable
    {
        override fun run()
        {
            // run may be called from any thread. runMain moves the work to the main thread before
            // any UI is touched.
            JobManager.runMain(Runnable {
                val theConfigs = ConfigurationStore.getInstance().orgConfigs

                Log.d("HubActivity", "OC Valid ${theConfigs.isValid}" )
                // Navigation, tutorial and drawer refresh happen only while activityIsActive, so
                // no fragment work runs after state is saved or while finishing.
                if (activityIsActive())
                {
                    navigators.onBackStackChange()
                    showTutorialIfRequired(theConfigs)
                    populateDrawer(findViewById(R.id.drawer_layout))
                }
            } )


        }
    }

    // The intro appears only when the configs are valid and navigators require the instructions
    // screen. The spin lock allows one showing at a time: if two config events arrive before the
    // tutorial closes, only the first navigates.
    internal fun showTutorialIfRequired(theConfigs: OrgConfigData)
    {
        if (theConfigs.isValid && navigators.instructionsScreenIsRequired())
        {
            if (tutorialSpinLock.compareAndSet(false, true))
            {
                val theBundle = SosInstructionsFragment.Mode.Intro.asBundle
                navigators.goToScreen(ScreenNames.SOS_INSTRUCTION_SCREEN, theBundle)
            }
        }
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // arrayOf(*permissions) copies the Array<out String> into the Array<String> that
        // PermissionManager takes.
        PermissionManager.getInstance().onRequestPermissionResult(arrayOf(*permissions), grantResults)
        // A GPS refresh runs whenever location is granted after any permission result, not only
        // after a location request.
        if (PermissionManager.getInstance().isGranted(this, PermissionManager.Permission.LOCATION))
        {
            launchUI {
                sendAndRefreshGps()
            }
        }
    }


    override fun onRestoreInstanceState(savedInstanceState: Bundle)
    {
        super.onRestoreInstanceState(savedInstanceState)
        Log.v("HubActivity", "OnRestoreInstanceState")
        // Cleared here too, since restored state means no save is pending for this instance.
        instanceStateWasSaved.set(false)

        navigators.onRestoreInstanceState(savedInstanceState)
        activityEventHandler?.onRestoreInstanceState(savedInstanceState)

    }

    override fun onSaveInstanceState(outState: Bundle)
    {
        super.onSaveInstanceState(outState)
        Log.v("HubActivity", "OnSaveInstanceState")
        // Set before navigators and the event handler write their state, so any callback racing
        // with the save already sees the activity as inactive.
        instanceStateWasSaved.set(true)
        navigators.onSaveInstanceState(outState)
        activityEventHandler?.onSaveInstanceState(outState)

        // Each back stack entry's name is used as a fragment tag. Entries without a matching
        // fragment are skipped.
        for (i in 0 until supportFragmentManager.backStackEntryCount)
        {
            val theTag = supportFragmentManager.getBackStackEntryAt(i).name
            val f = supportFragmentManager.findFragmentByTag(theTag)

            if (f != null)
            {
                supportFragmentManager.saveFragmentInstanceState(f)
            }
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean
    {
        // Always returns true, so the menu is shown even while menuConfig is null and adds
        // nothing.
        menuConfig?.onCreateOptionsMenu(menu)
        val updatePsb = menuConfig?.setupMenuItemsState(menu)
        updatePsb?.registerForUpdates(menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        // menuConfig's own return value is ignored; the result always comes from super.
        menuConfig?.onOptionsItemSelected(item)
        return super.onOptionsItemSelected(item)
    }

    override fun onFragmentEvent(fragment: Fragment, type: String, arguments: Bundle?)
    {
        // Event types are matched case-insensitively, and unrecognised types are ignored.
        if (type.equals("SelectDashItem", true))
        {
            // Missing arguments or an empty string fall back to NONE and reach the empty else
            // branch. A non-empty name that matches no HubKeys constant makes valueOf throw, and
            // this branch does not catch it.
            val theKey = HubKeys.valueOf(arguments?.getString(HubKeys::class.java.getName(), HubKeys.NONE.name).orIfNullOrEmpty(HubKeys.NONE.name))
            when (theKey)
            {
                HubKeys.JOURNAL -> navigators.goToScreen(ScreenNames.INCIDENTS)
                HubKeys.PROFILE -> navigators.goToScreen(ScreenNames.PROFILE)
                HubKeys.REPORT -> navigators.goToScreen(ScreenNames.REPORTER)
                HubKeys.SITUATION ->  navigators.goToScreen(ScreenNames.UPDATE)
                // MESSAGE and RESPONDER forward the fragment's arguments unchanged; the other keys
                // open their screens without arguments.
                HubKeys.MESSAGE -> navigators.goToScreen(ScreenNames.MESSAGES, arguments)
                HubKeys.RESPONDER -> navigators.goToScreen(ScreenNames.RESPONDER, arguments)
                HubKeys.PANIC -> showPanicSlider()
                HubKeys.CMS -> navigators.goToScreen(ScreenNames.CMS, SosInstructionsFragment.Mode.Cms.asBundle)
                else -> {}
            }
        }
        else if (type.equals("NavigateToScreenName", true))
        {
            try
            {
                // A missing name becomes "-NONE-". valueOf then throws, and the catch below only
                // logs, so no navigation happens.
                val theName = arguments?.getString(ScreenNames::class.java.getName()) ?: "-NONE-"
                val theKey = ScreenNames.valueOf(theName)

                // The target screen's parameters come from a bundle nested under "arguments", not
                // from the event bundle itself.
                navigators.goToScreen(theKey, arguments?.getBundle("arguments"))

            }
            catch (e: Exception)
            {
                Log.d(LOG_TAG, "Exception while trying to navigate to screen: $e")
            }
        }
        else if (type.equals("NavigateToAboutScreen", true))
        {
            navigators.launchAboutActivity()
        }
        else if (type.equals("TutorialDies", true))
        {
            tutorialSpinLock.set(false)
        }


    }

    /** The panic key opens the slider over the hub; sliding it to the end starts the SOS countdown. */
    private fun showPanicSlider()
    {
        // Returns early when a slider is already attached, so repeated taps on the panic key add
        // only one.
        if (supportFragmentManager.findFragmentByTag(PanicSliderFragment.FRAGMENT_TAG) != null) return
        // The slider is added over android.R.id.content and pushed on the back stack, so Back
        // removes it like any other entry.
        supportFragmentManager.beginTransaction()
                .add(android.R.id.content, PanicSliderFragment(), PanicSliderFragment.FRAGMENT_TAG)
                .addToBackStack(PanicSliderFragment.NAME)
                .commit()
    }

    override fun onBackPressed()
    {
        Log.d(LOG_TAG, "Back pressed")
        // Navigators get the first chance to handle Back. The default handling runs only when back
        // returns false, and the activity then finishes if nothing remains on the back stack.
        if (!this.navigators.back())
        {
            super.onBackPressed()
            if (supportFragmentManager.backStackEntryCount == 0 && !isFinishing)
            {
                Log.d(LOG_TAG, "Back pressed - finishing")
                finish()
            }
        }
    }

    private inner class BackStackListener : FragmentManager.OnBackStackChangedListener
    {
        override fun onBackStackChanged()
        {
            navigators.onBackStackChange()
        }
    }

    private fun onIntentFromNotification(intent: Intent?): Boolean
    {
        if (intent != null)
        {
            val action = intent.action

            if (action != null && action.isNotEmpty() && action == GO_TO_SCREEN_ACTION)
            {
                // Any intent with the go-to-screen action turns the alarm off before navigating.
                AlertModel.getInstance().turnAlarmOff()

                val theStringKey = intent.getStringExtra(SCREEN_NAME_EXTRA)

                if (intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false))
                {
                    // The notification removal is posted 50 ms later on the main thread. A missing
                    // MISSION_ID_EXTRA reads as 0, and the Long is truncated to Int.
                    JobManager.postMain(Runnable {

                        val theNotificationsWrapper = NotificationsWrapper(this)
                        theNotificationsWrapper.removeNotification(intent.getLongExtra(MISSION_ID_EXTRA, 0).toInt())

                    }, 50)
                }

                // A missing screen name defaults to DASHBOARD, while an unknown name throws from
                // valueOf. Any intent with this action returns true.
                val theKey = if (theStringKey != null) ScreenNames.valueOf(theStringKey) else null
                navigators.goToScreen( theKey ?: ScreenNames.DASHBOARD, intent.getBundleExtra(FRAGMENT_PARAMS_EXTRA))
                return true
            }
        }
        return false
    }

    private fun onEscortMode()
    {
        val theEscortModel = EscortModel.getInstance(this)

        if (theEscortModel.isActiveEscort())
        {
            navigators.goToScreen(ScreenNames.ESCORT)
        }
    }



    // Reads "LaunchBundleExtra". Without that bundle the result is false.
    private fun onIntentFromLaunchParams(intent: Intent?): Boolean
    {
        if (intent != null)
        {
            val thebundle = intent.getBundleExtra("LaunchBundleExtra")
            if (thebundle != null)
            {
                Log.v("HubActivity", "Bundle request ${thebundle.keySet()?.joinToString(", ")}")

                val theModel = PanicModel.getInstance(this)

                // The panic path runs only from ROUTINE with a non-empty "panic" value. "now"
                // starts SOS directly; any other value only starts the countdown. Either way the
                // DASHBOARD screen opens with the bundle.
                if (theModel?.state == PanicState.ROUTINE)
                {
                    val thePanicValue = thebundle.getString("panic")

                    if (thePanicValue?.isNotEmpty() == true)
                    {
                        var theStartSosResult = true
                        theModel?.findCallCentre()
                        if (thebundle.getString("panic", "") == "now")
                        {
                            // For example, panic="now" with PanicRequestByTimeout true uses
                            // countDownSource; without that extra it uses normalSos.
                            val theSrc =
                                if (intent.getBooleanExtra("PanicRequestByTimeout", false))
                                    PanicModel.countDownSource
                                else
                                    PanicModel.normalSos
                            theStartSosResult = theModel?.startSosByUser(theSrc) ?: false
                        }
                        else
                        {
                            theModel?.startCountdown()
                        }

                        navigators.goToScreen(ScreenNames.DASHBOARD, thebundle)

                        // This is true after a countdown, or startSosByUser's result for "now".
                        // When that result is false, onCreate's default navigation also runs.
                        return theStartSosResult
                    }
                }

                // The first present key in the order id, incidentid, missionid wins. For example,
                // incidentid="42" with missionid="7" yields "42", and a non-numeric value becomes
                // -1.
                val theIdsList = arrayOf("id", "incidentid", "missionid").mapNotNull { thebundle.getString(it) }

                val theIncidentIdStr = theIdsList.firstOrNull()

                if (theIncidentIdStr != null)
                {

                    val theConfigModel = ConfigurationStore.getInstance()
                    val theOrgId = theConfigModel.orgId
                    val theUserId = theConfigModel.userId

                    val theIncidentIdLong = theIncidentIdStr.toLongOrNull() ?: -1L

                    // Profiles resolved as SOS-without-responder never open the responder screen;
                    // the method then returns false.
                    if (!PermissionProfileResolver().isSosNoResponder())
                    {
                        val theArgumentsBundle = ScreenFactory.generateOpenMissionArgumentsBundle(theOrgId, theUserId, theIncidentIdLong)
                        navigators.goToScreen(ScreenNames.RESPONDER, theArgumentsBundle)
                        return true
                    }
                }
            }
        }
        return false
    }

    private fun logSystemStats()
    {
        Log.v(LOG_TAG, "Android Version: ${Build.VERSION.RELEASE} Device: ${Build.BRAND}/${Build.DEVICE}/${Build.MODEL} App Version: ${BuildDetails.name()}")
    }


    //
    // -- Entities ---------------------------------------------------------------------
    //

    private class OnNavigationViewClickListener(private val drawer: DrawerLayout) : NavigationView.OnNavigationItemSelectedListener, AdapterView.OnItemClickListener
    {

        // Closes the drawer and returns false, so NavigationView does not mark the tapped item as
        // selected.
        override fun onNavigationItemSelected(item: MenuItem): Boolean
        {
            drawer.closeDrawers()
            return false
        }

        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long)
        {
            drawer.closeDrawers()
        }
    }

    inner class OnPushListener : PushNotificationCallback
    {
        override fun onPush(context: Context, mmisCode: Int, pnData: PNData)
        {
            JobManager.runMain(Runnable
            {
                // Push work is moved to the main thread and dropped once the activity is
                // finishing.
                if (this@MainActivity.isFinishing) return@Runnable

                if (isInForeground)
                {
                    // A popup is shown only in the foreground and only when no registered party
                    // objects to a popup for this push.
                    val theCoversConsent = PopupConsentRegistrar.instance.noObjection(PopupConsentOnPush())

                    if (theCoversConsent)
                    {
                        pushPopupManager.handlePopupOnPush(pnData)
                    }
                }
            })
        }

        override fun onPush(context: Context, pnGenPayload: PNGenPayload)
        {
            // The same checks apply to generic payloads, run through launchUI instead of
            // JobManager.
            launchUI {
                if (!this@MainActivity.isFinishing && isInForeground)
                {
                    val theCoversConsent = PopupConsentRegistrar.instance.noObjection(PopupConsentOnPush())

                    if (theCoversConsent)
                    {
                        pushPopupManager.handlePopupOnPush(pnGenPayload)
                    }
                }
            }
        }
    }

    private inner class CustomActionBarDrawerToggle(activity: Activity, drawerLayout: DrawerLayout, toolbar: Toolbar, openDrawerContentDescRes: Int, closeDrawerContentDescRes: Int) : ActionBarDrawerToggle(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes)
    {
        override fun onDrawerStateChanged(newState: Int)
        {
            super.onDrawerStateChanged(newState)
            // Any drawer movement, opening or closing, closes the mus fragment.
            navigators.closeMusFragment()
        }
    }

    internal fun activityIsActive(): Boolean
    {
        val theSaved = instanceStateWasSaved.get()
        val isFinishing = isFinishing
        Log.d("HubActivity", "Activity Is Active? Saved=$theSaved finising=$isFinishing")
        // Active means neither finishing nor holding saved state. For example, after
        // onSaveInstanceState but before the next onResume this returns false.
        return !isFinishing && !theSaved
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?)
    {
        Log.v("HubActivity", "Hub activity with ID $debugInstanceId has been answered with $resultCode")
        // Navigators are asked first, then the Play services dialog. Because of ||, a result
        // claimed by navigators never reaches onPlayDialogueResult.
        var handled = navigators.handleActivityResult(requestCode, resultCode)
        handled = handled || onPlayDialogueResult(requestCode, resultCode)

        // Unclaimed results with data go to both the event handler and FlicWrapper; super sees
        // only unclaimed results.
        if (!handled && intent != null)
        {
            activityEventHandler?.onActivityResult(this, requestCode, resultCode, intent)
            FlicWrapper.onFlicActivityCallReturn(this,requestCode, resultCode, intent )
        }

        if (!handled)
        {
            super.onActivityResult(requestCode, resultCode, intent)
        }
    }


    private fun checkPlayServices()
    {
        Log.v("HubActivity", "Checking play services")
        val theApi = GoogleApiAvailability.getInstance()
        val theState = theApi.isGooglePlayServicesAvailable(this)

        // On SUCCESS nothing is shown.
        if (theState == ConnectionResult.SUCCESS)
        {
            return
        }


        if (theApi.isUserResolvableError(theState))
        {
           // A resolvable error shows Google's recovery dialog under
           // PLAY_SERVICES_RESOLUTION_REQUEST. When the dialog cannot be shown, or the error is
           // not resolvable, a toast with the error string is shown instead.
           val theResult = theApi.showErrorDialogFragment(this, theState, PLAY_SERVICES_RESOLUTION_REQUEST, DialogInterface.OnCancelListener {
                Log.v("HubActivity", "Recovery dialogue cancelled")
            })

            if (theResult)
            {
                Log.v("HubActivity", "Recovery dialogue is up")
                return

            }
        }

        Toast.makeText(this, theApi.getErrorString(theState) ,Toast.LENGTH_LONG).show()
    }

    private fun onPlayDialogueResult(requestCode: Int, resultCode: Int): Boolean
    {
        Log.d("HubActivity","Play services with resolution request \$requestCode, returns \$resultCode with data \$data")
        // This request code is claimed as handled whatever the result code. A toast appears only
        // when the user did not return OK and services are still unavailable.
        if (requestCode == PLAY_SERVICES_RESOLUTION_REQUEST)
        {
            if (resultCode != RESULT_OK)
            {
                val theApi = GoogleApiAvailability.getInstance()
                val theState = theApi.isGooglePlayServicesAvailable(this)

                if (!(theState == ConnectionResult.SUCCESS))
                {
                    Toast.makeText(this, "Services like location may not be available" ,Toast.LENGTH_LONG).show()
                }
                
            }

            return true
        }
        return false
    }


    override fun attachBaseContext(newBase: Context)
    {
        // Every resource lookup in this activity goes through the Applanga-wrapped context.
        super.attachBaseContext(Applanga.wrap(newBase))
    }




}
