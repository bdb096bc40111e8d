/*
 * Tears down a logged-in session in phases. A Sequencer backed by a 20-thread pool first shuts
 * down independent subsystems at once. Then the browser, foreground service and location tracking
 * are stopped, and a second batch logs out from the server and stops communication monitoring.
 * After that, stored preferences, files, configuration and notifications are wiped. Main-thread
 * work is posted through runMain, and finallyExecute later stops the job managers and the pool.
 */
package ae.mivovio.staysafe.stayathome.lifecycle.sequences

import ae.mivovio.staysafe.stayathome.controllers.alertctrl.AlertController
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoFacade
import ae.mivovio.staysafe.stayathome.jsbridge.event_handlers.countdown_panic.CountDownPanicHandler
import ae.mivovio.staysafe.stayathome.lifecycle.ShellService
import ae.mivovio.staysafe.stayathome.model.authentication.Authentication
import ae.mivovio.staysafe.stayathome.model.communication.CommunicationMonitor
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.UpsertAggregator
import ae.mivovio.staysafe.stayathome.model.flic.FlicWrapper
import ae.mivovio.staysafe.stayathome.model.intercom.IntercomManager
import ae.mivovio.staysafe.stayathome.model.location.LocationFacade
import ae.mivovio.staysafe.stayathome.model.mission.IncidentDetailsStore
import ae.mivovio.staysafe.stayathome.model.mission.Query3CachedFetcher
import ae.mivovio.staysafe.stayathome.model.mobile_user_state.MusScreensModel
import ae.mivovio.staysafe.stayathome.model.panic.EscortModel
import ae.mivovio.staysafe.stayathome.model.panic.PanicModel
import ae.mivovio.staysafe.stayathome.model.panic.PanicShell
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PushIncidentBehaviourRules
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PushNotificationsHelper
import ae.mivovio.staysafe.stayathome.model.pushnotifications.firebase.FirebaseManager
import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import ae.mivovio.staysafe.stayathome.model.systemstate.AutoOnSceneEngine
import ae.mivovio.staysafe.stayathome.model.systemstate.IncommunicadoManager
import ae.mivovio.staysafe.stayathome.model.systemstate.SystemState
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel
import ae.mivovio.staysafe.stayathome.ui.notifications.NotificationsWrapper
import ae.mivovio.staysafe.stayathome.ui.screens.BrowserFactory
import ae.mivovio.staysafe.stayathome.utils.callbacks.GlobalCallbackRegistrar
import ae.mivovio.staysafe.stayathome.utils.connectivity.NetworkConnectivityManager
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.files.FileUtils
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.sequencers.Sequencer
import ae.mivovio.staysafe.stayathome.utils.strings.orIfNullOrEmpty
import ae.mivovio.staysafe.stayathome.utils.threading.JMCoroutines
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import androidx.core.content.ContextCompat

