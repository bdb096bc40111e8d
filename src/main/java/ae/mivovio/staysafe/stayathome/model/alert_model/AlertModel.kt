/*
 * Singleton that turns push-notification events into sounds played through a weakly held
 * AlarmInterface, over two channels. Incident alarms are tracked per incident in alarmSetOn and
 * repeated by alarmTimer until the expiration manager reports that the last incident has expired.
 * Message dings of priority 1 or more repeat on dingTimer while their ids stay in
 * scheduledDingJobs. initIfNotAlready must run first to create the expiration manager, and
 * shutdown resets everything so it can run again. The synchronized methods and both timer tasks
 * lock the same instance monitor.
 */
package ae.mivovio.staysafe.stayathome.model.alert_model

import ae.mivovio.staysafe.stayathome.model.consts.CommonConsts.MmisCodes
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNData
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PushIncidentBehaviourRules
import ae.mivovio.staysafe.stayathome.ui.notifications.NotificationsWrapper
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc
import ae.mivovio.staysafe.stayathome.utils.timer.SafeTimer

import android.content.Context

import java.lang.ref.WeakReference
import java.util.Date
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.atomic.AtomicBoolean

class AlertModel private constructor() {
    private var contextRef: WeakReference<Context?>? = null
    /**
     * Weak, so a collected interface makes every sound request a silent no-op.
     */
    private var alarmInterfaceRef: WeakReference<AlarmInterface?>? = null
    private var dingTimer: SafeTimer? = null
    private val isInitialised: AtomicBoolean = AtomicBoolean(false)

    /**
     * Maps incident id to the wall-clock ms of its last alarm; non-empty means an incident alarm
     * is active.
     */
    private val alarmSetOn: ConcurrentHashMap<Long, Long> = ConcurrentHashMap()
    private var alarmTimer: SafeTimer? = null

    /**
     * Message ids still nagging; once empty, the ding timer stops itself on its next tick.
     */
    private val scheduledDingJobs: ConcurrentSkipListSet<Long> = ConcurrentSkipListSet()
    /**
     * Milliseconds, shared by the alarm and ding timers; default 30 s.
     */
    private var alarmTimePeriod: Long = 30000L
    /**
     * Time the latest new message id was added; repeating dings stop one hour after it.
     */
    private var lastScheduledDing: Long = 0

    private var expirationManager: IncidentExpirationManager? = null

    companion object {
        private const val LOG_TAG = "AlertModel"
        val instance:AlertModel by lazy {
             AlertModel()
        }
        @JvmName("instanceOf")
        fun getInstance(): AlertModel {
            return instance
        }
        /**
         * Milliseconds added before the first repeat of an incident alarm.
         */
        private const val ALARM_GRACE_PERIOD = 1000
        private const val MIN_INTERVAL_SEC_BETWEEN_ALARMS_OF_SAME_INCIDENT = 3
    }

    private fun getContext(): Context? {
        return contextRef?.get()
    }

    fun setAlarmInterface(alarmInterface: AlarmInterface): AlertModel {
        alarmInterfaceRef = WeakReference(alarmInterface)
        return this
    }

    /**
     * Takes seconds and stores ms, e.g. 30 becomes 30000.
     */
    fun setAlarmTimePeriod(alarmTimePeriodSec: Long) {
        alarmTimePeriod = alarmTimePeriodSec * 1000
    }

