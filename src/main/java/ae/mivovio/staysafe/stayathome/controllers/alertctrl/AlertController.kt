/*
 * Plays alert tones and vibrations and keeps the user's alert sound configuration, with its
 * downloaded sound files, in step with the server. A singleton is created on demand and set up
 * once by initIfNotAlready. Setup loads the stored configuration under the shared read-write lock,
 * hands a TonePlayListener to AlertModel and starts background downloads of the catalogue and the
 * user's sounds. AlertModel calls playSound or silence through that listener. playSound picks a
 * downloaded file or a built-in fallback and queues a request, which a LooperThread drains onto
 * one MediaPlayer per stream type, retrying a busy player after one second. Server changes to the
 * configuration are merged under the write lock and saved to Prefs as JSON.
 */
package ae.mivovio.staysafe.stayathome.controllers.alertctrl

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.alert_model.AlarmInterface
import ae.mivovio.staysafe.stayathome.model.alert_model.AlertCatalogue
import ae.mivovio.staysafe.stayathome.model.alert_model.AlertConfiguration
import ae.mivovio.staysafe.stayathome.model.alert_model.AlertModel
import ae.mivovio.staysafe.stayathome.model.alert_model.AlertSoundType
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import ae.mivovio.staysafe.stayathome.model.transport.Downloader
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.utils.assets.AssetUtils
import ae.mivovio.staysafe.stayathome.utils.exceptions.CaughtException
import ae.mivovio.staysafe.stayathome.utils.files.FileCopier
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.json.Jsonable
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.regexp.RegExpFind
import ae.mivovio.staysafe.stayathome.utils.strings.StrUtils
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.threading.LooperThread
import ae.mivovio.staysafe.stayathome.utils.threading.Stopwatch
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc
import ae.mivovio.staysafe.stayathome.utils.uri.UriUtils
import ae.mivovio.staysafe.stayathome.utils.vibration.VibrationPatternCompiler

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Pair

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantReadWriteLock

import org.json.JSONObject

/**
 * Handle all playback and caching of alert ringtones
 */
class AlertController private constructor() {
    /**
     * Both patterns are compiled once per instance. playSound uses the solo pattern for ding sound
     * types and the other one for everything else, and always passes repeat index -1, so a pattern
     * plays once.
     */
    private val vibrationPattern = VibrationPatternCompiler().compile(" * * * o ")
    private val soloDingPattern = VibrationPatternCompiler().compile(" * - ")

    /**
     * A single listener is handed to AlertModel in initIfNotAlready and forwards its alarm
     * callbacks to this controller.
     */
    private val tonePlayListener = TonePlayListener()

    /**
     * Makes the setup body of initIfNotAlready run once per instance, even under concurrent calls.
     * shutdown never resets it, so a shut-down instance cannot be initialised again.
     */
    private val isInitialised = AtomicBoolean(false)
    /**
     * Holds the application context weakly. Once it is cleared, currentContext is null and most
     * methods fall back to no-ops or defaults; for example, volume returns -1.
     */
    private var contextRef: WeakReference<Context>? = null
    private val currentContext: Context? get() = contextRef?.get()

    /**
     * Pairs a stream's MediaPlayer with a busy flag. tryLock succeeds only for the caller that
     * flips the flag from false to true. The flag is cleared by the completion and error
     * listeners, by the stop marker and by the final sweep in playToneWithMediaPlayer.
     */
    data class PlayerDescriptor(
        val player: MediaPlayer, val lock: AtomicBoolean
    ) {
        // A new descriptor starts unlocked, so the first request on a stream can claim it.
        constructor(player: MediaPlayer) : this(player, AtomicBoolean(false))

        fun tryLock(): Boolean = lock.compareAndSet(false, true)
        fun unlock() = lock.set(false)
    }

    /**
     * Keyed by audio stream type. Entries are created lazily by playToneWithMediaPlayer and
     * released and removed by shutdown.
     */
    private val playerDescriptors = ConcurrentHashMap<Int, PlayerDescriptor>()

    private var audioManager: AudioManager? = null
    /**
     * Filled by playTone from any thread and drained only by playToneWithMediaPlayer on the worker
     * thread.
     */
    private val playQueue by lazy { ConcurrentLinkedQueue<PlayDescriptor>() }

