/*
 * Drives the PTT screen against a PTT server started for each test, plus a PttMember for omer
 * whose next calls must return the chat's join and leave. The test lists the department channel,
 * creates a chat with omer and then deletes it. It then opens the incident channel. PttRun
 * prepares the device, starts PTT, waits on conditions and logs out.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import android.app.AlertDialog
import android.widget.AutoCompleteTextView
import android.widget.ListView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubserver.PttServer

/**
 * The PTT screen lists the department channel; an ad-hoc chat group is created with a member found by name,
 * then deleted; the seeded incident opens its incident channel.
 */
@RunWith(RobolectricTestRunner::class)
class PttChannelsJobTest {
    @get:Rule val app = AppRun()
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, which stop shuts
     * down afterwards.
     */
    private val ptt = PttServer.start(0)

    @After fun stop() = ptt.stop()

    /**
     * Renders each row through the adapter and reads its name view, in list order.
     */
    private fun names(list: ListView) = (0 until list.adapter.count).map {
        list.adapter.getView(it, null, list).findViewById<TextView>(R.id.pttChannelListItemName).text.toString()
    }

    @Test fun listsChannelsAndCreatesAndDeletesAChatGroup() {
        PttRun.prepareDevice()
        val hub = app.signIn()
        PttRun.startPtt(app)
        val omer = PttMember(ptt, "omer@ptt.example.org", "ptt-omer")
        hub.navigators.goToScreen(ScreenNames.PTT)
        app.idle(1000)
        // Waits until the channel list has rows before reading their names.
        PttRun.await(app) { hub.findViewById<ListView>(R.id.pttChannelList).adapter.count > 0 }
        assertEquals(listOf("1:North team"), names(hub.findViewById(R.id.pttChannelList)))

        hub.findViewById<TextView>(R.id.pttFrameworkChatsTab).performClick()
        app.idle(2000)
        hub.findViewById<TextView>(R.id.pttChannelAddButton).performClick()
        app.idle(1000)
        hub.findViewById<TextView>(R.id.pttNewChatName).text = "Night shift"
        val who = hub.findViewById<AutoCompleteTextView>(R.id.pttNewChatMembersAutoComplete)
        who.setText("Omer")
        app.idle(2000)
        // Picks the first suggestion offered for "Omer".
        who.onItemClickListener.onItemClick(null, null, 0, 0)
        hub.findViewById<TextView>(R.id.pttNewChatSaveButton).performClick()
        app.idle(3000)
        val joined = omer.next("channel:join")
        // The server sees the chat's name with the _CustomPtt_ prefix, and its id is kept to match
        // against the leave below.
        assertEquals("_CustomPtt_Night shift", joined?.get("name")?.asString)
        val chats = hub.findViewById<ListView>(R.id.pttChannelList)
        assertEquals(listOf("Night shift"), names(chats))

        // Deletes the chat by long-clicking row 0, choosing the dialog's first item and confirming
        // with the positive button.
        chats.onItemLongClickListener.onItemLongClick(chats, null, 0, 0)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.idle(3000)
        assertEquals(joined!!["id"].asString, omer.next("channel:leave")?.get("id")?.asString)
        assertEquals(emptyList<String>(), names(hub.findViewById(R.id.pttChannelList)))
        omer.close()

        hub.findViewById<TextView>(R.id.pttFrameworkIncidentsTab).performClick()
        app.idle(3000)
        val incidents = hub.findViewById<ListView>(R.id.pttChannelList)
        // The incident row is the first whose name starts with 501; indexOfFirst gives -1 if there
        // is none.
        val seeded = names(incidents).indexOfFirst { it.startsWith("501") }
        incidents.performItemClick(incidents.adapter.getView(seeded, null, incidents), seeded, 0)
        app.idle(3000)
        // Opening that row makes the incident's channel current in PttModel.
        assertEquals("ch-incident-501", PttModel.getInstance().currentChannel.id)
        PttRun.logOut(app, hub)
    }
}
