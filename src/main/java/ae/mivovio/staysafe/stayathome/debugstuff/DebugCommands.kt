/*
 * Builds the debug menu's commands, each a public method tagged with DebugEntry, which gives its
 * menu label and performs one diagnostic action through the FragmentActivity passed in. Simple
 * commands act straight away by calling model singletons, system services or Prefs. Others open an
 * AlertDialog and hand its clicks to listeners, runnables or factories held in the private fields
 * below, which often take the activity, a service or the dialog's item list as arguments. Work
 * leaves the caller's thread through JobManager, JMCoroutines, a main-looper Handler or a
 * java.util.Timer. The PTT, overlays and auth submenus are kept in nullable fields, so repeated
 * taps reuse one instance.
 */
package ae.mivovio.staysafe.stayathome.debugstuff

import ae.mivovio.staysafe.stayathome.AppHeartbeatTimerReceiver
import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.controllers.alertctrl.AlertController
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoFacade
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.sequences.VideoSequence
import ae.mivovio.staysafe.stayathome.lifecycle.LifeCycleShell
import ae.mivovio.staysafe.stayathome.lifecycle.sequences.AlarmClockKeepAliveSequence
import ae.mivovio.staysafe.stayathome.model.alert_model.AlertModel
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.debug.DebugErrorActivity
import ae.mivovio.staysafe.stayathome.model.location.LocationFacade
import ae.mivovio.staysafe.stayathome.model.panic.EscortModel
import ae.mivovio.staysafe.stayathome.model.panic.PanicModel
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNData
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PTTPNData
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PushNotificationAnalyser
import ae.mivovio.staysafe.stayathome.model.pushnotifications.VerbosePNData
import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import ae.mivovio.staysafe.stayathome.model.systemstate.IncommunicadoManager
import ae.mivovio.staysafe.stayathome.model.transport.HttpStatistics
import ae.mivovio.staysafe.stayathome.ui.buildingblocks.ImagePicker
import ae.mivovio.staysafe.stayathome.ui.buildingblocks.setMenu
import ae.mivovio.staysafe.stayathome.ui.notifications.NotificationsWrapper
import ae.mivovio.staysafe.stayathome.utils.arithmetics.Dice
import ae.mivovio.staysafe.stayathome.utils.threading.JMCoroutines
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.app.AlertDialog
import android.content.Context.AUDIO_SERVICE
import android.content.Context.CONNECTIVITY_SERVICE
import android.content.Context.POWER_SERVICE
import android.content.Intent
import android.content.Intent.ACTION_SEND
import android.content.Intent.EXTRA_TEXT
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.media.AudioManager
import android.media.AudioManager.STREAM_NOTIFICATION
import android.media.AudioManager.STREAM_RING
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import com.applanga.android.Applanga

import java.io.File
import java.util.Timer

import org.json.JSONException
import org.json.JSONObject

import kotlinx.coroutines.CoroutineScope

/**
 * Holds only the activity and menus built on demand, so one instance can serve every entry; every
 * dialog and toast is shown on this activity.
 */
class DebugCommands(internal val activity: FragmentActivity) {

    companion object {
        private const val LOG_TAG = "DebugMenu"
    }

