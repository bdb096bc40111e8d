/*
 * Supplies a stateless no-op listener for the WellaNor SDK's user, channel, player and recorder
 * callbacks. Each override takes nullable arguments and returns without reading them, so a null
 * message, channel, user or exception is handled the same as any other value. Because the class
 * has no fields, one instance can be shared across registrations and needs no call order.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import io.wellanor.wellanorSdk.WellaNorChannel
import io.wellanor.wellanorSdk.WellaNorMessage
import io.wellanor.wellanorSdk.WellaNorRecorderEvent
import io.wellanor.wellanorSdk.WellaNorUser
import io.wellanor.wellanorSdk.exceptions.WellaNorException
import io.wellanor.wellanorSdk.exceptions.WellaNorRecorderException
import io.wellanor.wellanorSdk.interfaces.WellaNorChannelEventListener
import io.wellanor.wellanorSdk.interfaces.WellaNorPlayerEventListener
import io.wellanor.wellanorSdk.interfaces.WellaNorRecorderEventListener
import io.wellanor.wellanorSdk.interfaces.WellaNorUserEventListener

/**
 * Implements all four WellaNor listener interfaces with empty bodies. One instance can therefore
 * be registered wherever any of these listeners is required, and it ignores every callback.
 */
class PttDummyListener : WellaNorUserEventListener, WellaNorChannelEventListener, WellaNorPlayerEventListener, WellaNorRecorderEventListener {
    override fun onChannelUpdated(channel: WellaNorChannel?) {
    }

    override fun onInvitationReceivedForChannel(channel: WellaNorChannel?) {
    }

    override fun onJoinedChannel(channel: WellaNorChannel?) {
    }

    override fun onLeftChannel(channel: WellaNorChannel?) {
    }

    override fun onMessagePlaybackDownloadFinished(message: WellaNorMessage?) {
    }

    override fun onMessagePlaybackDownloadRequested(message: WellaNorMessage?) {
    }

    override fun onMessagePlaybackDownloadStarted(message: WellaNorMessage?) {
    }

    /**
     * The exception that comes with a failed playback is discarded, so nothing reports the failure
     * through this listener.
     */
    override fun onMessagePlaybackFailed(message: WellaNorMessage?, exception: WellaNorException?) {
    }

    override fun onMessagePlaybackFinished(message: WellaNorMessage?) {
    }

    override fun onMessagePlaybackInterrupted(message: WellaNorMessage?) {
    }

    override fun onMessagePlaybackInterruptionEnded(message: WellaNorMessage?) {
    }

    override fun onMessagePlaybackPaused(message: WellaNorMessage?) {
    }

    override fun onMessagePlaybackResumed(message: WellaNorMessage?) {
    }

    override fun onMessagePlaybackStarted(message: WellaNorMessage?) {
    }

    override fun onMessagePlaybackStopped(message: WellaNorMessage?) {
    }

    /**
     * Every recorder event, whatever its kind, arrives here with its message and is dropped.
     */
    override fun onRecorderEvent(
        event: WellaNorRecorderEvent?,
        message: WellaNorMessage?
    ) {
    }

    /**
     * Recording failures and their recorder exception are dropped unread.
     */
    override fun onRecordingFailed(
        exception: WellaNorRecorderException?,
        message: WellaNorMessage?
    ) {
    }

    override fun onRequestedInvitationForChannel(channel: WellaNorChannel?) {
    }

    /**
     * Upload failures are discarded in the same way, including the exception that describes them.
     */
    override fun onUploadFailed(
        exception: WellaNorRecorderException?,
        message: WellaNorMessage?
    ) {
    }

    /**
     * The changed user is not read, so registering this listener tracks no user updates.
     */
    override fun onUserUpdated(user: WellaNorUser?) {
    }
}
