/*
 * Brings the app up. It restores stored configuration, starts connectivity monitoring and checks
 * that the server answers a ping, calling fail with a retriable prognosis if it does not. When
 * IncommunicadoManager allows communication, a Sequencer fetches configuration in two parallel
 * batches, and the upsert jobs in the second batch share an UpsertAggregator whose handle is
 * committed later; otherwise the analytics tracker is killed. Setup then initialises the system
 * state, panic, location, alert, escort, video, Intercom and PTT components, starts the
 * alarm-clock keep-alive sequence and schedules heartbeat logging.
 */
package ae.mivovio.staysafe.stayathome.lifecycle.sequences

import ae.mivovio.staysafe.stayathome.AppHeartbeatTimerReceiver
import ae.mivovio.staysafe.stayathome.controllers.alertctrl.AlertController
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoFacade
import ae.mivovio.staysafe.stayathome.jsbridge.event_handlers.countdown_panic.CountDownPanicHandler
import ae.mivovio.staysafe.stayathome.lifecycle.LifeCycleShell
import ae.mivovio.staysafe.stayathome.lifecycle.sequences.SequenceType.ALARM_CLOCK_KEEP_ALIVE
import ae.mivovio.staysafe.stayathome.model.analytics.GoogleAnalytics
import ae.mivovio.staysafe.stayathome.model.communication.CommunicationMonitor
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.DeviceUpsertData
import ae.mivovio.staysafe.stayathome.model.configuration.UpsertAggregator
import ae.mivovio.staysafe.stayathome.model.configuration.fetchers.ConfigurationBulkFetcher
import ae.mivovio.staysafe.stayathome.model.configuration.fetchers.DynamicStatusesFetcher
import ae.mivovio.staysafe.stayathome.model.configuration.fetchers.LocationPolicyFetcher
import ae.mivovio.staysafe.stayathome.model.configuration.fetchers.UserDetailsFetcher
import ae.mivovio.staysafe.stayathome.model.flic.FlicWrapper
import ae.mivovio.staysafe.stayathome.model.intercom.IntercomManager
import ae.mivovio.staysafe.stayathome.model.location.LocationFacade
import ae.mivovio.staysafe.stayathome.model.mission.IncidentDetailsStore
import ae.mivovio.staysafe.stayathome.model.mobile_user_state.MusScreensModel
import ae.mivovio.staysafe.stayathome.model.panic.EscortModel
import ae.mivovio.staysafe.stayathome.model.panic.PanicModel
import ae.mivovio.staysafe.stayathome.model.panic.PanicShell
import ae.mivovio.staysafe.stayathome.model.pushnotifications.firebase.FirebaseManager
import ae.mivovio.staysafe.stayathome.model.systemstate.AutoOnSceneEngine
import ae.mivovio.staysafe.stayathome.model.systemstate.IncommunicadoManager
import ae.mivovio.staysafe.stayathome.model.systemstate.IncommunicadoManager.ExceptionalReasons.BOOT
import ae.mivovio.staysafe.stayathome.model.systemstate.SystemState
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttHeadphoneSupportMechanism
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel
import ae.mivovio.staysafe.stayathome.ui.notifications.NotificationsWrapper
import ae.mivovio.staysafe.stayathome.utils.connectivity.NetworkAdaptersManager
import ae.mivovio.staysafe.stayathome.utils.connectivity.NetworkConnectivityManager
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchAsync
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.sequencers.Sequencer

import android.app.AlarmManager
import android.content.Context