    // The menu entries' tasks and listeners, each written in its own file of this folder
    private fun invalidatePushTask(token: String): suspend CoroutineScope.() -> Unit = { invalidatePush(token) }
    private fun reRegisterPushTask(): suspend CoroutineScope.() -> Unit = { reRegisterPush() }
    private val deliberateCrashTask: Runnable = DeliberateCrashRunnable
    private val jamTask: Runnable = JamThreadPoolsRunnable
    private val deliberateANRTask: Runnable = DeliberateAnrRunnable
    /**
     * From here on, a `::` constructor reference makes a new listener each time it is called with
     * its arguments, while plain object fields such as deliberateCrashTask share one instance
     * across every use.
     */
    private val shareUserDetailsTask = ::ShareUserDetailsRunnable
    private val hostOkListener = ::PickJsClickListener
    private val runSoundTask = ::PlaySoundRunnable
    private val soundFilesDismiss = DismissClickListener
    private val exterminateListener = ::DeleteSoundFilesClickListener
    private val audioStateListenerTask = ::AudioModeTimerTask
    private val audioModeListener = ::SetAudioModeClickListener
    private val audioModeOk = DoNothingClickListener
    private val videoStageListener = ::VideoStageClickListener
    private val imagePickerCallback = FileUrlLogger
    private val locationBitListener = ::LocationBitClickListener
    private val pttBitListener = ::PttBitClickListener
    private val invalidateTokenListener = ::InvalidateTokenClickListener
    private val immediateSosAlaEscort = StartSosByUserAction
    private val escortSosWith911 = ForceCall911Action
    private val resetForcedCallCentre = ForceCallCentreAction
    private val normalSos = StartSosDefaultAction
    private val setSosCountdown30Sec = CountDownDeadlineAction
    /**
     * Both wrap an escort action for escortMenu; the delayed one passes the body by the named
     * argument f, and the immediate one passes it by position.
     */
    private fun delayedRunner(f: suspend CoroutineScope.() -> Unit) = EscortMenuFactory(f = f)
    private fun runner(f: suspend CoroutineScope.() -> Unit) = EscortMenuImmediateFactory(f)
    private val networkMenuListener = NetworkingMenuNoOpListener
    private val dumpIncidentDetails = IncidentsDumpAction
    private val shutUp = SystemLogOffAction
    private val canLog = SystemLogOnAction

    /**
     * Read once when the object is built; openImagePicker uses it to add its fragment.
     */
    val fragmentManager: FragmentManager = activity.supportFragmentManager

    /**
     * Builds a verbose payload with a fixed tag, incident 1234, no remote action and the stored
     * user id, then shows it through the app's own notification path, as if a real message had
     * arrived.
     */
    @DebugEntry(menuName = "Ping a notification")
    fun pingNotification() {
        val data = VerbosePNData()
        data.setTagName("Tag")
        data.incidentId = 1234
        data.actionType = PNData.RemoteActionType.NONE
        data.userId = ConfigurationStore.instance.userId

        val helper = NotificationsWrapper(activity)
        helper.newMessageNotification(data)
    }

    /**
     * Reads the notification stream's current level, which is an integer index on the device's
     * volume scale, not a percentage.
     */
    @DebugEntry(menuName = "Show notification volume")
    fun toastNotificationVolume() {
        val audio = activity.getSystemService(AUDIO_SERVICE) as AudioManager
        Toast.makeText(activity, "Volume = " + audio.getStreamVolume(STREAM_NOTIFICATION), Toast.LENGTH_SHORT).show()
    }

    /**
     * Sets the notification stream to whatever maximum index the device reports for it; flag 0
     * means no system volume UI is shown.
     */
    @DebugEntry(menuName = "Full volume")
    fun setFullNotificationVolume() {
        val audio = activity.getSystemService(AUDIO_SERVICE) as AudioManager
        audio.setStreamVolume(STREAM_NOTIFICATION, audio.getStreamMaxVolume(STREAM_NOTIFICATION), 0)
        Toast.makeText(activity, "Volume = " + audio.getStreamVolume(STREAM_RING), Toast.LENGTH_SHORT).show()
    }

    /**
     * Feeds AlertModel a bare PNData with only its tag set, so it takes the same entry point a
     * received push would; stopAlarm differs only in the tag.
     */
    @DebugEntry(menuName = "Start alarm")
    fun startAlarm() {
        val data = PNData()
        data.setTagName("mmis_102")
        AlertModel.getInstance().onPushNotification(data)
    }

    @DebugEntry(menuName = "Stop alarm")
    fun stopAlarm() {
        val data = PNData()
        data.setTagName("mmis_110")
        AlertModel.getInstance().onPushNotification(data)
    }

    /**
     * The token is read with "" as the default, so on a device with no stored token the task is
     * launched with an empty string.
     */
    @DebugEntry(menuName = "FCM: Invalidate push token")
    fun invalidatePush() {
        val token = Prefs.read(activity, "FCM_TOKEN_KEY", "")
        JMCoroutines.launch(invalidatePushTask(token))
    }

