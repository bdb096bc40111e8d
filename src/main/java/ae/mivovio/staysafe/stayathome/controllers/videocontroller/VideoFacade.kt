/*
 * Gives callers one entry point for video. Each start, stop, prepare, publish or init request
 * becomes a VideoState sequence request to VideoSequencesExecutor, and that request's isAccepted
 * answer is returned as a Boolean. VideoStateMachine.instance holds the shared state. Its
 * videoIncidentId is set when a start or publish is accepted and reset to -1 on stop, and
 * restoreViewFinderAsNeeded reads it to rebuild the viewfinder fragment. Camera flip, audio and
 * viewfinder access go straight to the executor's VideoDriver, and view work is posted to the main
 * thread through JobManager.runMain.
 */
package ae.mivovio.staysafe.stayathome.controllers.videocontroller

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.panic.PanicShell
import ae.mivovio.staysafe.stayathome.ui.screens.ScreenFactory
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentActivity

class VideoFacade {
    /**
     * Tries to stop first, and starts a new video for the incident only when no stop sequence was
     * accepted.
     */
    fun toggleVideo(hostingActivity: Activity, incident: Long) {
        val context: Context = hostingActivity
        if (!stopVideoIfRunning(context)) {
            startVideo(context, incident)
        }
    }

    /**
     * Returns false without asking the executor when canDoVideo is false; otherwise returns
     * whether PREPARING_ARCHIVE was accepted.
     */
    fun prepareForRecording(context: Context): Boolean {
        if (!VideoStateMachine.canDoVideo()) {
            return false
        }
        val vid = VideoSequencesExecutor.getInstance(context).startSequenceForState(VideoState.PREPARING_ARCHIVE)
        return vid.isAccepted
    }

    /**
     * A non-positive incident, such as 0 or -1, is rejected before the executor is asked. An
     * accepted PUBLISHING request stores the incident id so a later viewfinder restore can use it.
     */
    fun continuePreparedVideoSequence(context: Context, incidentId: Long): Boolean {
        var vidAccepted =
            if (incidentId <= 0 || !VideoStateMachine.canDoVideo()) false else true
        vidAccepted = if (vidAccepted) {
            VideoSequencesExecutor.getInstance(context).startSequenceForState(VideoState.PUBLISHING, incidentId)
                .isAccepted
        } else {
            Log.d(
                LOG_TAG,
                "Cannot continue video. Incident id $incidentId"
            )
            false
        }
        if (vidAccepted) VideoStateMachine.instance.videoIncidentId = incidentId
        return vidAccepted
    }

    /**
     * Asks for INITIALISING first. If that is accepted, STARTING_VIDEO is not requested in this
     * call, which then returns false.
     */
    fun startVideo(context: Context?, incident: Long): Boolean {
        if (context == null) return false
        if (incident <= 0) {
            Log.w(
                LOG_TAG,
                "Not starting video. Incident id is $incident"
            )
            return false
        }
        var startVidResponse: Boolean
        // This is read before the INITIALISING request, so it reflects the state before any
        // initialisation this call triggers.
        var canDoVid = VideoStateMachine.canDoVideo()
        if (VideoSequencesExecutor.getInstance(context).startSequenceForState(VideoState.INITIALISING)
                .isAccepted
        ) {
            Log.d(
                LOG_TAG,
                "Initialising video first"
            )
            canDoVid = false
        }
        startVidResponse = if (canDoVid) {
            VideoSequencesExecutor.getInstance(context).startSequenceForState(
                VideoState.STARTING_VIDEO, incident
            ).isAccepted
        } else {
            false
        }
        if (startVidResponse) VideoStateMachine.instance.videoIncidentId = incident
        return startVidResponse
    }

