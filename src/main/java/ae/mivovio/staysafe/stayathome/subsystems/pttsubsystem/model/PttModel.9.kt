package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttStream
import ae.mivovio.staysafe.stayathome.utils.callbacks.StrongRegistrar
import ae.mivovio.staysafe.stayathome.utils.callbacks.WeakRegister
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.wellanor.wellanorSdk.WellaNorChannel
import io.wellanor.wellanorSdk.WellaNorChannelUser
import io.wellanor.wellanorSdk.WellaNorMessage
import io.wellanor.wellanorSdk.WellaNorUser
import io.wellanor.wellanorSdk.interfaces.WellaNorChannelEventListener
import io.wellanor.wellanorSdk.interfaces.WellaNorChannelUsersEventListener
import io.wellanor.wellanorSdk.interfaces.WellaNorMessageEventListener
import java.util.concurrent.ConcurrentHashMap

class PttModel (val context: Context)  {
    companion object {
        private const val TAG = "PttModel"
    }

    /**
     * Forwards message events to its registered listeners on the job thread.
     * The live messages ledger holds posted messages until they are updated,
     * removed or stop playing.
     */
    internal class MessageEventListener : StrongRegistrar<WellaNorMessageEventListener>(), WellaNorMessageEventListener {
        /**
         * Keyed by message id. Entries leave only through removal, update or
         * messageStoppedPlaying, so the map holds posted messages that have not reached any of
         * those.
         */
        internal val liveMessagesLedger = ConcurrentHashMap<String, WellaNorMessage>()


        override fun onMessageRemoved(messageId: String?, channel: WellaNorChannel) {
            Log.d(TAG, "Message $messageId removed from ${channel.name}")

            liveMessagesLedger.remove(messageId)
            call { it.onMessageRemoved(messageId, channel) }
        }

        override fun onMessageReuploaded(message: WellaNorMessage?) {
            Log.d(TAG, "Message ${message?.id } re-Uploaded")

            call { it.onMessageReuploaded(message) }
        }

        override fun onMessagePosted(message: WellaNorMessage) {
            Log.d(TAG, "Message ${message.id} posted")
            liveMessagesLedger[message.id] = message

            call { it.onMessagePosted(message) }
        }

        override fun onMissedMessagesRetrieved(missedMessages: Map<WellaNorChannel, List<WellaNorMessage>>?) {
            Log.d(TAG, "Message missed. ${missedMessages?.size} channels with missed overall")
            call {it.onMissedMessagesRetrieved(missedMessages)  }
        }

        override fun onMessageUpdated(message: WellaNorMessage) {
            Log.d(TAG, "Message ${message.id} Updated")
            // Dropping the entry here means a later messageStoppedPlaying for the same id finds
            // nothing and does not send a second update.
            liveMessagesLedger.remove(message.id)
            call { it. onMessageUpdated(message) }
        }

        /**
         * Sends onMessageUpdated only if the message is still in the ledger, and removes it. A
         * repeat call, a null message or a null id does nothing.
         */
        fun messageStoppedPlaying(wellaNorMessage: WellaNorMessage?) {
            wellaNorMessage?.let {
                it.id?.let { mid ->
                    val findIt = liveMessagesLedger.remove(mid)

                    findIt?.let { message ->
                        call { it.onMessageUpdated(message) }
                    }
                }
            }
        }

        /**
         * Listeners run later as a JobManager job, not on the thread that delivered the event. The
         * callee list is read when the job runs, not when it is submitted.
         */
        private fun call(doWhat: (WellaNorMessageEventListener) -> Unit) {
            JobManager.submit { callees.forEach { doWhat(it) } }
        }
    }

    internal open class BaseMessageEvent : WellaNorMessageEventListener{
        override fun onMessageRemoved(messageId: String?, channel: WellaNorChannel?) {
            // Only the id is available on removal, so the hook gets null.
            onAnyEvent(null)
        }

        override fun onMessageReuploaded(message: WellaNorMessage?) {
            onAnyEvent(message)
        }

        /**
         * Missed-message batches do not reach onAnyEvent.
         */
        override fun onMissedMessagesRetrieved(missedMessages: Map<WellaNorChannel, List<WellaNorMessage>>?) {

        }

        override fun onMessagePosted(message: WellaNorMessage?) {
            onAnyEvent(message)
        }

        override fun onMessageUpdated(message: WellaNorMessage?) {
            onAnyEvent(message)
        }

        /**
         * Override point for subclasses. It receives posted, updated and re-uploaded messages, and
         * null for removals.
         */
        open fun onAnyEvent(wellaNorMessage: WellaNorMessage?) {

        }
    }
    /**
     * All receivers are registered under the single EVENT key.
     */
    internal class BroadcastRegistrar() : WeakRegister<BroadcastReceiver>() {
        companion object {
            private const val EVENT = "Broadcast"
        }