    @DebugEntry(menuName = "FCM: Re-register push")
    fun reRegisterPush() {
        JMCoroutines.launch(reRegisterPushTask())
    }

    /**
     * The crash task is posted to the main looper 500 ms later, so this click handler returns and
     * the menu closes before the task runs.
     */
    @DebugEntry(menuName = "*** CRASH ***")
    fun deliberateCrash() {
        Handler(Looper.getMainLooper()).postDelayed(deliberateCrashTask, 500)
    }

    /**
     * The range 0..99 is inclusive, so exactly 100 copies of the same runnable are queued on
     * JobManager in a row.
     */
    @DebugEntry(menuName = "*** CRASH BY JAMMING ***")
    fun jamTheThreadPools() {
        for (i in 0..99) {
            JobManager.submit(jamTask)
        }
    }

    @DebugEntry(menuName = "*** ANR ***")
    fun deliberateANR() {
        JobManager.postMain(deliberateANRTask, 500)
    }

    /**
     * Runs the full system shutdown on the main thread, naming this class as the caller in its
     * last argument.
     */
    @DebugEntry(menuName = "Simulate kick away")
    fun simulateKickAway() {
        JobManager.runMain { LifeCycleShell.instance.shutdownSystem(activity, true, "DebugCommands") }
    }

    /**
     * The runnable is built with this DebugCommands instance and runs through JobManager, off the
     * click handler.
     */
    @DebugEntry(menuName = "Share user details")
    fun shareUserDetails() {
        JobManager.submit(shareUserDetailsTask(this))
    }

    /**
     * Sends HttpStatistics' text summary to any app that handles ACTION_SEND with text/plain; the
     * new-task flag lets startActivity work when called from the main-thread runnable.
     */
    @DebugEntry(menuName = "Mail statistics")
    fun mailStatistics() {
        JobManager.runMain {
            activity.startActivity(Intent(ACTION_SEND)
                    .setFlags(FLAG_ACTIVITY_NEW_TASK)
                    .setType("text/plain")
                    .putExtra(EXTRA_TEXT, HttpStatistics.instance.summary()))
        }
    }

    /**
     * The layout is inflated with no parent, pre-filled with a default host, and the OK button's
     * listener gets the EditText itself, so it reads whatever the user has typed when it is
     * clicked.
     */
    @DebugEntry(menuName = "Make JS pick from server")
    fun pickJsFromServer() {
        val ad = AlertDialog.Builder(activity)
                .setView(View.inflate(activity, R.layout.debug_alternative_server, null)?.also {
                    val jsAddress = it.findViewById<EditText>(R.id.debug_alternative_host_ip)
                    Applanga.setText(jsAddress, "http://10.0.0.20:8000")
                    it.findViewById<View>(R.id.debug_alternative_host_ok).setOnClickListener(hostOkListener(jsAddress))
                })
        ad.show()
    }

    /**
     * The stored value is the inverse of what canCommunicateNow reports right now; for example, if
     * it reports true, false is written and "Incommunicado" is shown. The toast is posted to the
     * main thread, while the write happens on the calling thread.
     */
    @DebugEntry(menuName = "Toggle Incommunicado")
    fun toggleIncommunicado() {
        val comm = IncommunicadoManager.canCommunicateNow(activity).not()
        JobManager.runMain {
            Toast.makeText(activity, if (comm) "Comm" else "Incommunicado", Toast.LENGTH_LONG).show()
        }
        Prefs.write(activity, "AllowCommunicationOnRoutine", comm)
    }