    /**
     * One playback request. A uri of Uri.EMPTY acts as the stop marker for its stream type.
     */
    data class PlayDescriptor(
        val streamType: Int,
        val uri: Uri
    )

    /**
     * Holds requests whose player was busy or failed to start. Each one waits for its own delayed
     * post, which re-queues the oldest entry through playTone.
     */
    private val deferredQueue by lazy { ConcurrentLinkedQueue<PlayDescriptor>() }
    var alertConfiguration: AlertConfiguration? = null
        private set
    private var workerThread: LooperThread? = null

    /**
     * Replaced as a whole by downloadAlertCatalogue, so readers see either the empty initial
     * catalogue or the last successful download.
     */
    var alertCatalogue = AlertCatalogue()
        private set

    /**
     * The worker thread must exist before any playTone call, because playTone only enqueues and
     * posts to it. Without the thread, queued requests are never drained.
     */
    fun initIfNotAlready(context: Context) = apply {
        if (isInitialised.compareAndSet(false, true)) {
            workerThread = LooperThread()
            playerDescriptors.clear()

            // Keeps only the application context, so no shorter-lived context is held.
            contextRef = WeakReference(context.applicationContext)

            // This cached manager supplies the ringer mode in playSound; the other helpers fetch
            // their own manager from currentContext.
            audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            // Load the stored configuration
            configurationGuard.writeLock().lock()
            // Loaded while the write lock is held, so a concurrent playSound cannot read a
            // configuration that is only partly set up.
            alertConfiguration = loadConfigFromStorage(context)
            // Do initialisation of the alarm model that depends on this instance
            AlertModel.getInstance().initIfNotAlready(context)
                .setAlarmInterface(tonePlayListener)
                .apply {
                    // Without a configuration, AlertModel is given a period of 0.
                    setAlarmTimePeriod(alertConfiguration?.timerPeriodSec ?: 0L)
                }
            configurationGuard.writeLock().unlock()

            // Both downloads are started only after the lock has been released.
            downloadAlertCatalogue()
            downloadAlarmConfiguration()
        }
    }

    /**
     * Parses the JSON stored under ALERT_CONFIGURATION_PREF_KEY. If the parsed result is not
     * isValid, a fresh configuration built only from the siren and ding URIs is returned instead,
     * so callers always get a valid one.
     */
    private fun loadConfigFromStorage(context: Context) = AlertConfiguration(sirenPath(context), dingPath()).fromJson(
        JsonParser(Prefs.read(context, ALERT_CONFIGURATION_PREF_KEY, ""))
    ).let { if (it.isValid) it else AlertConfiguration(sirenPath(context), dingPath()) }

    /**
     * Clears the singleton first, so the next getInstance builds a new controller instead of
     * returning this shut-down one.
     */
    fun shutdown(): AlertController {
        instance = null
        try {
            // The queue is emptied before the worker stops, so no pending request is handled
            // against players that are about to be released.
            playQueue.clear()
            workerThread?.shutdown()
            workerThread = null

            playerDescriptors.forEach {
                val descr = it.value
                try {
                    // Each flag is left set, so a late tryLock fails instead of reusing a player
                    // that is being released.
                    descr.lock.set(true)
                    descr.player.reset()
                    descr.player.release()
                } catch (_: Exception) {
                    // Ignoring this at this stage
                }
            }
            // Entries are removed only after their players are released, so no released player can
            // be looked up again.
            playerDescriptors.clear()
            AlertModel.getInstance().shutdown()
        } catch (e: Exception) {
            Log.printStackTrace(e)
        }
        return this
    }

    /**
     * Also needs the weakly held context to still be alive, not just the one-time setup flag.
     */
    private fun isInitialised() = isInitialised.get() && currentContext != null

    private fun logAudioStats() {
        val ringerMode = alertMode().let {
            when (it) {
                AudioManager.RINGER_MODE_SILENT -> "SILENT"
                AudioManager.RINGER_MODE_VIBRATE -> "VIBRATE"
                AudioManager.RINGER_MODE_NORMAL -> "NORMAL"
                else -> "UNKNOWN"
            }
        }

        // Volumes are printed as percentages from volume, or -1 once the context is gone.
        Log.v(
            LOG_TAG, "Ringer mode: $ringerMode " +
                    "\nVolumes" +
                    "\n---------" +
                    "\n media:${volume(AudioManager.STREAM_MUSIC)}" +
                    "\n notif:${volume(AudioManager.STREAM_NOTIFICATION)}" +
                    "\n ring :${volume(AudioManager.STREAM_RING)}" +
                    "\n Sys  :${volume(AudioManager.STREAM_SYSTEM)}"
        )
    }