    /**
     * Tags not listed below are ignored.
     */
    fun onPushNotification(pnData: PNData) {
        when (pnData.tagNumber){
            MmisCodes.NEW_INCIDENT_REQUEST -> {
                    expirationManager?.addIncident(pnData.incidentId, pnData.timeLeft)
                    expirationManager?.register(this::onExpiration)

                    // A NO_NOTIFICATION incident is still tracked for expiry but makes no sound.
                    if(!PushIncidentBehaviourRules.instance.has(pnData.incidentId,PushIncidentBehaviourRules.Rules.NO_NOTIFICATION))
                        setAlarmOn(pnData.incidentId,pnData.priority)
                }

            MmisCodes.INCIDENT_CLOSE -> {
                    expirationManager?.removeIncident(pnData.incidentId)
                    // Clears every active incident alarm, not only this incident's.
                    turnAlarmOff()
                    ding(AlertSoundType.INCIDENT_CLOSED)
                }

            MmisCodes.MESSAGE_PUSH -> messageDing(pnData.testId,pnData.testPriority)

            MmisCodes.MISSION_USER_CANCELLED -> {
                    expirationManager?.removeIncident(pnData.incidentId)
                    turnAlarmOff()
                    ding(AlertSoundType.INCIDENT_CLOSED)
                }

            MmisCodes.MISSION_DETAILS_UPDATE, MmisCodes.MISSION_LOCATION_UPDATE -> {
                // Every update dings, but only a manual status update also silences the alarm.
                if(pnData.updateType == PNData.UpdateType.MANUAL_STATUS)
                    turnAlarmOff()
                ding(AlertSoundType.INCIDENT_UPDATED)
            }
        }

    }

    fun initIfNotAlready(context: Context): AlertModel {
        // Only the first call after construction or shutdown stores a context; later contexts are
        // ignored.
        if (isInitialised.compareAndSet(false, true)) {
            contextRef = WeakReference(context.applicationContext)
            expirationManager = IncidentExpirationManager(context)
        }
        return this
    }

    fun stopNaggingAboutMessage(messageId: Long): Boolean
    {
        // True only if the id was still scheduled.
        return scheduledDingJobs.remove(messageId)
    }

    @Synchronized
    private fun messageDing(messageId:Long, priority:Int) {
        // Priority 0 or below dings once and is never tracked.
        if(priority< 1) {
            Log.v(LOG_TAG,"Message alarm - Low priority, Dinging once")
            ding(AlertSoundType.NEW_MESSAGE)
            return
        }

        ding(AlertSoundType.NEW_MESSAGE_P1)

        // A duplicate id leaves the timer and the one-hour window unchanged.
        val added = scheduledDingJobs.add(messageId)
        Log.v(LOG_TAG,"Message alarm - New schedule? ${added}")
        if(added) {
            // One timer serves all message ids; a new one starts only when none is running.
            val timer = dingTimer

            if (timer == null || !timer.isValid()) { //alarmTimePeriod is in ms; only periods up to 1 hour get a repeating ding timer
                if( (0..3600*1000).contains(alarmTimePeriod)) {
                    val newDingTimer = SafeTimer()
                    newDingTimer.schedule(
                        RepeatingDingTimerTask(),
                        alarmTimePeriod,
                        alarmTimePeriod
                    )
                    dingTimer = newDingTimer
                    Log.v(
                        LOG_TAG,
                        "Message alarm - Scheduling to now+${alarmTimePeriod}"
                    )
                }
            }
            // Restarts the one-hour window checked by RepeatingDingTimerTask.
            lastScheduledDing = TimeCalc.currMs()
        }
    }

    /**
     * Plays once, with no repeat and no lock.
     */
    fun ding(type:AlertSoundType) {
        alarmInterfaceRef?.get()?.playSound(type) }

    @Synchronized
    private fun setAlarmOn(incidentId:Long, priority:Int) {
        // E.g. the same incident arriving 2 s after its last alarm is ignored; after 3 s it alarms
        // again.
        val priorIssueTime = alarmSetOn[incidentId]
        // A new incident alarms; a repeat of the same incident alarms again only once 3 s have
        // passed since its last alarm. Repeats within that window are ignored.
        val success = priorIssueTime == null || TimeCalc.secSince(priorIssueTime) >= MIN_INTERVAL_SEC_BETWEEN_ALARMS_OF_SAME_INCIDENT
        Log.v(LOG_TAG,"Setting alarm on. Success = $success")
        if(success) {
            alarmSetOn[incidentId] = System.currentTimeMillis()
            callTheAlarmCallback(AlertSoundType.forIncidentPriority(priority))

            Log.v(LOG_TAG,"Alarm period = ${alarmTimePeriod}")
            // Replacing the timer restarts the repeat cycle from the newest incident.
            alarmTimer?.stop()
            alarmTimer = SafeTimer()
            // E.g. 30000 ms is in range, so the first repeat comes at 31000 ms and then every
            // 30000 ms; 5000 ms falls outside.
            if(alarmTimePeriod in (10*1000..6*3600*1000L)) {
                alarmTimer?.schedule(
                    RepeatingAlarmTimerTask(),
                    ALARM_GRACE_PERIOD + alarmTimePeriod,
                    alarmTimePeriod
                )
            }
            else{
                // Period out of range: fire once only
                alarmTimer?.schedule(RepeatingAlarmTimerTask(), alarmTimePeriod.coerceAtLeast(1000L) + ALARM_GRACE_PERIOD)
            }
        }
    }

