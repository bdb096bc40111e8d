/*
 * Passes playback events from the SDK's message player to one PttChannelMessagesFragment, which
 * updates its play state when a message starts, finishes or fails. When a message finishes, the
 * fragment is asked to play the next queued message and a refresh is scheduled; when playback
 * fails, the error is shown on the UI thread. Stop, interruption, download, pause and resume
 * events are all ignored.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import io.wellanor.wellanorSdk.WellaNorClient
import io.wellanor.wellanorSdk.WellaNorMessage
import io.wellanor.wellanorSdk.exceptions.WellaNorException
import io.wellanor.wellanorSdk.interfaces.WellaNorPlayerEventListener

/**
 * Custom WellaNorPlayerEventListener for Players. It links
 * to single UI always
 */
class PttChannelPlayerEventListener(private val fragment: PttChannelMessagesFragment) :
    WellaNorPlayerEventListener {
    override fun onMessagePlaybackStarted(wellaNorMessage: WellaNorMessage) {
        fragment.setPlayState(wellaNorMessage, true)
    }

    /**
     * Reset this message's play state before starting the next queued one, then post
     * the fragment's playback-finished refresh to the main thread after 1000 ms.
     */
    override fun onMessagePlaybackFinished(wellaNorMessage: WellaNorMessage) {
        fragment.setPlayState(wellaNorMessage, false)
        // The player is looked up from the client singleton on each call, not kept by this
        // listener.
        val messagePlayer = WellaNorClient.getInstance().messagePlayer
        fragment.playQueuedMessage(messagePlayer)
        JobManager.postMain(fragment.playbackFinishedRefresh(), 1000)
    }

    /**
     * Left empty, so a stopped message does not get its play state reset here.
     */
    override fun onMessagePlaybackStopped(wellaNorMessage: WellaNorMessage) {}
    override fun onMessagePlaybackInterrupted(wellaNorMessage: WellaNorMessage) {}
    override fun onMessagePlaybackInterruptionEnded(wellaNorMessage: WellaNorMessage) {}
    override fun onMessagePlaybackFailed(
        wellaNorMessage: WellaNorMessage,
        e: WellaNorException
    ) {
        // The play state is cleared at once on the calling thread, and only the failure notice
        // goes through launchUI.
        fragment.setPlayState(wellaNorMessage, false)
        launchUI {
            fragment.showMessagePlaybackFailed(e)
        }
    }

    override fun onMessagePlaybackDownloadRequested(wellaNorMessage: WellaNorMessage) {}
    override fun onMessagePlaybackDownloadStarted(wellaNorMessage: WellaNorMessage) {}
    override fun onMessagePlaybackDownloadFinished(wellaNorMessage: WellaNorMessage) {}
    override fun onMessagePlaybackPaused(wellaNorMessage: WellaNorMessage) {}
    override fun onMessagePlaybackResumed(wellaNorMessage: WellaNorMessage) {}
}