import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class LogoutSequence(context: Context, type: SequenceType) : Sequence(context, type)
{
    /**
     * Kept as a field so finallyExecute can shut the pool down after executeInternal returns.
     */
    private var shutdownThreadPool: ExecutorService? = null
    /**
     * Set from the "LogoutReason" parameter and only used in the final log line of finallyExecute.
     */
    private var logoutReason: String = ""
    /**
     * Set from the "KickedOut" parameter; when true, the server logout is skipped and a
     * kicked-away notification is shown instead.
     */
    private var isKickedAway: Boolean = false
    // We need the main thread handler, because many of these parts have to be run on the main thread,
    // even though child-threads are used for the simultaneous executions.
    private val mainThreadHandler = Handler(Looper.getMainLooper())

    // We also need to guard against exceptions in tasks posted to the main thread
    private fun runMain(guard: () -> Unit)
    {
        // Posting returns at once, so the caller never waits for the block and cannot see its
        // failures; only Exception is caught, so an Error still propagates on the main thread.
        mainThreadHandler.post {
            try
            {
                guard()
            }
            catch (th: Exception)
            {
                // Failures here are deliberately ignored
            }
        }
    }

    /**
     * Failures in the first phase are caught and logged, so the server logout and data wipe still
     * run.
     */
    override suspend fun executeInternal()
    {
        LOG_TAG = "LogoutSequence"
        Log.d(LOG_TAG, ">>>>>>>>>>>>>>>>>>>>>$LOG_TAG>>>>>>>>>>>>>>>>>>>>>")

        // The safe call skips the abort when no instance is available, rather than creating one.
        PanicModel.instanceWithoutInit?.abortCountdown()
        UpsertAggregator.shutdown()

        // Comparing with true turns a missing bundle into false: parameters null gives null ==
        // true, which is false.
        isKickedAway = parameters?.getBoolean("KickedOut", false) == true
        logoutReason = parameters?.getString("LogoutReason").orIfNullOrEmpty("Unspecified")
        Log.v(LOG_TAG, "Kicked away: $isKickedAway")

        // The sequencer runs its steps on this pool, so every step in the first batch can get its
        // own thread.
        val pool = Executors.newFixedThreadPool(20)
        shutdownThreadPool = pool
        val sequencer = Sequencer("Logout", LOG_TAG)
                            .apply { this.threadExecutor = pool }

        sequencer.apply()
        {
            // Both shutdowns are submitted again to the pool, so this step finishes without
            // waiting for them, and the await below does not cover them.
            addStep("DispatchShutDownPush"){
                pool.submit { FirebaseManager.shutdown(context) }
                pool.submit { PushNotificationsHelper.shutdown() }
            }
            addStep("VideoShutdown") { VideoFacade.shutdownVideo(context) }
            addStep("KillFlic") { FlicWrapper.shutdown(context) }
            addStep("PanicCluster")
            {
                PushIncidentBehaviourRules.shutdown()
                CountDownPanicHandler.shutdown()
                // Launched on the UI thread and not awaited, so escort shutdown may finish after
                // the rest of this step.
                launchUI { EscortModel.shutdown() }
                PanicShell.shutdown()
                PanicModel.shutdown()
            }
            addStep("AutoOnScene") { AutoOnSceneEngine.destroy(AutoOnSceneEngine.getInstance(context)) }
            addStep("ShutdownAlertController") { AlertController.getInstance()?.shutdown() }
            addStep("ShutdownIntercom") { IntercomManager.logout() }
            addStep("ShutdownCurtains") { MusScreensModel.shutdown() }
            addStep("ShutdownPTT") { PttModel.getInstance().shutdown() }
        }


        try
        {
            // Suspends until the parallel batch completes. If it or any call after it throws, the
            // remaining calls in this block are skipped.
            sequencer.executeSimultaneously().await()
            killTheBrowser()
            destroyTheService()
            IncommunicadoManager.shutdown(context)
        }

        catch (th: Exception)
        {   Log.printStackTrace(th)  }

        finally
        {  Log.d(LOG_TAG, "Shutdown sequence stages complete")  }

        Query3CachedFetcher.shutdown()
        val configurationStore = ConfigurationStore.getInstance()

        // The same sequencer is reused here for the server logout and monitor shutdown.
        sequencer.apply primary@
        {
            // The store is read here, before the wipe below, because the logout request needs its
            // server details, user id and org id.
            addStep("LogOutFromServer") { logoutFromTheServer(configurationStore) }
            addStep("CommunicationMonitor")
            {
                CommunicationMonitor.shutdown()
                NetworkConnectivityManager.shutdown(context)
            }

            executeAll()
        }

        // Finally, shut down the global callback registrar and wipe all stored data.
        GlobalCallbackRegistrar.shutdown()
        // Wiping happens only after the server logout, which still reads the stored configuration.
        Prefs.obliterateAll(context)
        FileUtils(context).obliterateAll()
        ConfigurationStore.wipeOut(context)

        NotificationsWrapper.removeAllNotifications(context)

        // Closes the current log file before the notification is posted; lines logged in
        // finallyExecute go to the next file.
        Log.finishAndMoveToNextFile()

        if (isKickedAway)
            // Posted last, after all data is wiped, so the notification is the only trace the user
            // sees.
            runMain { NotificationsWrapper.kickedAwayNotification(context) }

    }

    override fun finallyExecute()
    {
        Log.i(LOG_TAG, "Last Logout at ${Date()} - caused by $logoutReason")
        Log.v(LOG_TAG, "<<<<<<<<<<<<<<< Last breath: finished shutdown. KickedAway=$isKickedAway")

        // ExecutorService.shutdown lets tasks already submitted, such as the push shutdowns,
        // finish but rejects new ones.
        JMCoroutines.shutdown()
        JobManager.shutdown()
        shutdownThreadPool?.shutdown()
        // Clearing the field makes a repeated call skip the pool shutdown.
        shutdownThreadPool = null
    }

    /**
     * Destroys the browser. If we have executed all the logout steps (other than logout from the server)
     * then we know that we can destroy the browser.
     */
    private fun killTheBrowser()
    {
        runMain {
            try
            {
                // A fresh browser instance is created only to delete stored web data. Any
                // Throwable is caught and logged so logout continues.
                val browser = BrowserFactory.createBrowser(context, null)
                browser.deleteAllData()
                browser.cleanup()
            }
            catch (pokemon: Throwable)
            {   Log.v(LOG_TAG, "Browser shutdown excepts with $pokemon")  }
        }
    }

    /**
     * Asks the foreground service to destroy itself, then shuts down location tracking.
     */
    private fun destroyTheService()
    {
        // The destroy request is posted to the main thread, so the location shutdown below may run
        // before the service receives it.
        runMain { ContextCompat.startForegroundService(context, Intent(context, ShellService::class.java)
            .setAction(ShellService.DESTROY_YOURSELF_ACTION)) }
        LocationFacade.shutdown(context)
    }

    private fun logoutFromTheServer(configurationStore: ConfigurationStore)
    {
        IncidentDetailsStore.shutdown()
        SystemState.shutdown(context)

        // IncidentDetailsStore and SystemState are shut down in either case; only the network
        // request is skipped for a kicked-away device.
        if (isKickedAway)
            Log.d(LOG_TAG, "No logout when device was kicked away")
        else
        {
            val retcode = Authentication(context).sendLogout(
                configurationStore.serverDetails,
                configurationStore.userId,
                configurationStore.orgId)
            // The result is only logged; a failed logout does not stop the local data wipe that
            // follows.
            Log.d(LOG_TAG, "Logout ${if (retcode.isSuccess) "succeeds" else "fails with ${retcode.errorDescription}"}")
        }
    }
}