    @Synchronized
    fun turnAlarmOff(): Boolean {
        // Without an active incident, the timer and the sound are left untouched and false is
        // returned.
        val success = alarmSetOn.isNotEmpty()
        this.alarmSetOn.clear()
        if(success) {
            expirationManager?.clean()
            alarmTimer?.stop()
            alarmTimer = null
            callTheAlarmCallback(AlertSoundType.SILENCE)
        }
        Log.v(LOG_TAG,"Setting alarm off; success = $success")
        return success
    }


    private fun callTheAlarmCallback(soundId: AlertSoundType) {
        // Nothing happens if the interface has been collected.
        val alarmInterface = alarmInterfaceRef?.get() ?: return
        if (soundId != AlertSoundType.SILENCE)
            alarmInterface.playSound(soundId)
        else
            alarmInterface.silence()
    }

    @Synchronized
    fun shutdown() {
        // isInitialised is reset last so the next initIfNotAlready builds a fresh expiration
        // manager.
        expirationManager?.shutdown()
        scheduledDingJobs.clear()
        killTheDingTimer()
        turnAlarmOff()
        isInitialised.set(false)
    }




    @Synchronized
    private fun killTheDingTimer() {
        dingTimer?.stop()
        dingTimer = null
    }

    /**
     * Any event but ALARM_SHOULD_END removes the incident's notification; nothing happens if the
     * context is gone.
     */
    private fun onExpiration(whatHappened: IncidentExpirationManager.Event, incidentId:Long) {
        val context = getContext()
        if (context != null) {
            if (whatHappened != IncidentExpirationManager.Event.ALARM_SHOULD_END)
                NotificationsWrapper(context).removeNotification(incidentId)
        }
    }

    private inner class RepeatingDingTimerTask : TimerTask() {

        /**
         * Read only for the log line.
         */
        internal var lastTimerExpirationTs: Long = 0

        override fun run() {
            Log.d(LOG_TAG,"${scheduledDingJobs.size} Ding Jobs")
            synchronized(this@AlertModel) {
                // If either check fails the timer kills itself, e.g. two ids pending but the last
                // added 61 min ago.
                if (scheduledDingJobs.isNotEmpty() &&
                    TimeCalc.msSince(lastScheduledDing) <= 3600*1000L) {
                    Log.d(LOG_TAG, "Ding timer shots after ${TimeCalc.msSince(lastTimerExpirationTs)}")
                    ding(AlertSoundType.NEW_MESSAGE_SNOOZING)
                    lastTimerExpirationTs = TimeCalc.currMs()
                } else {
                    Log.d(LOG_TAG, "Stopping the ding timer")
                    killTheDingTimer()
                }
            }
        }
    }

    private inner class RepeatingAlarmTimerTask : TimerTask() {

        override fun run() {
            val timeLeftRounded = expirationManager?.lastIncidentAlarmExpiration()

            Log.v(LOG_TAG,"repeating alarm timer task: Should expire at ${if(timeLeftRounded == null) "Now" else Date(timeLeftRounded).toString()}")
            // A null expiration counts as 0, so the alarm turns off; otherwise it snoozes until
            // the expiration time passes.
            if (System.currentTimeMillis() < (timeLeftRounded?: 0))
                callTheAlarmCallback(AlertSoundType.NEW_INCIDENT_SNOOZING)
            else
                turnAlarmOff()
        }
    }

}