    /**
     * Opens a different settings screen depending on whether the app is already exempt from
     * battery optimisation.
     */
    @DebugEntry(menuName = "Doze handler")
    fun setDoze() {
        val intent = Intent()
        val packageName = activity.packageName
        val pm = activity.getSystemService(POWER_SERVICE) as PowerManager
        // Already exempt: open the general exemption list, which needs no package data. Otherwise
        // ask for this package alone through a package: URI.
        if (pm.isIgnoringBatteryOptimizations(packageName))
            intent.action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
        else {
            intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            intent.data = Uri.parse("package:$packageName")
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        activity.startActivity(intent)
    }

    /**
     * Reads with default false, so the first tap on a fresh install writes true and shows
     * "DISABLED"; each later tap flips the value.
     */
    @DebugEntry(menuName = "Disable PIN code security")
    fun inhibitPinCodeSecurity() {
        val inhibit = Prefs.read(activity, "ForceNoPatternCodePrefKey", false)
                .not()
        Prefs.write(activity, "ForceNoPatternCodePrefKey", inhibit)
        Toast.makeText(activity, "PIN CODE " + if (inhibit) "DISABLED" else "Enabled", Toast.LENGTH_SHORT).show()
    }

    /**
     * Builds a fixed PTT payload as JSON and runs it through the same analyser path that handles a
     * received PTT push.
     */
    @DebugEntry(menuName = "PTT - show invitation")
    @Throws(JSONException::class)
    fun pttShowInvitation() {
        val map = HashMap<String, String>()
        val json = JSONObject("{\n" +
                "  \"ptt_invite_creation_time\": \"4/11/2018 11:55:20 AM\",\n" +
                "  \"ptt_group_id\": \"0a93a1c3-1d48-4b96-8eff-c728fac59c30\",\n" +
                "  \"Display\": \"Popup\",\n" +
                "  \"ptt_group_name\": \"sh02 Sanity + 1\",\n" +
                "  \"ptt_action_type\": \"UserJoined\",\n" +
                "  \"o\": \"mmis_150\",\n" +
                "  \"Id\": \"201008\",\n" +
                "  \"oid\": \"848\",\n" +
                "  \"ptt_channel_id\": \"8a230868-009c-4703-bf2f-a71e0a012de8\"\n" +
                "}\n")
        // Copies every JSON key into a String map with getString, which is the form the PTTPNData
        // constructor takes.
        json.keys().forEach { key -> map.put(key, json.getString(key)) }
        PushNotificationAnalyser(activity).processPtt(PTTPNData(map))
    }

    /**
     * Plays every cached sound file, each one on its own delayed main-thread post.
     */
    @DebugEntry(menuName = "Sound - Randomly play sounds")
    fun runSounds() {
        val soundDir = AlertController.getSoundsPath(activity, false)
        // list() returns null when the folder is missing or cannot be read; that case becomes an
        // empty list, so nothing is scheduled.
        val sounds = soundDir.list()?.map { Uri.fromFile(File(soundDir, it)) } ?: listOf()
        for (sound in sounds) {
            // Each file gets its own delay drawn by Dice.toss from 200..2000, so the sounds
            // overlap in a random order instead of playing one after another.
            JobManager.postMain(runSoundTask(sound), Dice.toss(200..2000))
        }
    }

    /**
     * Lists the cached sound files; tapping one plays it as a ringtone, and the negative button
     * hands the folder to the delete listener.
     */
    @DebugEntry(menuName = "Sound - All my sounds")
    fun soundFiles() {
        val soundDir = AlertController.getSoundsPath(activity, false)
        val sounds = ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1)
        // A missing folder gives an empty array, so the dialog opens with no items and does not
        // fail.
        sounds.addAll(*(soundDir.list() ?: arrayOf<String>()))
        AlertDialog.Builder(activity)
                .setTitle("Cached sounds")
                .setAdapter(sounds) { _, which ->
                    val soundName = sounds.getItem(which)
                    // getItem can return null, so a tap that does not map to a row plays nothing.
                    if (soundName != null) {
                        val ring = RingtoneManager.getRingtone(activity, Uri.fromFile(File(soundDir, soundName)))
                        ring.play()
                    }
                }
                .setPositiveButton(android.R.string.ok, soundFilesDismiss)
                .setNegativeButton("Exterminate!", exterminateListener(soundDir))
                .show()
    }

    /**
     * Switches the alarm-clock keep-alive sequence to its short periods for the rest of the
     * process; nothing here switches it back.
     */
    @DebugEntry(menuName = "KeepAlive On Caffeine")
    fun keepAliveOnSteroids() {
        AlarmClockKeepAliveSequence.useShortPeriods()
    }

    @DebugEntry(menuName = "Location - Stats")
    fun locationStatistics() {
        AlertDialog.Builder(activity)
                .setTitle("Location Statistics")
                .setMessage(LocationFacade.get(activity).statistics().toString())
                .show()
    }

