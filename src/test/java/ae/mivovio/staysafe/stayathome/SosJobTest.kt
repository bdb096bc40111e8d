/*
 * Runs whole SOS flows and checks the incident on the backend, the dial intent, the SOS screens
 * and the notifications. until() polls a condition every 200 ms of app idling and drains the
 * application's started intents into `started` as it goes. startedPanic and inSos can therefore
 * find intents that were started during any earlier poll. A flow starts the SOS from the side menu
 * or the hub's panic slider. inSos then waits for PANIC with its state fragment, an open incident
 * and a call intent. The SOS ends by password through SosCancelActivity or by closing the incident
 * on the server.
 */
package ae.mivovio.staysafe.stayathome

import ae.mivovio.staysafe.stayathome.model.panic.PanicModel
import ae.mivovio.staysafe.stayathome.model.panic.PanicState
import ae.mivovio.staysafe.stayathome.ui.screens.HubKeys
import ae.mivovio.staysafe.stayathome.ui.screens.PanicActivity
import ae.mivovio.staysafe.stayathome.ui.screens.PanicCountdownFragment
import ae.mivovio.staysafe.stayathome.ui.screens.PanicSliderFragment
import ae.mivovio.staysafe.stayathome.ui.screens.PanicStateFragment
import ae.mivovio.staysafe.stayathome.ui.screens.SosCancelActivity
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Starts an SOS from the hub's side menu; the SOS screen it opens, on its countdown. */
internal fun AppRun.sosFromTheSideMenu(hub: Activity): PanicActivity {
    val menu = hub.findViewById<ListView>(R.id.nav_view_list)
    // Inflates each row from the adapter to find the one whose text is exactly "SOS". first throws
    // if no row matches.
    val sos = (0 until menu.adapter.count).first {
        menu.adapter.getView(it, null, menu).findViewById<TextView>(R.id.nav_menu_row_text).text.toString() == "SOS"
    }
    // Passes the row's own view, position and id, so the click reaches the list's item-click
    // listener as a user's tap would.
    menu.performItemClick(menu.adapter.getView(sos, null, menu), sos, menu.adapter.getItemId(sos))
    // The SOS screen is opened from the hub's next started intent.
    return open(nextStarted(hub)!!) as PanicActivity
}

/** SOS from the side menu and from the hub's panic key, sent, dialled, shown, and cancelled by password or by the control centre (its push ends the SOS with the "SOS cancelled" notice). */
@RunWith(RobolectricTestRunner::class)
class SosJobTest {
    @get:Rule val app = AppRun()
    private val started = mutableListOf<Intent>()

    /**
     * Checks up to seconds*5 times, 200 ms apart, so 10 s gives 50 tries. One last check after the
     * loop decides the result.
     */
    private fun until(seconds: Int, condition: () -> Boolean): Boolean {
        repeat(seconds * 5) {
            if (condition()) return true
            app.idle(200)
            // nextStartedActivity removes what it returns, so every queued intent is kept in
            // `started`. Without this, intents started while polling would be lost to later
            // checks.
            while (true) started += shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: break
        }
        return condition()
    }

    private fun shown(panic: FragmentActivity) = panic.supportFragmentManager.findFragmentById(R.id.panicMasterLayout)

    private fun startedPanic(): PanicActivity {
        assertTrue(until(10) { started.any { it.component?.className == PanicActivity::class.java.name } })
        // `started` is cleared so that a later wait doesn't find this intent again.
        return app.open(started.first { it.component?.className == PanicActivity::class.java.name }.also { started.clear() }) as PanicActivity
    }

    /** Waits for the SOS on the server, the call to the control centre and the SOS screen. */
    private fun inSos(panic: PanicActivity): Long {
        val model = PanicModel.getInstance(panic)!!
        // Both the model state and the fragment shown must have switched. The server incident is
        // read only after that, using the id the model now holds.
        assertTrue(until(30) { model.state == PanicState.PANIC && shown(panic) is PanicStateFragment })
        val incident = app.backend.incident(model.sosIncidentId)
        assertTrue(incident!!.get("IsOpen").asBoolean)
        // The call intent is searched for among everything drained so far, including intents
        // started during the wait above.
        assertTrue(until(5) { started.any { it.action == Intent.ACTION_CALL && it.data.toString() == "tel:+15550100" } })
        return model.sosIncidentId
    }