    /**
     * Uses integer percent with truncation: a volume of 7 out of a maximum of 15 gives 700 / 15 =
     * 46.
     */
    private fun volume(stream: Int): Int {
        return currentContext?.let {
            val audioManager = it.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.getStreamVolume(stream) * 100 / audioManager.getStreamMaxVolume(stream)
        } ?: -1
    }

    /**
     * Falls back to RINGER_MODE_NORMAL when the context is gone, so the log shows NORMAL rather
     * than UNKNOWN.
     */
    private fun alertMode(): Int = currentContext?.let {
        (it.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode
    } ?: AudioManager.RINGER_MODE_NORMAL

    /**
     * Ringer mode NORMAL gives a tone plus vibration, VIBRATE gives vibration only, and SILENT
     * gives neither. A null type, an uninitialised controller or a lost context only logs.
     */
    private fun playSound(soundType: AlertSoundType?): AlertController {
        val context = currentContext
        Log.v(LOG_TAG, "Playing sound $soundType")
        logAudioStats()

        if (soundType != null && isInitialised() && context != null) {
            // Uses the manager cached at setup and assumes NORMAL when there is none.
            val alertMode = audioManager?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL

            val playTone = alertMode == AudioManager.RINGER_MODE_NORMAL
            val playVibration = playTone || (alertMode == AudioManager.RINGER_MODE_VIBRATE)

            if (playTone) {
                // The read lock covers only the lookup and the file check. It is released before
                // queuing, so a writer is not blocked while the sound plays.
                configurationGuard.readLock().lock() // Ensure nobody writes this stuff until we are done reading
                val soundInfo = alertConfiguration?.getSoundInfoForType(soundType)
                var soundFileExists = soundInfo != null
                val soundToPlay: Uri
                if (soundInfo != null) {
                    val soundFile = fileForConfigurationEntry(context, false, soundInfo)
                    // The file counts only if it resolves inside the Sounds directory, exists and
                    // is not empty. Otherwise the built-in fallback below plays, even though an
                    // entry exists.
                    soundFileExists = isWithinSoundsPath(context, soundFile) && soundFile.exists() && soundFile.length() > 0
                    soundToPlay = Uri.fromFile(soundFile)
                } else {
                    Log.e(LOG_TAG, "No sound for $soundType")
                    soundToPlay = RingtoneManager.getActualDefaultRingtoneUri(
                        context, if (soundType.isDing) {
                            RingtoneManager.TYPE_NOTIFICATION
                        } else {
                            RingtoneManager.TYPE_RINGTONE
                        }
                    )
                }
                configurationGuard.readLock().unlock()

                if (soundFileExists) {
                    Log.d(LOG_TAG, "Playing sound ${soundInfo?.soundName}")
                    // playTone only enqueues and always returns true. The fallback below therefore
                    // depends only on the file check; later playback errors are handled by the
                    // MediaPlayer error listener.
                    soundFileExists = playTone(soundToPlay, AudioManager.STREAM_NOTIFICATION)
                }

                /*
                 * When there is no sound info at all or the file has not been downloaded,
                 * a fallback to a built-in sound is made
                 */
                if (soundFileExists.not()) {
                    Log.d(LOG_TAG, "Falling back to default sound for $soundType")
                    // Ding types fall back to the system default notification sound, and all other
                    // types to the bundled siren.
                    playTone(
                        if (soundType.isDing) dingPath() else sirenPath(context),
                        AudioManager.STREAM_NOTIFICATION
                    )
                }
            }
            if (playVibration) {
                (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).run {
                    val pattern = if (soundType.isDing) soloDingPattern else vibrationPattern
                    // On API 26 and above a VibrationEffect waveform is used; older versions use
                    // the deprecated long-array overload. In both cases -1 means no repeat.
                    @Suppress("DEPRECATION")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrate(VibrationEffect.createWaveform(pattern, -1))
                    } else {
                        vibrate(pattern, -1)
                    }
                }
            }
        } else {
            Log.d(
                LOG_TAG, "Oops, sound type is null? SoundType=$soundType isInitialised=${isInitialised()} context ${context != null}"
            )
        }

        return this
    }

