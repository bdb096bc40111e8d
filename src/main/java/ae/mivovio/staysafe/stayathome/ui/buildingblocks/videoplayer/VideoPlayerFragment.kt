/*
 * Plays a video whose path comes from the fragment arguments, and returns no view when that path
 * is missing or empty. onCreateView builds a Holder that owns the VideoView, progress bar, media
 * controller and a VideoErrorHandler, wires the listeners and starts playback faded behind an
 * indeterminate spinner. Once the player is prepared, the video becomes opaque and the progress
 * bar turns into a buffering indicator. Player errors go to VideoErrorHandler, which picks retry
 * or terminate, and terminate shows a toast and pops the back stack. onDestroyView stops playback
 * and drops the holder.
 */
package ae.mivovio.staysafe.stayathome.ui.buildingblocks.videoplayer

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.ui.screens.CustomArgsFragment
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.Toast
import android.widget.VideoView
import kotlinx.coroutines.delay

class VideoPlayerFragment : CustomArgsFragment() {

    private var holder : Holder? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val videoPlayerFragmentLayout = inflater.inflate(R.layout.video_player_fragment_layout, container, false)
        // The default "" and takeIf both turn an absent or empty path into null.
        val videoPath = arguments?.getString(VIDEO_PATH_KEY, "")?.takeIf { 0 < it.length }
        if (videoPlayerFragmentLayout == null || videoPath == null) return null
        holder = Holder(videoPlayerFragmentLayout).apply {
            // The handler keeps the path only to put it in its log messages.
            videoErrorHandler.uri = videoPath
            video.setVideoURI(Uri.parse(videoPath))
            mediaController.setAnchorView(video)
            video.setMediaController(mediaController)
            // Kept nearly transparent until the prepared listener makes it opaque.
            video.alpha = 0.1F
            video.setOnPreparedListener { player ->
                mediaController.show()
                video.alpha = 1F
                videoPlayerProgress.apply {
                    // Switched to determinate and hidden; buffering updates show it again with a
                    // percentage.
                    isIndeterminate = false
                    visibility = View.GONE
                }

                player.setOnSeekCompleteListener {
                    // A completed seek resets the error count, so I/O and timeout errors get a
                    // fresh retry budget.
                    videoErrorHandler.reset()
                }

                player.setOnBufferingUpdateListener { _, percent ->
                    when (percent) {
                        // For example 95 or 100 hides the bar, while 40 shows it at 40.
                        !in 0..90 -> videoPlayerProgress.visibility = View.GONE
                        else ->
                            videoPlayerProgress.apply {
                                visibility = View.VISIBLE
                                progress = percent
                            }
                    }
                }
            }

            // Both resolutions return true, which marks the error as handled for the player.
            video.setOnErrorListener { player, what, extra ->
                when (videoErrorHandler.onError(what, extra)) {
                    VideoErrorHandler.Resolution.TERMINATE -> terminate()
                    // Restarts the same player instance.
                    VideoErrorHandler.Resolution.RETRY -> retry(player)
                }
            }

            // Spinner shown while preparing; the prepared listener hides it.
            videoPlayerProgress.apply {
                isIndeterminate = true
                visibility = View.VISIBLE
            }
            video.start()
        }

        return videoPlayerFragmentLayout
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Failures while stopping or suspending are swallowed so view teardown always finishes.
        try {
            holder?.let { holder ->
                with(holder.video) {
                    stopPlayback()
                    clearAnimation()
                    suspend()
                }
            }
            holder = null
        }
        catch (t: Exception) {
            // Ignore failures while releasing the player
        }
    }

    /**
     * Returns true at once, while the toast and back-stack pop run in a UI coroutine.
     */
    private fun terminate(): Boolean = true.also {
        launchUI {
            Toast.makeText(activity, R.string.cannotPlayThisVideo, Toast.LENGTH_LONG).show()
            // Waits 100 ms after showing the toast before leaving the screen.
            delay(100)
            fragmentManager?.popBackStack()
        }
    }

    private fun retry(player: MediaPlayer?): Boolean = true.also {
        player?.start()
    }
    
    /**
     * Decides, per player error, whether to restart playback or give up, counting I/O and timeout
     * errors.
     */
    class VideoErrorHandler {

        internal var uri: String = ""
        enum class Resolution { TERMINATE, RETRY }
        private var errorCount = 0

        fun reset() {
            errorCount = 0
        }

        /**
         * Server-died errors always retry without counting. I/O or timeout errors retry while the
         * count read before incrementing is 0, 1 or 2, so the fourth such error since the last
         * reset terminates. Every other error terminates.
         */
        fun onError(reason: Int, extra: Int): Resolution {
            Log.e(LOG_TAG, "Player error on ${describeTheError(reason, extra)} for $uri")
            return when {
                reason == MediaPlayer.MEDIA_ERROR_SERVER_DIED -> Resolution.RETRY
                extra == MediaPlayer.MEDIA_ERROR_IO ||
                extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT -> when (errorCount++) {
                    in 0..2 -> Resolution.RETRY
                    else -> Resolution.TERMINATE
                }
                else -> Resolution.TERMINATE
            }
        }

        /**
         * Codes with no listed name appear as their number between dashes, e.g. " -5- ".
         */
        private fun describeTheError(reason: Int, extra: Int): String {
            val reasonText = when (reason) {
                MediaPlayer.MEDIA_ERROR_UNKNOWN -> "Unknown error"
                MediaPlayer.MEDIA_ERROR_SERVER_DIED -> "Server died"
                else -> " -$reason- "
            }
            val extraText = when (extra) {
                MediaPlayer.MEDIA_ERROR_IO -> "I/O error"
                MediaPlayer.MEDIA_ERROR_MALFORMED -> "Malformed URL"
                MediaPlayer.MEDIA_ERROR_TIMED_OUT -> "Timed out"
                MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> "Unsupported media"
                else -> " -$extra- "
            }
            return "Reason: $reasonText, Extra: $extraText"
        }
    }

    /**
     * Looks up both views in the inflated layout and creates the controller with the layout's
     * context.
     */
    class Holder(layout: View) {
        val video: VideoView = layout.findViewById(R.id.videoPlayerFragmentVideo)
        val videoPlayerProgress: ProgressBar = layout.findViewById(R.id.videoPlayerProgress)
        val videoErrorHandler = VideoErrorHandler()
        val mediaController = MediaController(layout.context)
    }

    companion object {
        /**
         * Argument key under which the caller must store the video path.
         */
        const val VIDEO_PATH_KEY = "VideoPath"
        const val LOG_TAG = "VideoPlayerFragment"
    }
}