    /**
     * Sends the best location with forcing, minor-change sending and policy bypass all set on the
     * facade's builder before sendBestLocation runs.
     */
    @DebugEntry(menuName = "Location - just send")
    fun sendLocation() {
        with(LocationFacade.get(activity)) {
            setForceCurrentLocation(true)
                    .setSendMinorChanges(true)
                    .setIgnorePolicy(true)
                    .sendBestLocation()
        }
    }

    /**
     * Same as sendLocation except that minor changes are not switched on here, so the facade keeps
     * whatever minor-change setting it already has.
     */
    @DebugEntry(menuName = "Location - send no forcing")
    fun sendLocationIfNotMinor() {
        with(LocationFacade.get(activity)) {
            setForceCurrentLocation(true)
                    .setIgnorePolicy(true)
                    .sendBestLocation()
        }
    }

    /**
     * Same toggle pattern as the PIN entry: default false, the first tap writes true and reports
     * the watchdog as disabled.
     */
    @DebugEntry(menuName = "Location - toggle watchdog")
    fun toggleLocationWatchdog() {
        val disable = Prefs.read(activity, "DISABLE_LOCATION_WD", false).not()
        Prefs.write(activity, "DISABLE_LOCATION_WD", disable)
        Toast.makeText(activity, "WATCH DOG IS " + if (disable) "DISABLED" else "enabled", Toast.LENGTH_LONG).show()
    }

    /**
     * Passes 10000L as the heartbeat logging setting for the whole app.
     */
    @DebugEntry(menuName = "Heartbeat Logging - Caffeine mode")
    fun heartbeatCaffeineMode() {
        AppHeartbeatTimerReceiver.setHeartbeatLogging(activity, 10000L)
    }

    @DebugEntry(menuName = "Video - verbose mode")
    fun verboseMode() {
        VideoSequence.verbose(true)
    }

    @DebugEntry(menuName = "Audio - register state listener")
    fun regAudioStateListener() {
        val audio = activity.getSystemService(AUDIO_SERVICE) as AudioManager
        // java.util.Timer runs the task first after 10 ms and then every 200 ms, five times a
        // second, on the timer's own thread; each tap makes a new Timer, so a second tap starts a
        // second poller.
        Timer().schedule(audioStateListenerTask(audio), 10, 200)
    }

    @DebugEntry(menuName = "Audio - setMode")
    fun setAudioMode() {
        // Maps the mode constants to labels for the dialog; any value not listed, including a mode
        // added in a later platform, shows as "???".
        val modeName: (Int) -> String = { mode ->
            when (mode) {
                AudioManager.MODE_CALL_SCREENING -> "CALL_SCREENING"
                AudioManager.MODE_CURRENT -> "CURRENT"
                AudioManager.MODE_INVALID -> "INVALID"
                AudioManager.MODE_IN_CALL -> "IN_CALL"
                AudioManager.MODE_IN_COMMUNICATION -> "IN_COMMUNICATION"
                AudioManager.MODE_NORMAL -> "NORMAL"
                AudioManager.MODE_RINGTONE -> "RINGTONE"
                else -> "???"
            }
        }
        // CALL_SCREENING is named by modeName but is not offered here, so it can appear in the
        // title but cannot be selected.
        val modes = arrayOf(AudioManager.MODE_INVALID
                , AudioManager.MODE_CURRENT
                , AudioManager.MODE_NORMAL
                , AudioManager.MODE_RINGTONE
                , AudioManager.MODE_IN_CALL
                , AudioManager.MODE_IN_COMMUNICATION)
        val audio = activity.getSystemService(AUDIO_SERVICE) as AudioManager
        AlertDialog.Builder(activity)
                .setTitle("Audio mode = " + modeName(audio.mode))
                .setSingleChoiceItems(Array(modes.size, { i -> modeName(modes[i]) }), modes.indexOf(audio.mode), audioModeListener(audio, modes))
                .setPositiveButton("Ok", audioModeOk)
                .show()
    }