    /**
     * On the main thread, this bails out when the activity is finishing, no incident is stored,
     * PanicShell is not idle, or video is neither started nor starting.
     */
    fun restoreViewFinderAsNeeded(hostingActivity: FragmentActivity, fromContainerWithId: Int) {
        JobManager.runMain(Runnable {
            if (hostingActivity.isFinishing) return@Runnable
            // Stop leaves -1 here. An id of 0 passes this check.
            if (VideoStateMachine.instance.videoIncidentId < 0) return@Runnable
            if (!PanicShell.getInstance(hostingActivity).isIdle()) return@Runnable
            if (!VideoStateMachine.isVideoStartedOrStarting()) return@Runnable
            try {
                // The tag lookup keeps repeated calls from adding a second viewfinder fragment.
                if (hostingActivity.supportFragmentManager.findFragmentByTag(TAG_VIEWFINDER_FRAGMENT) == null) {
                    val currentConfig = ConfigurationStore.getInstance()
                    val keys = ScreenFactory.generateOpenMissionArgumentsBundle(
                        currentConfig.orgId,
                        currentConfig.userId,
                        VideoStateMachine.instance.videoIncidentId
                    )
                    val videoFragment = VideoFragment()
                    videoFragment.setCustomArgs(TAG_VIEWFINDER_FRAGMENT, null)
                    videoFragment.arguments = keys
                    // Replace removes whatever fragments the container holds and puts the
                    // viewfinder in their place.
                    hostingActivity.supportFragmentManager
                        .beginTransaction()
                        .replace(
                            fromContainerWithId,
                            videoFragment,
                            TAG_VIEWFINDER_FRAGMENT
                        )
                        .commit()
                }
            } catch (e: Exception) {
                // failures of the fragment transaction are ignored
            }
        })
    }

    /**
     * The incident id is reset to -1 even when the stop is not accepted. A null context returns
     * false and leaves the id unchanged.
     */
    fun stopVideoIfRunning(context: Context?): Boolean {
        var vidRunning = false
        if (context != null) {
            val vid = VideoSequencesExecutor.getInstance(context).startSequenceForState(VideoState.STOPPING_VIDEO)
            vidRunning = vid.isAccepted
            VideoStateMachine.instance.videoIncidentId = -1
        }
        return vidRunning
    }

    /**
     * Short-circuits, so the executor is asked only when the context is non-null and canDoVideo is
     * true.
     */
    fun initVideo(context: Context?): Boolean {
        return context != null &&
                VideoStateMachine.canDoVideo() &&
                VideoSequencesExecutor.getInstance(context).startSequenceForState(VideoState.INITIALISING)
                    .isAccepted
    }

    fun flipVideoCamera(context: Context?) {
        // A null context is ignored silently.
        context?.let { driver(it).switchCameras() }
    }

    companion object {
        private const val LOG_TAG = "VideoFacade"
        private const val TAG_VIEWFINDER_FRAGMENT = "ViewFinderFragment"

        /**
         * Delegates to the executor's static shutdown.
         */
        fun shutdownVideo(context: Context) {
            VideoSequencesExecutor.shutdown(context)
        }

        fun getVideoViewFinder(context: Context): View? {
            return driver(context).viewFinder
        }

        /**
         * On the main thread, removes the viewfinder from its parent if it is attached. The driver
         * is queried a second time for the removal itself.
         */
        fun detachViewFinder(context: Context) {
            JobManager.runMain(Runnable {
                val finder = getVideoViewFinder(context)
                val parent = finder?.parent as ViewGroup?
                parent?.removeView(getVideoViewFinder(context))
            })
        }

        private fun driver(context: Context): VideoDriver {
            return VideoSequencesExecutor.getInstance(context).driver
        }

        /**
         * Enabling audio is forwarded only while the state is RECORDING_VIDEO and is otherwise
         * dropped; disabling is always forwarded.
         */
        fun enableAudio(context: Context, enable: Boolean) {
            if (enable) {
                if (state == VideoState.RECORDING_VIDEO) {
                    driver(context).enableAudio(true)
                }
            } else {
                driver(context).enableAudio(false)
            }
        }

        /**
         * Reads the state machine's current state on every access, so it is never cached.
         */
        val state: VideoState
            get() = VideoStateMachine.instance.currentState
    }
}