class SetupSequence(
        context: Context,
        type: SequenceType
) : Sequence(context, type) {
    override suspend fun executeInternal() {
        Log.d(LOG_TAG, "Starting setup")
        ConfigurationStore.restoreAndGet(context)
        NetworkConnectivityManager.getInstance(context)
        NotificationsWrapper.removeKickedAwayNotification(context)

        CommunicationMonitor.start(context)
        LifeCycleShell.getInstance().watchNetwork()
        try {
            // Waits on the ping result. A null future only logs a warning and any exception is
            // ignored, so the reachability check below alone decides whether setup fails.
            CommunicationMonitor.ping(5)?.get()
                    ?: Log.w(LOG_TAG, "Ping not executed")
        } catch (e: Exception) {
        }
        // An unreachable server fails setup with a RETRIABLE prognosis and andTerminate set.
        if (!CommunicationMonitor.isServerReachable()) {
            fail(
                    reason = "No network",
                    andTerminate = true,
                    recoverable = FaultPrognosis.RETRIABLE
            )
        }
        IncommunicadoManager.init(context)

        // Marks the BOOT exceptional state while the basic configuration is invalid. The same call
        // is repeated at the end, so the flag then reflects any configuration fetched in between.
        IncommunicadoManager.setIsInExceptionalState(BOOT, !IncommunicadoManager.isBasicConfigurationValid)
        val upsertAggregator = UpsertAggregator.init()
        // This handle is taken before the upsert jobs are built. It is committed only after the
        // system state and the incident store are initialised, and only if communication was
        // allowed.
        val requestsDiligentCommitHandle = upsertAggregator.oneHandle
        val canCommunicateNow = IncommunicadoManager.canCommunicateNow(context)
        // Without communication nothing is fetched and the analytics tracker is killed instead.
        if (canCommunicateNow) {
            with(
                    Sequencer(
                            name = "Config",
                            logTag = LOG_TAG
                    )
            ) {
                addStep(
                        "Bulk",{
                        ConfigurationBulkFetcher().fetchConfigs(context)
                }
                )
                addStep(
                        "UserDetails",{ UserDetailsFetcher().refreshUserDetails(context) }
                )
                // First batch: Bulk and UserDetails run in parallel and are awaited before any
                // later step is added.
                executeSimultaneously().await()

                addStep(
                        "GpsPolicy",{
                        LocationPolicyFetcher(context).fetchGpsPolicy()
                }
                )
                addStep(
                        "DynamicStatuses",{
                        // preFetchImages runs on whatever fetchDynamicStatuses returns, within the
                        // same step.
                        DynamicStatusesFetcher(context).fetchDynamicStatuses().preFetchImages()
                }
                )


                // The pairs from listOfJobs are added as steps by name and awaited with GpsPolicy
                // and DynamicStatuses in the next executeSimultaneously.
                UpsertAggregator.listOfJobs(
                        "Firebase" to { handle -> FirebaseManager(context).send(handle, null) },
                        "Upsert" to { handle -> DeviceUpsertData().updateDetailsAndDevIdInBackend(context, handle) },
                        "SendMac" to { handle -> NetworkAdaptersManager.create().sendMacToServer(context, handle, true) }
                ).forEach { addStep(it.first, it.second) }

                executeSimultaneously().await()
                // Runs only after both batches have been awaited.
                MusScreensModel.getInstance(context)
                PttModel.getInstance().populateDepartments(false)
            }
        } else GoogleAnalytics.killTracker(context)

        SystemState.getInstance().initIfNeeded(context)
        IncidentDetailsStore.init()
        // The handle may be null, and then nothing is committed.
        if(canCommunicateNow) requestsDiligentCommitHandle?.commit(LOG_TAG)


        PanicShell.getInstance(context).initIfNeeded(context)
        LocationFacade.init(context)
        // Sends a location once LocationFacade has been initialised.
        LocationFacade.get(context).sendBestLocation()

        AutoOnSceneEngine.getInstance(context)
        // getInstance may return null, and then the init is skipped.
        AlertController.getInstance()?.also {
            it.initIfNotAlready(context)
        }

        // PanicModel.getInstance may return null, and then both the system-state update and the
        // call-centre lookup are skipped.
        PanicModel.getInstance(context)?.also {
            it.updateBySystemState()
        }

        PanicModel.getInstance(context)?.also {
            it.findCallCentre()
        }

        // Escort state is restored in a launched coroutine, so setup carries on without waiting
        // for it.
        launchAsync {
            EscortModel.getInstance(context).also {
                it.restoreModel(context)
            }
        }
        VideoFacade().initVideo(context)
        // Without an application, Intercom stays uninitialised and only a warning is logged.
        application?.also {
            IntercomManager.init(it)
        } ?: Log.w(LOG_TAG, "Intercom is not initialised!")
        CountDownPanicHandler.instance.init(context)
        // Starts a separate ALARM_CLOCK_KEEP_ALIVE sequence through LifeCycleShell from within
        // setup.
        LifeCycleShell.getInstance().runSequence(context, ALARM_CLOCK_KEEP_ALIVE)
        FlicWrapper().setup(context)
        PttHeadphoneSupportMechanism.initByModel(context)
        PttModel.getInstance().init(
            context,
            false
        )
        IncommunicadoManager.setIsInExceptionalState(BOOT, !IncommunicadoManager.isBasicConfigurationValid)
        // Heartbeat logging runs every eight hours: AlarmManager.INTERVAL_HOUR is 3,600,000 ms, so
        // the interval passed is 28,800,000 ms.
        AppHeartbeatTimerReceiver.setHeartbeatLogging(context, AlarmManager.INTERVAL_HOUR * 8)
    }
}