    /**
     * Each stage runs one VideoFacade call, and the dialog title shows the facade's current state
     * when it opens.
     */
    @DebugEntry(menuName = "Video goToStage")
    fun videoGoToStage() {
        val video = VideoFacade()
        // HashMap keeps no order, so the keys start with digits and are sorted below; "1.
        // Initialise" through "5. Continue archived" then appear in that order.
        val stages = HashMap<String, () -> Unit>()
        stages["1. Initialise"] = { video.initVideo(activity) }
        stages["2. STOP"] = { video.stopVideoIfRunning(activity) }
        stages["3. START"] = { video.startVideo(activity, -1) }
        stages["4. Archive"] = { video.prepareForRecording(activity) }
        stages["5. Continue archived"] = { video.continuePreparedVideoSequence(activity, -1) }
        // The same sorted array goes to the dialog and to the listener, so the index the dialog
        // reports picks the matching stage.
        val stageNames = stages.keys.sorted().toTypedArray()
        AlertDialog.Builder(activity)
                .setTitle(VideoFacade.state.name)
                .setSingleChoiceItems(stageNames, -1, videoStageListener(stages, stageNames))
                .show()
    }

    /**
     * Adds the picker fragment to the main content container with the tag "Picker" and puts the
     * transaction on the back stack, so Back removes it; the callback is set before commit so it
     * is in place when the fragment starts.
     */
    @DebugEntry(menuName = "Image Picker")
    fun openImagePicker() {
        val transaction = fragmentManager.beginTransaction()
        val picker = ImagePicker()
        picker.callback = imagePickerCallback
        transaction.add(R.id.mainContentContainer, picker, "Picker")
                .addToBackStack("Picker")
                .commit()
    }

    /**
     * The titles are sorted BitMenu keys, and the listener gets both the map and this array to
     * turn the tapped index back into an option.
     */
    @DebugEntry(menuName = "Location BIT")
    fun locationBit() {
        val options = BitMenu(activity).items
        val titles = options.keys.sorted().toTypedArray()
        AlertDialog.Builder(activity)
                .setItems(titles, locationBitListener(options, titles))
                .show()
    }

    /**
     * Holds the PTT submenu between taps; PttBit calls the lambda given to its constructor to
     * clear this field, and the next tap then builds a fresh one.
     */
    private var pttMenu: PttBit? = null
    @DebugEntry(menuName = "PTT")
    fun pttBit() {
        val bit = pttMenu ?: PttBit(activity) { pttMenu = null }.also { pttMenu = it }
        AlertDialog.Builder(activity).setItems(bit.keys, pttBitListener(bit)).show()
    }

    private var overlaysMenu: OverlaysMenu? = null
    @DebugEntry(menuName = "Overlays menu")
    fun overlaysMenu() {
        val menu = overlaysMenu ?: OverlaysMenu(activity) { overlaysMenu = null }.also { overlaysMenu = it }

        // Clicks go through the field, not the local menu, so a menu that cleared itself before
        // the click is skipped, and nothing runs.
        AlertDialog.Builder(activity)
                .setItems(menu.keys) { _, position -> overlaysMenu?.execute(position) }
                .show()
    }

    @DebugEntry(menuName = "Permission - set up")
    fun permissionSetup() {
        activity.startActivity(Intent(activity, DebugPermissionSetupActivity::class.java))
    }

    /**
     * Unlike the PTT and overlays menus, this one is given no clearing callback, so once built it
     * stays for the life of this DebugCommands.
     */
    private var authBit : AuthBit? = null
    @DebugEntry(menuName = "Auth menu")
    fun invalidateToken() {
        val bit = authBit ?: AuthBit(activity).also { authBit = it }
        AlertDialog.Builder(activity).setItems(bit.keys, invalidateTokenListener(bit)).show()
    }

    @DebugEntry(menuName = "Show debug dialogue")
    fun showDebugErrorMessage() {
        DebugErrorActivity.showWithStackTrace(activity, "Testing, testing")
    }

    @DebugEntry(menuName = "Unit Check in/out menu")
    fun unitCheckinMenu() {
    }

