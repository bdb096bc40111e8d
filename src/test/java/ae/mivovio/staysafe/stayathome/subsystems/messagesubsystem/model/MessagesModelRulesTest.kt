/*
 * Tests MessagesModel and its data types without the UI or the server. One helper builds messages
 * from JSON text, and those messages go to the model's transition check, its per-list kind
 * filters, the list adapter and the reply counter. The adapter's contents are read only after the
 * main looper is idled.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.model

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.AppMessageKind
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.MessagesListAdapter
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessageDesc
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessageKind
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessageState
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessagesListMode
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.SimpleTextOutgoingMessage
import ae.mivovio.staysafe.stayathome.utils.date.DateHelpers
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The rules the messages job rests on: state transitions, the kind filter of a list, counting replies, a message's validity. */
@RunWith(RobolectricTestRunner::class)
class MessagesModelRulesTest {

    /**
     * Builds a message whose responses take the given states in order, with response i belonging
     * to userId + i. The first state is therefore the signed-in user's own, and the rest belong to
     * other users. For example, for states (MESSAGE_RECEIVED, USER_REPLIED), the user's own state
     * is MESSAGE_RECEIVED.
     */
    private fun message(kind: MessageKind, vararg states: MessageState): MessageDesc {
        val me = ConfigurationStore.getInstance().userId
        val responses = states.mapIndexed { i, s -> """{"Id":$i,"UserMessageStatus":${s.serverEnum},"MobileUserId":${me + i}}""" }
        return MessageDesc().fromJson(JsonParser("""{"Id":1,"KindId":${kind.serverKey},"UserMessageResponses":[${responses.joinToString(",")}]}""")) as MessageDesc
    }

    @Test fun ownStateMovesOnlyForwardAndRepeatsOnlyAsAnUpdate() {
        val model = MessagesModel()
        // With false, SENT may move to READ but READ may not repeat. With true, READ may repeat,
        // but nothing returns to READ after USER_REPLIED.
        assertTrue(model.checkTransitionLegality(message(MessageKind.MESSAGE, MessageState.MESSAGE_SENT), MessageState.MESSAGE_READ, false))
        assertFalse(model.checkTransitionLegality(message(MessageKind.MESSAGE, MessageState.MESSAGE_READ), MessageState.MESSAGE_READ, false))
        assertTrue(model.checkTransitionLegality(message(MessageKind.MESSAGE, MessageState.MESSAGE_READ), MessageState.MESSAGE_READ, true))
        assertFalse(model.checkTransitionLegality(message(MessageKind.MESSAGE, MessageState.USER_REPLIED), MessageState.MESSAGE_READ, true))
        // Only the user's own response counts: another recipient's reply leaves this one unread.
        assertTrue(model.checkTransitionLegality(message(MessageKind.MESSAGE, MessageState.MESSAGE_RECEIVED, MessageState.USER_REPLIED), MessageState.MESSAGE_READ, false))

        assertTrue(MessageState.NONE.notAnswered() && !MessageState.NONE.readAlready())
        assertTrue(MessageState.MESSAGE_READ.notAnswered() && MessageState.MESSAGE_READ.readAlready())
        assertFalse(MessageState.USER_REPLIED.notAnswered())
        // An unmapped server value, 9, reads back as NONE.
        assertEquals(MessageState.NONE, MessageState.valueOf(9))
    }

    @Test fun eachListHasItsOwnKindFilterAndTheListShowsWhatPassesIt() {
        val model = MessagesModel()
        val onlyQuestions: (AppMessageKind) -> Boolean = { it == AppMessageKind.OPEN_ENDED || it == AppMessageKind.MULTIPLE_CHOICE }
        model.setMessageKindFilter(MessagesListMode.INBOX, onlyQuestions)
        // A null list mode keeps no filter, so its lookup stays null. OUTBOX, never set here,
        // still accepts MESSAGE.
        model.setMessageKindFilter(null, { false })
        assertNull(model.messageKindFilter(null))
        assertTrue(model.messageKindFilter(MessagesListMode.OUTBOX)!!(AppMessageKind.MESSAGE))

        val adapter = MessagesListAdapter()
        val all = listOf(MessageKind.MESSAGE, MessageKind.OPEN_ENDED_QUESTION, MessageKind.MULTIPLE_CHOICE_QUESTION, MessageKind.COMM_CHECK)
            .map { message(it, MessageState.MESSAGE_SENT) }
        adapter.setup(all, MessagesListMode.INBOX, model.messageKindFilter(MessagesListMode.INBOX))
        ShadowLooper.idleMainLooper()
        // Only the two question kinds pass the inbox filter; MESSAGE and COMM_CHECK are dropped.
        assertEquals(listOf(MessageKind.OPEN_ENDED_QUESTION, MessageKind.MULTIPLE_CHOICE_QUESTION), (0 until adapter.count).map { adapter.getItem(it).messageKind })
        // Replacing the filter with the tautology shows all four messages after another idle.
        adapter.messageKindFilter = MessagesModel.messageKindTautology
        ShadowLooper.idleMainLooper()
        assertEquals(4, adapter.count)
    }

    @Test fun onlyRepliesCountAsResponses() {
        // A null list counts as 0. Of the four states, only USER_REPLIED counts, which gives 1.
        assertEquals(0, MessagesModel.countResponses(null))
        val m = message(MessageKind.MESSAGE, MessageState.MESSAGE_SENT, MessageState.MESSAGE_READ, MessageState.USER_REPLIED, MessageState.NONE)
        assertEquals(1, MessagesModel.countResponses(m.responses))
    }

    @Test fun anOutgoingMessageReadsBackTheValidityItsJsonHolds() {
        // A validity one hour ahead, in ISO form, must come back unchanged from toJson.
        val validity = DateHelpers.formatIso(System.currentTimeMillis() + 3_600_000)
        val message = SimpleTextOutgoingMessage().fromJson(JsonParser("""{"UserMessage":{"Validity":"$validity","MessageRecipients":[]}}"""))
        assertEquals(validity, message.toJson().getJSONObject("UserMessage").getString("Validity"))
    }
}