    /**
     * Drain the play queue on the worker thread, deferring the requests whose player is busy or failed
     */
    @Suppress("DEPRECATION")
    private fun playToneWithMediaPlayer() {
        // Runs only on the worker thread. Every playTone posts its own drain, so a later drain may
        // find the queue already emptied and exit at once.
        Log.d(LOG_TAG, "Spooling pending sounds. Queue size = ${playQueue.size}")

        // poll returns null once the queue is empty, and the elvis break ends the loop.
        while (true) {
            playQueue.poll()?.apply {
                val streamType = this.streamType
                val soundToPlay = this.uri

                if (soundToPlay == Uri.EMPTY) {
                    // Empty URI signals that we should stop playback - thus empty the queue, cleanup async tasks and reset the player state
                    Log.d(LOG_TAG, "Empty URI. Flushing the playback queue")
                    // The marker acts only on the player of its own stream type. If no player
                    // exists for that type yet, the marker is consumed and the queue is left as it
                    // is. Requests queued behind the marker are discarded.
                    playerDescriptors[streamType]?.let {
                        playQueue.clear()
                        workerThread?.cleanup()
                        it.player.stop()
                        it.player.reset()
                        it.unlock()
                    }
                } else {
                    val audioManager = currentContext?.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
                    val prevMode = audioManager?.mode
                    // Switches a device in call or communication mode to MODE_NORMAL before
                    // playing. The previous mode is logged but not restored here.
                    if (prevMode == AudioManager.MODE_IN_COMMUNICATION || prevMode == AudioManager.MODE_IN_CALL) {
                        audioManager?.mode = AudioManager.MODE_NORMAL
                        Log.d(LOG_TAG, "Audio mode $prevMode -> ${audioManager?.mode}")
                    } else {
                        Log.d(LOG_TAG, "Audio mode is ${audioManager?.mode}")
                    }

                    // Only start a request if there are no other requests for this type and the player is not busy
                    var playerDescriptor = playerDescriptors[streamType] ?: PlayerDescriptor(MediaPlayer())
                    // Storing the descriptor lets the next request on this stream reuse the same
                    // player; putting back an existing entry changes nothing.
                    playerDescriptors[streamType] = playerDescriptor

                    // Fails while an earlier sound on this stream still holds the lock, i.e. until
                    // completion, error, the stop marker or the final sweep clears it.
                    var started = playerDescriptor.tryLock()
                    if (started) { // Only an IllegalStateException counts as a failure to start
                        // A null result or any exception other than IllegalStateException counts
                        // as started, so the request is not deferred. The lock is then left to the
                        // listeners or to the final sweep.
                        started = startPlayer(playerDescriptor, soundToPlay, streamType).let {
                            it == null || it !is IllegalStateException
                        }
                    }

                    // Example: a ding arrives while the siren still holds the notification player.
                    // tryLock fails, the ding goes into deferredQueue, and 1000 ms later the retry
                    // re-queues it through playTone. If the player is still busy it is deferred
                    // again, so it is retried every second until it can start.
                    if (!started) {
                        val deferredStart = TimeCalc.currMs()
                        Log.d(LOG_TAG, "Player is busy ot failed, deferring the request from $deferredStart")
                        // Each deferral posts exactly one retry, and each retry polls the oldest
                        // deferred entry, so deferred requests are retried in arrival order.
                        deferredQueue.add(PlayDescriptor(streamType, soundToPlay))
                        workerThread?.post({
                            // Safely handle the case when something else called stop() and the entire queue was purged
                            deferredQueue.poll()?.let { playTone(it.uri, it.streamType) }
                            Log.v(LOG_TAG, "Trying deferred request from $deferredStart")
                        }, 1000)
                    }
                }
            } ?: break
        }

        // Ensure player descriptors are reset when all calls are done
        if (deferredQueue.isEmpty() && playQueue.isEmpty()) {
            // Once nothing is pending in either queue, every player that is not playing is
            // unlocked. This clears locks left by starts that raised no error but did not lead to
            // completion.
            playerDescriptors.values.filter { it.player.isPlaying.not() }.forEach { it.unlock() }
        }
    }