    /**
     * Drags the cancel slider to its end, which asks for the password in SosCancelActivity for a
     * result. It then types the password, confirms, and hands the cancel screen's result code and
     * intent back to the SOS screen by hand.
     */
    private fun cancelWith(panic: PanicActivity, password: String) {
        val slider = panic.findViewById<SeekBar>(R.id.panicCancelSlider)
        slider.progress = 100
        // Setting the progress doesn't report an end of tracking, so the listener is called
        // directly.
        shadowOf(slider).onSeekBarChangeListener.onStopTrackingTouch(slider)
        val ask = shadowOf(panic).nextStartedActivityForResult
        assertEquals(SosCancelActivity::class.java.name, ask.intent.component?.className)
        val cancel = app.open(ask.intent)
        cancel.findViewById<EditText>(R.id.sosCancelPassword).setText(password)
        cancel.findViewById<View>(R.id.sosCancelConfirmButton).performClick()
        shadowOf(panic).receiveResult(ask.intent, shadowOf(cancel).resultCode, shadowOf(cancel).resultIntent)
    }

    @Test fun sosFromTheSideMenuIsSentDialledAndCancelledWithThePassword() {
        val hub = app.signIn()
        app.grantAsked(hub)
        val panic = app.sosFromTheSideMenu(hub)
        assertTrue(shown(panic) is PanicCountdownFragment)
        val incidentId = inSos(panic)

        cancelWith(panic, "wrong")
        // A wrong password shows the incorrect-password message in the latest dialogue. The
        // incident stays open and the model stays in PANIC.
        assertTrue(until(10) { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)
            ?.text?.toString() == panic.getString(R.string.error_incorrect_password) })
        assertTrue(app.backend.incident(incidentId)!!.get("IsOpen").asBoolean)
        assertTrue(until(5) { PanicModel.getInstance(panic)!!.state == PanicState.PANIC })

        cancelWith(panic, "secret1")
        // The right password ends the SOS locally (ROUTINE, and the screen finishing) and also
        // closes the incident on the server.
        assertTrue(until(10) { PanicModel.getInstance(panic)!!.state == PanicState.ROUTINE && panic.isFinishing })
        assertFalse(app.backend.incident(incidentId)!!.get("IsOpen").asBoolean)
        // the user's own cancel brings no "server stopped your SOS" notice (that one is the control centre's)
        app.idle(2000)
        val remotely = panic.getString(R.string.server_stopped_sos_renew)
        assertFalse(shadowOf(panic.getSystemService(NotificationManager::class.java)).allNotifications
            .any { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == remotely })
    }

    @Test fun sosFromTheHubPanicKeySliderEndsWhenTheControlCentreClosesIt() {
        val hub = app.signIn()
        app.grantAsked(hub)
        // The panic key exists only once the hub has built its keys, so it is waited for by its
        // tag.
        assertTrue(until(10) { hub.window.decorView.findViewWithTag<View>(HubKeys.PANIC) != null })
        // The slider closes itself when no drag starts within a second of its showing.
        hub.window.decorView.findViewWithTag<View>(HubKeys.PANIC).performClick()
        // Only 100 ms pass before the drag, well inside the one second the slider waits.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        val slider = hub.supportFragmentManager.findFragmentByTag(PanicSliderFragment.FRAGMENT_TAG) as PanicSliderFragment
        val bar = slider.seekBar!!
        val listener = shadowOf(bar as SeekBar).onSeekBarChangeListener
        // The drag starts, reaches the end and stops, with the listener called directly as a
        // user's drag would call it.
        listener.onStartTrackingTouch(bar)
        bar.progress = 100
        listener.onStopTrackingTouch(bar)
        val panic = startedPanic()
        val incidentId = inSos(panic)

        // The SOS is ended on the server only, so the app learns of it later. The notice is polled
        // for up to 20 s.
        app.backend.closeIncident(incidentId)
        val remotely = panic.getString(R.string.server_stopped_sos_renew)
        val manager = shadowOf(panic.getSystemService(NotificationManager::class.java))
        assertTrue(until(20) { manager.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == remotely } })
        assertTrue(until(5) { panic.isFinishing })
        // After a remote end the model is back in ROUTINE, just as after a password cancel.
        assertEquals(PanicState.ROUTINE, PanicModel.getInstance(panic)!!.state)
    }
}