        /**
         * Unlike the other registrars, this calls receivers directly on the caller's thread.
         */
        fun call(context: Context?, intent : Intent?) {
            getCallees(EVENT).forEach { callback ->
                callback.onReceive(context, intent)
            }
        }

        fun register(callbackObject: BroadcastReceiver) {
            super.register(EVENT, callbackObject)
        }

        fun unregister(callbackObject: BroadcastReceiver) {
            super.unregister(EVENT, callbackObject)
        }
    }

    class StreamChangeRegistrar : StrongRegistrar<((channel: List<PttStream>) -> Unit)>() {
        fun call(desc: List<PttStream>?) {
            // A null list notifies nobody. An empty list is still delivered.
            JobManager.submit { desc?.let { desc -> callees.forEach { it.invoke(desc)}}}
        }
    }

    /**
     * Invitation callbacks are only logged. Join, leave and update events go to onChannelAction
     * and then to registrar listeners.
     */
    class UserEventListener(private val onChannelAction: (change: UserEventListener.Type, channel: WellaNorChannel?, user: WellaNorUser?) -> Unit):
        WellaNorChannelUsersEventListener, WellaNorChannelEventListener{

        enum class Type {
            I_LEFT_CHANNEL,
            I_JOINED_TO_CHANNEL,
            USER_LEFT_CHANNEL,
            USER_JOINED_CHANNEL,
            CHANNEL_UPDATED,
            USER_UPDATED_IN_CHANNEL
        }

        class Registrar : StrongRegistrar<((what: Type, channel: WellaNorChannel?, user: WellaNorUser? ) -> Unit)>() {
            fun call(what: Type, channel: WellaNorChannel?, user: WellaNorUser?) {
                JobManager.submit { callees.forEach { it.invoke(what, channel, user) }}
            }

        }
        val registrar = Registrar()

        override fun onInvitationReceivedForChannel(channel: WellaNorChannel?) {
            Log.d(TAG, "UserEventListener: onInvitationReceivedForChannel")
        }

        override fun onRequestedInvitationForChannel(channel: WellaNorChannel?) {
            Log.d(TAG, "UserEventListener: onRequestedInvitationForChannel")
        }

        override fun onUserInvitedToChannel(user: WellaNorChannelUser?, channel: WellaNorChannel?) {
            Log.d(TAG, "UserEventListener: onUserInvitedToChannel")
        }

        override fun onUserRequestedToJoinChannel(user: WellaNorChannelUser?, channel: WellaNorChannel?) {
            Log.d(TAG, "UserEventListener: onUserRequestedToJoinChannel")
        }

        override fun onJoinedChannel(channel: WellaNorChannel?) {
            Log.d(TAG, "UserEventListener: onJoinedChannel")
            // Events about this client's own membership carry no user.
            onChange(Type.I_JOINED_TO_CHANNEL, channel)
        }

        override fun onLeftChannel(channel: WellaNorChannel?) {
            Log.d(TAG, "UserEventListener: onLeftChannel")
            onChange(Type.I_LEFT_CHANNEL, channel)
        }

        override fun onChannelUpdated(channel: WellaNorChannel?) {
            Log.d(TAG, "UserEventListener: onChannelUpdated")
            onChange(Type.CHANNEL_UPDATED, channel)
        }

        override fun onUserJoinedChannel(user: WellaNorChannelUser?, channel: WellaNorChannel?) {
            Log.d(TAG, "UserEventListener: onUserJoinedChannel")
            onChange(Type.USER_JOINED_CHANNEL, channel, user)
        }

        override fun onUserLeftChannel(user: WellaNorChannelUser?, channel: WellaNorChannel?) {
            Log.d(TAG, "UserEventListener: onUserLeftChannel")
            onChange(Type.USER_LEFT_CHANNEL, channel, user)
        }

        override fun onUserUpdatedInChannel(user: WellaNorChannelUser?, channel: WellaNorChannel?) {
            Log.d(TAG, "UserEventListener: onUserUpdatedInChannel")
            onChange(Type.USER_UPDATED_IN_CHANNEL, channel, user)
        }

        /**
         * onChannelAction runs synchronously first. Registrar listeners run afterwards on the job
         * thread, so they may see state that onChannelAction has already changed.
         */
        private fun onChange(what: Type, channel: WellaNorChannel?, user: WellaNorUser? = null) {
            onChannelAction(what, channel, user)
            registrar.call(what, channel, user)
        }
    }

}