    /**
     * Start the playback on the given player, returning the exception thrown, if any.
     */
    private fun startPlayer(playerDescriptor: PlayerDescriptor, soundToPlay: Uri, streamType: Int): Exception? {
        try {
            // The listeners are set again on every start, so they capture this call's stopwatch
            // and stream type.
            playerDescriptor.player.run {
                Log.v(LOG_TAG, if (isPlaying) "Player is Playing" else "Player is NOT playing")
                Stopwatch().let { watch ->
                    setOnPreparedListener {
                        Log.v(LOG_TAG, "Prepared after ${watch.elapsed()}")
                    }
                    // The player is reset before unlocking, so it is back in its idle state when
                    // the next request calls setDataSource.
                    setOnCompletionListener {
                        reset()
                        playerDescriptor.unlock()
                        Log.v(LOG_TAG, "Media player completed after ${watch.elapsed()}")
                    }
                    // Resets and unlocks the player, then plays a fallback through
                    // RingtoneManager: the siren for ring and alarm streams, and the default
                    // notification sound for every other stream. Returning true marks the error as
                    // handled, so MediaPlayer does not also call the completion listener.
                    setOnErrorListener { mp, what, extra ->
                        mp.reset()
                        playerDescriptor.unlock()
                        currentContext?.let {
                            Log.w(LOG_TAG, "Error in media player after ${watch.elapsed()}")
                            RingtoneManager.getRingtone(
                                it, when (streamType) {
                                    AudioManager.STREAM_RING -> sirenPath(it)
                                    AudioManager.STREAM_ALARM -> sirenPath(it)
                                    else -> dingPath()
                                }
                            ).play()
                        }
                        true
                    }
                    // On API 21 and above the stream is set through AudioAttributes with a legacy
                    // stream type; older versions use setAudioStreamType.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        setAudioAttributes(AudioAttributes.Builder().setLegacyStreamType(streamType).build())
                    } else {
                        setAudioStreamType(streamType)
                    }
                    // prepare runs synchronously on the worker thread. If the context is gone,
                    // nothing is set up, null is still returned and the lock stays set until the
                    // final sweep.
                    currentContext?.let {
                        setDataSource(it, soundToPlay)
                        prepare()
                        start()
                    }
                }
            }
            return null
        } catch (e: Exception) {
            return e
        }
    }


    /**
     * The true result means only that the request was queued. Posting a drain is the only thing
     * that triggers playback.
     */
    internal fun playTone(soundUri: Uri, streamType: Int): Boolean {
        playQueue.add(PlayDescriptor(streamType, soundUri))
        workerThread?.post({ playToneWithMediaPlayer() })
        return true
    }

    /**
     * Public shortcut that always plays on the notification stream.
     */
    fun playTone(uri: Uri) {
        playTone(uri, AudioManager.STREAM_NOTIFICATION)
    }

    /**
     * The marker is handled in queue order, so requests queued before it are processed first
     * within the same drain.
     */
    fun stopSound() {
        // The stop marker targets the notification stream that sounds play on;
        // playToneWithMediaPlayer looks the player up by this value.
        playTone(Uri.EMPTY, AudioManager.STREAM_NOTIFICATION)
    }

    /**
     * Serialises the configuration while holding the write lock, so the JSON is a consistent
     * snapshot. loadConfigFromStorage reads it back on the next setup. Does nothing once the
     * context is gone.
     */
    private fun saveAlarmConfiguration() {
        currentContext?.let { context ->
            configurationGuard.writeLock().lock()
            alertConfiguration?.let { Prefs.write(context, ALERT_CONFIGURATION_PREF_KEY, it.toJson().toString()) }
            configurationGuard.writeLock().unlock()
        }
    }

    /**
     * Fetch the catalogue of available alert sounds from the server in the background.
     */
    fun downloadAlertCatalogue(onDone: Runnable? = null) {
        // onDone runs after either outcome, so callers cannot use it alone to tell success from
        // failure.
        JobManager.submit({
            val catalogEntryUrl = UriComposer().appendPath("sounds/query/json/#org/#org")
                .appendQueryParameter("Category", "UserSounds").appendQueryParameter(
                    "SortMethod", "SoundNameNoneFirst"
                ).toString()
            val response = HttpTransceiver().get(catalogEntryUrl, null, null)

            if (response.isSuccess) {
                // The new catalogue is fully built, passed through enforceSuffixReplacement with
                // ".wav" and ".mp3", and only then assigned. On failure the previous catalogue
                // stays.
                alertCatalogue = AlertCatalogue().fromJson(JsonParser(response.dataAsJson)).enforceSuffixReplacement(
                    ".wav",
                    ".mp3"
                )
                Log.d(LOG_TAG, "Alert catalogue downloaded with ${alertCatalogue.list().size} entries")
            } else {
                Log.w(LOG_TAG, "Failed to download the alert catalogue")
            }
            onDone?.run()
        })
    }

    /**
     * Apply the alarm repeat interval from the organisation configs and request the user's
     * ringtones from the server in the background.
     */
    private fun downloadAlarmConfiguration() {
        // Does nothing once the context is gone.
        currentContext?.let { context ->
            configurationGuard.writeLock().lock()
            loadConfigFromStorage(context)
            configurationGuard.writeLock().unlock()

            val newInterval = ConfigurationStore.getInstance().orgConfigs[90]
            Log.v(LOG_TAG, "Repeat interval should be $newInterval sec")
            // The org config value goes to StrUtils.toLong with the current period as the default.
            // The result is then pushed to AlertModel so the alarm timer follows it. Without a
            // configuration the safe call skips the assignment and AlertModel gets 0.
            alertConfiguration?.timerPeriodSec = StrUtils.toLong(newInterval, alertConfiguration?.timerPeriodSec ?: -1L)
            AlertModel.getInstance().setAlarmTimePeriod(alertConfiguration?.timerPeriodSec ?: 0L)

            // The blocking network request runs as a JobManager job, off the calling thread.
            JobManager.submit({
                requestRingTonesFromServer(context)
            })
        }
    }

    /**
     * Request summary information on ringtones uploaded for this user in the server and fetch
     * the missing sound files. Returns true if any file was fetched.
     */

    private fun requestRingTonesFromServer(context: Context): Boolean {
        // Collects the types whose files were fetched, so they can be put back together later
        // under a single write-lock section.
        val toDownloadTypes = mutableListOf<Pair<AlertSoundType, AlertConfiguration.Entry>>()
        // The org id is sent twice as path segments and again as a query parameter, together with
        // the user id.
        val catalogEntryUrl = UriComposer().builderWithSegments(
            *"User/QueryUserSounds2/json/${ConfigurationStore.getInstance().orgId}/${ConfigurationStore.getInstance().orgId}".split("/").toTypedArray()
        ).appendQueryParameter(
            "OrganizationId", "${ConfigurationStore.getInstance().orgId}"
        ).appendQueryParameter("MobileUserId", "${ConfigurationStore.getInstance().userId}").appendQueryParameter(
            "Category", "UserSounds"
        ).appendQueryParameter("SortMethod", "SoundNameNoneFirst").toString()

        val httpResponse = HttpTransceiver().get(catalogEntryUrl, null, null)

        // Only one in memory thread may work on the Alarm configuration
        alertConfiguration?.let { alarmConfiguration ->
            if (httpResponse.isSuccess) {
                // The server's answer is merged into the live configuration under the write lock.
                // If the request fails, the configuration is left as it was and nothing is
                // downloaded.
                configurationGuard.writeLock().lock()
                alarmConfiguration.fromJson(JsonParser(httpResponse.data))
                configurationGuard.writeLock().unlock()

                // Start downloading files missing from the storage
                AlertSoundType.actualValues().forEach { soundType ->
                    alarmConfiguration.getSoundInfoForType(soundType)?.let { entry ->
                        val targetFile = fileForConfigurationEntry(context, true, entry)
                        // Only files that are missing and resolve inside Sounds are fetched. An
                        // existing file, even an empty one, is not downloaded again.
                        if (isWithinSoundsPath(context, targetFile) && targetFile.exists().not()) {
                            val soundUrl = entry.soundUrl.toString()
                            // Replaces ".wav" with ".mp3", then encodes while keeping ":", "/",
                            // "&" and "?", so the URL structure survives. For example, "/a b.wav"
                            // becomes "/a%20b.mp3".
                            val encodedUri = Uri.encode(soundUrl.replace(".wav", ".mp3"), ":/&?")
                            // If FileCopier.isFile accepts the URI, the file is copied with
                            // duplicate; otherwise it is fetched with Downloader. Either call
                            // returns whether the target was written.
                            val downloadDone = (if (FileCopier.isFile(encodedUri)) {
                                FileCopier.duplicate(encodedUri, targetFile)
                            } else {
                                Downloader().download(encodedUri, targetFile)
                            })

                            if (downloadDone) {
                                // Record the entry; the configuration is updated under the write lock below
                                toDownloadTypes.add(Pair(soundType, entry))
                            }
                        }
                    }
                }
            }

            // The configuration is saved only on this path, i.e. only when at least one file was
            // fetched.
            if (toDownloadTypes.isNotEmpty()) {
                configurationGuard.writeLock().lock()
                toDownloadTypes.forEach { pair ->
                    alarmConfiguration.put(pair.first, pair.second) // Type -> Entry
                }
                configurationGuard.writeLock().unlock()
                this@AlertController.saveAlarmConfiguration()
            }
            return toDownloadTypes.isNotEmpty()
        } ?: return false
    }

    /**
     * Download one ringtone from the server
     */
    fun downloadCatalogueEntry(context: Context?, catalogueEntry: AlertCatalogue.Entry): Uri {
        // Uri.EMPTY is the failure result here, just as for a failed download.
        context ?: return Uri.EMPTY

        var url = catalogueEntry.soundUrl
        // Decodes only when a "%" is present, so an already encoded URL is not encoded twice by
        // the Uri.encode call below.
        if (url?.contains("%") == true) { // We do a double convert here, but only if it is required
            url = Uri.decode(url)
        }

        // Captures the base name of the last path segment before its extension, lowercased. For
        // example, ".../Bell Tone.mp3" gives "bell tone". If there is no match the result is null.
        var soundName = RegExpFind.find(".*/([-\\w\\s.]+)\\.\\w+", url)?.lowercase(Locale.getDefault()) ?: run {
            Log.w(LOG_TAG, "Cannot extract path for $url")
            null
        }
        // Falls back to the text between the last "/" and the last "." of the URL.
        if (soundName.isNullOrEmpty()) { // Failed to get the actual sound file name as placed on the server, but make one up
            soundName = url?.let {
                it.substring(it.lastIndexOf('/') + 1, it.lastIndexOf('.')) // strip the path and the extension
            }
        }

        // Reuses any existing file with the same base name and any extension; for example, "bell
        // tone.wav" matches the name "bell tone". Regex.escape makes dots in the name match
        // literally, and a null listFiles result becomes an empty array.
        val targetFile = (soundName?.let { name ->
            getSoundsPath(context, true).listFiles { _, filename -> filename.matches(Regex("${Regex.escape(name)}\\.\\w+")) }
        } ?: emptyArray<File>()).let {
            if (it.isNotEmpty()) {
                it[0]
            } else {
                // Otherwise a new lowercased ".mp3" file named after the sound is used inside
                // Sounds.
                File(getSoundsPath(context, false), (soundName + ".mp3").lowercase(Locale.getDefault()))
            }
        }

        // A file that already exists counts as done without any download.
        val downloadDone = targetFile.exists().not().let {
            if (it) {
                // Keeps "%" as well as ":", "/", "?" and "&", so escapes left in the URL are not
                // encoded again.
                Downloader().download(Uri.encode(url, ":/?&%"), targetFile)
            } else {
                true
            }
        }
        return if (downloadDone) Uri.fromFile(targetFile) else Uri.EMPTY
    }

    /**
     * Runs as the "UpdateSoundTask" job with onDone given the main looper. The job downloads the
     * sound locally, upserts it on the server for every given type, then merges and saves the
     * server's answer. Each failed step throws CaughtException, carrying the connection error
     * string for the download and upload steps.
     */
    fun setSoundForTypes(types: Collection<AlertSoundType>, catalogueEntry: AlertCatalogue.Entry, onDone: JobManager.OnDone) {
        JobManager.submit({
            val context = currentContext ?: throw CaughtException()
            val downloadResult = downloadCatalogueEntry(context, catalogueEntry)

            if (!UriUtils.isValid(downloadResult)) {
                throw CaughtException(context.getStr(R.string.connectionError))
            }

            // The org id is used twice as path segments of the upsert URL.
            val uploadCatalogueEntryUrl = ConfigurationStore.getInstance().let { config ->
                UriComposer().composeUrl(
                    "User", "UpsertUserSounds2", "json", "${config.orgId}", "${config.orgId}"
                )
            }

            val httpResponse = HttpTransceiver().post(uploadCatalogueEntryUrl,
                JsonBuilder().add("OrganizationId", ConfigurationStore.getInstance().orgId).add("UserId", ConfigurationStore.getInstance().userId)
                    .addArray("UserSounds", types.map {
                        // One write-only Jsonable per type, all pointing to the same catalogue
                        // entry. fromJson returns the object unchanged.
                        object : Jsonable {
                            override fun fromJson(jsonParser: JsonParser): Jsonable {
                                return this
                            }

                            override fun toJson(): JSONObject {
                                return JsonBuilder().add(
                                    "SoundNotificationType", it.kindIdInServer
                                ).add(
                                    "SoundId", catalogueEntry.soundId
                                ).add(
                                    "SoundUrl", catalogueEntry.soundUrl
                                ).add(
                                    "SoundName", catalogueEntry.soundName
                                ).get()
                            }
                        }
                    }).toString(),
                null,
                HttpTransceiver.ConnectionParams().setTimeoutsSec(30, 30))

            // The downloaded file is kept even when the server rejects the upsert.
            if (!httpResponse.isSuccess) {
                throw CaughtException(context.getStr(R.string.connectionError))
            }

            // Only one in memory thread may work on the Alarm configuration
            configurationGuard.writeLock().lock()
            // The server's answer is merged under the write lock and then persisted by
            // saveAlarmConfiguration.
            alertConfiguration?.fromJson(JsonParser(httpResponse.dataAsJson))
            configurationGuard.writeLock().unlock()
            saveAlarmConfiguration()
        }, "UpdateSoundTask", onDone, Looper.getMainLooper())
    }

    companion object {
        private const val LOG_TAG = "AlertController"
        private const val ALERT_CONFIGURATION_PREF_KEY = "AlertConfiguration"

        /**
         * Lives in the companion, so it is shared by every instance, including one created after
         * shutdown.
         */
        private val configurationGuard = ReentrantReadWriteLock()

        private var instance: AlertController? = null
        fun setInstance(ctrl: AlertController) {
            instance = ctrl
        }

        /**
         * Creates and stores a new controller on the first call and after shutdown has cleared the
         * field.
         */
        fun getInstance(): AlertController = instance ?: AlertController().also { setInstance(it) }

        /**
         * The siren comes from a cached copy of the bundled asset; if no URI can be made,
         * Uri.EMPTY is returned.
         */
        private fun sirenPath(context: Context): Uri = AssetUtils.cachedUriFromAssetPath(context, "sounds/policesiren.mp3") ?: Uri.EMPTY
        /**
         * Returns the system's default notification sound URI.
         */
        private fun dingPath(): Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        /**
         * Derive the downloadable location of the file associated with this map entry, relative to the common sound path
         */
        private fun fileForConfigurationEntry(
            context: Context,
            createParentIfNeeded: Boolean,
            entry: AlertConfiguration.Entry
        ): File = File(getSoundsPath(context, createParentIfNeeded), entry.soundPath.lowercase(Locale.getDefault()))

        /**
         * Tell whether the given file resolves to a location below the common sound path
         */
        private fun isWithinSoundsPath(context: Context, file: File): Boolean = try {
            // The appended separator stops a sibling that shares the prefix, such as "Sounds2",
            // from being accepted. Canonical paths resolve ".." first, so a soundPath such as
            // "../x" ends up outside and is rejected. An IOException also gives false.
            val basePath = File(context.filesDir, "Sounds").canonicalPath + File.separator
            file.canonicalPath.startsWith(basePath)
        } catch (e: IOException) {
            false
        }

        fun getSoundsPath(context: Context, makeSureItExists: Boolean): File = File(context.filesDir, "Sounds").also {
            // mkdirs is true only when it created the directory. An existing directory falls
            // through to the else branch and logs nothing. Without makeSureItExists, a missing
            // directory is only logged, and the File is returned anyway.
            if (makeSureItExists && it.mkdirs()) {
                Log.v(LOG_TAG, "Created path for sounds")
            } else if (it.exists().not()) {
                Log.w(LOG_TAG, "No sound parent dir!")
            }
        }
    }

    /**
     * Bridges AlarmInterface to the controller: playSound goes through the ringer-mode logic, and
     * silence queues the stop marker.
     */
    private inner class TonePlayListener : AlarmInterface {
        override fun playSound(soundId: AlertSoundType) {
            this@AlertController.playSound(soundId)
        }

        override fun silence() {
            this@AlertController.stopSound()
        }
    }
}