    /**
     * mapOf keeps insertion order, so the entries are handed to setMenu in the order written; the
     * two countdown entries do nothing when PanicModel.getInstance returns null.
     */
    @DebugEntry(menuName = "SOS menu")
    fun sosMenu() {
        mapOf(
                "Immediate SOS A-la-Escort" to immediateSosAlaEscort,
                "Escort SOS with 911" to escortSosWith911,
                "Reset forced call centre" to resetForcedCallCentre,
                "Normal SOS" to normalSos,
                "Set SOS countdown to 30sec" to setSosCountdown30Sec,
                "Countdown: Brace for SOS" to { PanicModel.getInstance(activity)?.reportWaitingForExternalSos() },
                "Countdown: Back to routine" to { PanicModel.getInstance(activity)?.reportWaitingForExternalSos(false) }
        ).run { AlertDialog.Builder(activity).setMenu(this).show() }
    }

    /**
     * The first two entries are wrapped by delayedRunner and the two scheduling entries by runner;
     * "Make verbose" is a plain lambda that sets a static flag and shows a toast.
     */
    @DebugEntry(menuName = "Escort menu")
    @Suppress("RedundantLambdaArrow")
    fun escortMenu() {
        AlertDialog.Builder(activity).setMenu(
                "Send warning in 1s" to delayedRunner { EscortModel.getInstance(activity).onWarningTime(activity) },
                "Start SOS in 1s" to delayedRunner { EscortModel.getInstance(activity).onTimeUp(activity) },
                "Schedule to 10sec" to runner { EscortModel.getInstance(activity).startOrModifyEscort(TimeCalc.currMs() + 10000) },
                "Start void escort" to runner { EscortModel.getInstance(activity).startOrModifyEscort(TimeCalc.currMs() - 10000) },
                "Make verbose" to {
                    EscortModel.verbose = true; Toast.makeText(activity, "Toast is now verbose", Toast.LENGTH_LONG).show()
                }
        ).show()
    }

    @DebugEntry(menuName = "Connectivity")
    fun networkingMenu() {
        val cm = activity.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

        // Below Lollipop the array is empty, so the capabilities dialog opens with no rows.
        val networks = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
                val capabilities = listOf(
                        NetworkingMenuCapability(NetworkCapabilities.TRANSPORT_CELLULAR, "Cell"),
                        NetworkingMenuCapability(NetworkCapabilities.TRANSPORT_WIFI, "WiFi"),
                        NetworkingMenuCapability(NetworkCapabilities.TRANSPORT_BLUETOOTH, "BT"),
                        NetworkingMenuCapability(NetworkCapabilities.TRANSPORT_ETHERNET, "Eth"),
                        NetworkingMenuCapability(NetworkCapabilities.TRANSPORT_VPN, "VPN")
                )
                // Each network becomes one row naming the network and its matching transports
                // joined by commas; a network with only cellular and VPN transports shows as
                // "<network> : Cell,VPN", and one with none of the five shows nothing after the
                // colon.
                cm.allNetworks
                        .filterNotNull()
                        .map { Pair(it, cm.getNetworkCapabilities(it)) }
                        .map { "${it.first} : ${capabilities.filter { cap -> it.second.hasTransport(cap.capability) }.joinToString(",", transform = CapabilityNameSelector)}" }
                        .toTypedArray()
            }
            else -> arrayOf()
        }

        // The list is built before the menu opens, so it shows the networks as they were when this
        // entry was tapped, not when the submenu item is chosen.
        mapOf("Network Capabilities" to {
            AlertDialog.Builder(activity).setItems(networks, networkMenuListener).show()
        }).run { AlertDialog.Builder(activity).setMenu(this).show() }
    }

    @DebugEntry(menuName = "Incidents menu")
    fun incidentsMenu() {
        // A one-entry submenu; the dump itself is done by the shared IncidentsDumpAction.
        AlertDialog.Builder(activity).setMenu("Dump IncidentDetailsStore" to dumpIncidentDetails).show()
    }

    @DebugEntry(menuName = "Logs")
    fun logMenu() {
        // Two shared actions for switching system logging off and back on; nothing here keeps them
        // in step, so either can be chosen at any time.
        AlertDialog.Builder(activity).setMenu(
                "SHUT UP!" to shutUp,
                "Can log" to canLog
        ).show()
    }
}
