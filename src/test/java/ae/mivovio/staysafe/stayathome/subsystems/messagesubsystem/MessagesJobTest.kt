/*
 * Drives the messages screen as a user would: sign in, open MESSAGES from the side menu, then
 * search, read, reply, pin, delete, compose, download a report and take a push. UI steps go
 * through views and through fragments found by screen-name tag, each followed by an idle. Results
 * are checked against the server, either through mine, which queries dana's own response to one
 * message, or through sent, which reloads the outbox. hub is set only in openMessages, so every
 * test calls that first.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PushNotificationAnalyser
import ae.mivovio.staysafe.stayathome.model.pushnotifications.VerbosePNData
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessageContactDescriptor
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessageDesc
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessagesListMode
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.SimpleTextOutgoingMessage
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.model.MessagesModel
import ae.mivovio.staysafe.stayathome.ui.screens.MainActivity
import ae.mivovio.staysafe.stayathome.ui.screens.camera_subapp.CameraFragment
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Camera
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import jp.wasabeef.richeditor.RichEditor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream

/** The messages screen from the hub, against the backend stand-in, signed in as dana (101). */
@RunWith(RobolectricTestRunner::class)
class MessagesJobTest {
    @get:Rule val app = AppRun()

    /**
     * Set by openMessages; the helpers that read fragments or click in the activity throw
     * UninitializedPropertyAccessException if called before it.
     */
    private lateinit var hub: MainActivity

