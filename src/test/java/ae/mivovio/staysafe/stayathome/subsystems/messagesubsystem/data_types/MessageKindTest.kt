/*
 * Checks MessageKind's mapping to and from server keys, and which kinds isMessage accepts.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MessageKindTest {

    @Test
    fun serverKeyReadsBackAsTheSameKindAndUnknownKeysAsNone() {
        // The round trip covers every value, NONE included; keys 0 and 99 must both fall back to
        // NONE.
        MessageKind.values().forEach { assertEquals(it, MessageKind.valueOf(it.serverKey)) }
        assertEquals(MessageKind.NONE, MessageKind.valueOf(0))
        assertEquals(MessageKind.NONE, MessageKind.valueOf(99))
    }

    @Test
    fun onlyTheKindsAnsweredWithAStatusAreMessages() {
        assertTrue(MessageKind.MESSAGE.isMessage())
        assertTrue(MessageKind.COMM_CHECK.isMessage())
        assertTrue(MessageKind.LOCATION_CHECK.isMessage())
        assertFalse(MessageKind.OPEN_ENDED_QUESTION.isMessage())
        assertFalse(MessageKind.MULTIPLE_CHOICE_QUESTION.isMessage())
        assertFalse(MessageKind.NONE.isMessage())
    }
}
