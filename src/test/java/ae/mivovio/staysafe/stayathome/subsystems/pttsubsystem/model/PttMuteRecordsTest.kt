/*
 * Tests PttMuteRecords against the app's Prefs store under Robolectric. It covers per-channel
 * voice and notification toggles, the master mute set through the null key and announced to
 * observers, and the discarding of a stored document from another revision.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import ae.mivovio.staysafe.stayathome.model.systemstate.SystemState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Mute records: per-channel toggles kept across restarts, the master mute over them, stale stores dropped. */
@RunWith(RobolectricTestRunner::class)
class PttMuteRecordsTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Each call builds and loads a fresh instance from the same context, so a second call acts as
     * a restart that reads what the first one wrote.
     */
    private fun records() = PttMuteRecords().apply { init(context) }

    init { SystemState.getInstance() }  // online: offline reports every channel muted

    @Test fun channelTogglesAreKeptAcrossRestarts() {
        val mutes = records()
        // toggleVoice returns the new state, which is true on the first toggle; an empty channel
        // id returns false.
        assertTrue(mutes.toggleVoice("ch-north"))
        assertFalse(mutes.toggleVoice(""))
        val again = records()
        assertEquals(PttMuteRecords.Mute(voice = true, notifications = false), again.get("ch-north"))
        assertTrue(again.toggleNotifications("ch-north"))
        // A channel that was never toggled reads as fully unmuted.
        assertEquals(PttMuteRecords.Mute(voice = false, notifications = false), again.get("ch-harbour"))
    }

    @Test fun masterMuteMutesEveryChannelAndFreezesTheirToggles() {
        val mutes = records()
        var told: String? = "none"
        mutes.observer.register { told = it }
        // Indexing with null sets the master mute, and the observer is told null rather than a
        // channel id.
        mutes[null] = true
        assertEquals(null, told)
        assertEquals(PttMuteRecords.Mute(voice = true, notifications = true), mutes.get("ch-north"))
        // While the master mute is on, a channel toggle returns false.
        assertFalse(mutes.toggleVoice("ch-other"))
        mutes[null] = false
        // ch-other is unmuted once the master is off, so the toggle made under the master mute was
        // not kept; the fresh load below agrees.
        assertEquals(PttMuteRecords.Mute(voice = false, notifications = false), mutes.get("ch-other"))
        assertTrue(records().get("ch-other").let { !it.voice && !it.notifications })
    }

    @Test fun aStoreOfAnotherRevisionIsDropped() {
        // The stored document's rev differs from the one PttMuteRecords uses, so both its master
        // flag and its channel entry are ignored on load.
        Prefs.write(context, "PttMute", """{"rev":1,"master":true,"channels":{"ch-north":{"V":true,"N":true}}}""")
        val mutes = records()
        assertFalse(mutes.masterMute)
        assertEquals(null, mutes.findMuteById("ch-north"))
    }
}