    /**
     * Runs before each test and ahead of sign-in, so the app sees the permissions and a fix at
     * 32.08, 34.78. The open-text answer later expects this latitude on its reply, within 0.001.
     */
    @Before fun deviceWithLocationAndCamera() {
        val context: Application = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA)
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 32.08; longitude = 34.78; accuracy = 5f; time = System.currentTimeMillis()
        })
    }

    /** Signs in and opens MESSAGES from the side menu, as a user does. */
    private fun openMessages(): ListView {
        hub = app.signIn()
        val menu = hub.findViewById<ListView>(R.id.nav_view_list)
        val rows = (0 until menu.adapter.count).map { menu.adapter.getView(it, null, menu) }
        // indexOfFirst gives -1 when no row shows the messages string, and rows[-1] then throws,
        // failing the test.
        val pos = rows.indexOfFirst { it.findViewById<TextView>(R.id.nav_menu_row_text).text == hub.getString(R.string.messages) }
        menu.performItemClick(rows[pos], pos, menu.adapter.getItemId(pos))
        app.idle(3000)
        assertNotNull(fragment(ScreenNames.MESSAGES.name))
        return hub.findViewById(R.id.messageFrameList)
    }

    private fun fragment(tag: String): Fragment? = hub.supportFragmentManager.findFragmentByTag(tag)

    /**
     * Casts each adapter item to MessageDesc and keeps list order, so the result also shows
     * filtering and removal.
     */
    private fun headers(list: ListView) = (0 until list.adapter.count).map { (list.adapter.getItem(it) as MessageDesc).header }

    private fun open(list: ListView, header: String): View {
        // indexOf gives -1 for a header not in the list. The !! below fails the test if no reader
        // fragment opened.
        val pos = headers(list).indexOf(header)
        list.performItemClick(null, pos, list.adapter.getItemId(pos))
        app.idle(3000)
        return fragment(ScreenNames.MESSAGES_READER.name)!!.requireView()
    }

    private fun click(view: View, id: Int, wait: Long = 3000) {
        view.findViewById<View>(id).performClick()
        app.idle(wait)
    }

    /** Dana's own response to a message, as the stand-in keeps it now. */
    private fun mine(messageId: Long): JSONObject {
        // The query is filtered by MobileUserId 101 and the message id, and the first response of
        // the first message is taken as dana's.
        val uri = UriComposer().appendPath("Messages/Query/json/#org/#org")
            .appendQueryParameter("MobileUserId", "101").appendQueryParameter("MessageId", "$messageId").build()
        // Makes the GET on the test thread and parses the body at once; an empty Messages or
        // UserMessageResponses array throws JSONException.
        return JSONObject(HttpTransceiver().get(uri.toString()).data)
            .getJSONArray("Messages").getJSONObject(0).getJSONArray("UserMessageResponses").getJSONObject(0)
    }

    /**
     * Reloads the outbox through the model; first throws if no sent message has this header.
     */
    private fun sent(header: String) = MessagesModel().requestMessages(hub, MessagesListMode.OUTBOX)!!.first { it.header == header }

    @Test fun inboxAndSentListsWithSearch() {
        val list = openMessages()
        assertEquals(setOf("Shift change", "Gate status", "Patrol check"), headers(list).toSet())

        // The lowercase search text "gate" must leave only "Gate status" in the same list view.
        // Search is closed before the outbox tab is used.
        click(hub, R.id.messageFrameSearchButton)
        hub.findViewById<EditText>(R.id.messageFrameSearchBox).setText("gate")
        app.idle(3000)
        assertEquals(listOf("Gate status"), headers(list))
        click(hub, R.id.messageFrameSearchClose)

        // The outbox tab refills the same list view, which then holds only the sent message.
        click(hub, R.id.messageFrameOutboxTab)
        assertEquals(listOf("Vehicle check"), headers(list))
    }

    /**
     * Searches the whole window from the decor view, so ids in the activity and in its fragments
     * can both be clicked.
     */
    private fun click(activity: MainActivity, id: Int, wait: Long = 3000) = click(activity.window.decorView, id, wait)

    @Test fun readingMarksReadThenOkRepliesThenPinAndDelete() {
        val list = openMessages()
        val reader = open(list, "Shift change")
        // Opening the message is enough to set dana's status to 4 on the server. Sending from the
        // reader then sets it to 5 and closes the reader.
        assertEquals(4, mine(900).getInt("UserMessageStatus"))

        click(reader, R.id.messageReaderSendButton)
        assertEquals(5, mine(900).getInt("UserMessageStatus"))
        assertNull(fragment(ScreenNames.MESSAGES_READER.name))

        // Opens the more menu on a freshly rendered row and picks a dialog item by index: 1 is
        // expected to pin and 0 to delete. The row position is looked up on each call, so a change
        // of order after the first pick cannot point the second pick at another row.
        fun menu(item: Int) {
            val pos = headers(list).indexOf("Shift change")
            list.adapter.getView(pos, null, list).findViewById<View>(R.id.messageLineMoreButton).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.listView.performItemClick(null, item, item.toLong())
            app.idle(3000)
        }
        menu(1)
        assertTrue(mine(900).getBoolean("IsPinned"))
        menu(0)
        assertTrue(mine(900).getBoolean("IsDeleted"))
        assertTrue("Shift change" !in headers(list))
    }

    @Test fun answersOpenTextWithLocationAndMultipleChoiceWithPhoto() {
        val list = openMessages()
        // The service that the app's start (BootSequence) starts runs its setup, which starts the location engine.
        app.idle(3000)
        var reader = open(list, "Gate status")
        reader.findViewById<EditText>(R.id.messageReaderEditText).setText("Locked")
        click(reader, R.id.messageReaderSendButton, 7000)
        // The reply carries the typed text and the latitude of the fix set in
        // deviceWithLocationAndCamera.
        mine(910).let {
            assertEquals(5, it.getInt("UserMessageStatus"))
            assertEquals("Locked", it.getString("AnswerText"))
            assertEquals(32.08, it.getDouble("Lat"), 0.001)
        }

        // Registers a front-facing camera with Robolectric before the photo-attach button opens
        // the camera fragment.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        reader = open(list, "Patrol check")
        click(reader, R.id.messageReaderPhotoAttach)
        // The camera writes its picture and reports it, as the device's camera does.
        val readerFragment = fragment(ScreenNames.MESSAGES_READER.name)!!
        val camera = readerFragment.childFragmentManager.findFragmentByTag("Camera") as CameraFragment
        // The file name pairs user 101 with message 920, and the uploaded photo's URL must later
        // end in /files/101_920.jpeg.
        val shot = File(hub.cacheDir, "101_920")
        // Writes a 40 by 50 pixel bitmap as JPEG at quality 90, then passes the file and its byte
        // length to the camera fragment.
        FileOutputStream(shot).use { Bitmap.createBitmap(40, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        camera.doneWritingToFile(shot, shot.length().toInt())
        app.idle(3000)
        // Takes the first RadioGroup among the content's direct children; first throws if the
        // reader added none.
        val choices = reader.findViewById<LinearLayout>(R.id.messageReaderContent).let { c ->
            (0 until c.childCount).map { c.getChildAt(it) }.filterIsInstance<RadioGroup>().first()
        }
        (0 until choices.childCount).map { choices.getChildAt(it) as RadioButton }.first { it.text == "Market" }.performClick()
        click(reader, R.id.messageReaderSendButton)
        mine(920).let {
            assertEquals(5, it.getInt("UserMessageStatus"))
            assertEquals(2, it.getInt("AnswerId"))
            assertTrue(it.getString("UserPhotoUrl").endsWith("/files/101_920.jpeg"))
        }
    }

    @Test fun composesAMultipleChoiceQuestionToAGroupAndAUser() {
        val list = openMessages()
        click(hub, R.id.messageFrameComposeButton)
        val composer = fragment(ScreenNames.MESSAGES_COMPOSER.name)!!.requireView()
        click(composer, R.id.messageComposerMultipleChoiceQuestionTypeButton, 500)

        click(composer, R.id.messageComposerRecipients, 1000)
        val search = hub.findViewById<CustomAutoCompleteTextView>(R.id.messageContactListSearchBox)
        // Each recipient is found by typing, idling for suggestions, then calling the item-click
        // listener at the position of the entry with the wanted name. Typing "Noa B" must offer an
        // entry named "noa". first throws if no suggestion has that name.
        for ((typed, name) in listOf("North" to "North team", "Noa B" to "noa")) {
            search.setText(typed)
            app.idle(3000)
            val pos = (0 until search.adapter.count).first { (search.adapter.getItem(it) as MessageContactDescriptor).name == name }
            search.onItemClickListener.onItemClick(null, null, pos, pos.toLong())
        }
        click(hub, R.id.messageContactsListDoneButton, 1000)
        // Recipients read back in the order they were picked, joined by a comma and a space.
        assertEquals("North team, noa", composer.findViewById<TextView>(R.id.messageComposerRecipients).text.toString())

        composer.findViewById<EditText>(R.id.messageComposerSubject).setText("Drill")
        composer.findViewById<RichEditor>(R.id.richTextEditorTextBox).html = "<b>Fire drill</b> at 10"
        val rows = composer.findViewById<LinearLayout>(R.id.messageComposerMultipleChoiceContainer)
        // After one Add the container must hold at least three rows, because getChildAt returns
        // null past its count and the setText below would then throw.
        click(composer, R.id.messageComposerMultipleChoiceAdd, 500)
        listOf("Yes", "No", "Later").forEachIndexed { i, answer -> rows.getChildAt(i).findViewById<EditText>(R.id.messageComposerChoiceText).setText(answer) }
        click(composer, R.id.messageComposerSendButton, 4000)

        assertEquals(setOf("Vehicle check", "Drill"), headers(list).toSet())
        sent("Drill").let { m ->
            assertEquals("<b>Fire drill</b> at 10", m.messageHtml)
            assertEquals(listOf("Yes", "No", "Later"), m.multipleChoices.map { it.answerText })
            // The group and the single pick expand to users 101, 102 and 103. This includes dana,
            // the sender, which is why Drill also shows in her inbox.
            assertEquals(setOf(101L, 102L, 103L), m.responses.map { it.mobileUserId }.toSet())
        }
        click(hub, R.id.messageFrameInboxTab)
        assertTrue("Drill" in headers(list))
    }

    @Test fun downloadsTheReplyReportAndOpensIt() {
        val list = openMessages()
        click(hub, R.id.messageFrameOutboxTab)
        val reader = open(list, "Vehicle check")
        // The sent message's counters show one reply and one opening.
        assertEquals("1", reader.findViewById<TextView>(R.id.messageSentAnsweredCount).text.toString())
        assertEquals("1", reader.findViewById<TextView>(R.id.messageSentOpenedCount).text.toString())

        click(reader, R.id.messageReaderDownloadButton)
        // Skips started activities until one is not a permission request. The sequence ends at
        // null, and first then throws.
        val viewer = generateSequence { shadowOf(hub).nextStartedActivity }.first { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals("text/csv", viewer.type)
        assertEquals("/attach/report_for_send_message_930.xls", viewer.data!!.path)
        // The viewer's path matches a file under the cache's attach folder, whose text must hold
        // the reply row.
        val report = File(hub.cacheDir, "attach/report_for_send_message_930.xls").readText()
        assertTrue(report, report.contains("Omer Katz,5,Ready, full tank"))
    }

    @Test fun aMessagePushRefreshesTheList() {
        val list = openMessages()
        // Sends a message to dana alone (Type 2, id 101) straight through the model, bypassing the
        // composer. The open list does not change from that send alone.
        val message = SimpleTextOutgoingMessage().apply {
            header = "Radio check"; message = "Reply when you hear this"
            setRecipientsFromContacts(listOf(MessageContactDescriptor(JSONObject("""{"Type":2,"id":101,"UserName":"dana"}"""))))
        }
        val id = MessagesModel().sendMessage(message).dataAsJson.getLong("Id")
        assertTrue("Radio check" !in headers(list))

        // Builds a push with tag 120 and the new id as testId and processes it on the UI
        // coroutine. After the idle, the list holds the message, dana's status on it is 3 and at
        // least one notification is posted.
        launchUI { PushNotificationAnalyser(hub).process(VerbosePNData().apply { tagNumber = 120; testId = id }) }
        app.idle(4000)
        assertTrue("Radio check" in headers(list))
        assertEquals(3, mine(id).getInt("UserMessageStatus"))
        val notifications = hub.getSystemService(NotificationManager::class.java)
        assertTrue(shadowOf(notifications).allNotifications.isNotEmpty())
    }
}
