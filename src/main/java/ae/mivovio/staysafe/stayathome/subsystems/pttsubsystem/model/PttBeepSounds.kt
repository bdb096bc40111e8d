/*
 * Plays short push-to-talk tones stored as app assets. play queues a tone on one shared
 * MediaPlayer that is created lazily. A busy flag lets only one tone run at a time, and its
 * completion listener pulls the next tone from the queue. suspendingPlay instead builds a separate
 * player for each call and resumes the caller with true on completion or false on error. shutdown
 * empties the queue and releases the shared player, and the next play builds a new one.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.utils.assets.AssetUtils
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JMCoroutines
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

@Suppress("MemberVisibilityCanBePrivate")
class PttBeepSounds(val context: Context) {
    enum class ToneType {
        SPEAK_NOW,
        INCOMING,
        CHANNEL_BUSY,
        CANNOT_TALK,
        FINISHED_TALKING,
    }

    @JvmOverloads
    fun play(tone: ToneType) {
        // The player must exist before dequeueJob runs, since that method returns without work
        // while it is null.
        initMediaPlayer()
        // An asset path that cannot be resolved returns before anything is queued.
        val uri = AssetUtils.cachedUriFromAssetPath(context, ringtonePath(tone)) ?: return

        queue.add(PlayJob(uri))
        // While busy is set, the job stays queued until the current tone completes.
        dequeueJob(mediaPlayer)
    }

    companion object {
        /**
         * Maps each tone to its asset file under sounds/ptt_ringtones/.
         */
        fun ringtonePath(tone: ToneType): String {
            return "sounds/ptt_ringtones/" + when(tone) {
                ToneType.SPEAK_NOW -> "ptt-03-call-by_YIO.mp3"
                ToneType.INCOMING -> "ptt-04-call-end-by_YIO.mp3"
                ToneType.CHANNEL_BUSY -> "ptt-07-alert-busy-by_YIO.mp3"
                ToneType.CANNOT_TALK -> "ptt-05-busy-by_YIO.mp3"
                ToneType.FINISHED_TALKING -> "ptt-02-replay-by_YIO.mp3"
            }
        }
    }

    /**
     * Each call owns its player and releases it in the completion or error listener before
     * resuming.
     */
    suspend fun suspendingPlay(tone: ToneType): Boolean = suspendCoroutine { continuation ->
        val path = ringtonePath(tone)
        val mp = MediaPlayer()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                    .build()
            )
        } else {
            mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION)
        }
        mp.setOnCompletionListener {
            it.stop()
            it.reset()
            it.release()
            continuation.resume(true)
        }
        mp.setOnErrorListener { mp, what, extra ->
            Log.e("PttBeep", "Error $what extra $extra")
            mp.reset()
            mp.release()
            continuation.resume(false)
            // Returning true marks the error as handled, so the completion listener does not also
            // run.
            true
        }
        launchUI {
            val uri = AssetUtils.cachedUriFromAssetPath(context, path)
            if (uri == null) {
                Log.wtf("PttSounds", "Invalid path $path")
                return@launchUI
            }
            // The data source is set only after the URI resolves; the attributes are then set
            // again with notification usage and the enforced-audibility flag.
            mp.setDataSource(context, uri)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mp.setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                    .build())
            } else {
                mp.setAudioStreamType(AudioManager.STREAM_SYSTEM)
            }
            JMCoroutines.withContext {
                // prepare runs inside JMCoroutines.withContext, and start follows once it returns.
                mp.prepare()
            }
            mp.start()
        }
    }

    private var mediaPlayer: MediaPlayer? = null

    private interface Job

    private class PlayJob(val data: Uri): Job

    private val queue = ConcurrentLinkedQueue<Job>()
    /**
     * True from processJob's claim until the shared player completes or fails, or until shutdown
     * runs.
     */
    private val busy = AtomicBoolean(false)

    /**
     * Takes at most one job per call; an empty queue polls null and nothing happens.
     */
    private fun dequeueJob(mediaPlayer: MediaPlayer?) {
        if (mediaPlayer == null || busy.get()) {
            return
        }
        val job = queue.poll()

        when (job) {
            is PlayJob -> processJob(mediaPlayer, job)
        }
    }

    private fun processJob(mediaPlayer: MediaPlayer, job: PlayJob) {
        // compareAndSet makes the claim atomic, so two callers that both passed the busy check
        // cannot start playback together.
        if (busy.compareAndSet(false, true)) {
            // Reset, data source, prepare and start are submitted together to JobManager as one
            // task.
            JobManager.submit(Runnable {
                mediaPlayer.reset()
                mediaPlayer.setDataSource(context, job.data)
                mediaPlayer.prepare()
                mediaPlayer.start()
            })
        }
    }

    /**
     * Clears busy last, so later play calls start from a new player and an empty queue.
     */
    fun shutdown() {
        queue.clear()
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
        busy.set(false)
    }

    private fun initMediaPlayer(): MediaPlayer {
        var mp = mediaPlayer
        if (mp == null) {
            mp = MediaPlayer()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mp.setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                    .build())
            } else {
                mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION)
            }
            // The busy flag is cleared first so that the following dequeueJob can start the next
            // queued tone.
            mp.setOnCompletionListener {
                it.stop()
                busy.set(false)
                dequeueJob(it)
            }
            // An error resets the player and clears busy without pulling the next job; returning
            // true marks the error as handled.
            mp.setOnErrorListener { mp, _, _ ->
                mp.reset()
                busy.set(false)
                true
            }
            mediaPlayer = mp
        }
        return mp
    }
}
