/*
 * Tests the lock pattern from start to finish. The first sign-in as the protected user starts
 * LockPatternActivity in edit mode, where the pattern is drawn twice. Locking from settings makes
 * the hub ask for verification before showing messages, and the content stays hidden until the
 * result comes back OK. Changing the pattern needs the server password in a dialog: cancelling
 * keeps the old key, and three wrong answers finish the hub. Gestures are made by draw, which
 * sends synthetic touch events to the centres of a 3×3 grid.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.lockpattern.LockPatternModel
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.bcgdv.asia.lib.connectpattern.ConnectPatternView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Draws a pattern through [dots] (0..8, row by row) with one finger. */
internal fun ConnectPatternView.draw(vararg dots: Int) {
    // Maps a dot to the centre of its cell, with column dot % 3 and row dot / 3, each cell a third
    // of the view. For example, dot 5 gives column 2 and row 1, so x is 2.5 × width / 3 and y is
    // 1.5 × height / 3.
    val at = { dot: Int -> floatArrayOf((dot % 3 + 0.5f) * width / 3, (dot / 3 + 0.5f) * height / 3) }
    // Every event shares one down time, and the event times step by 1 ms per dot.
    val t = SystemClock.uptimeMillis()
    dots.forEachIndexed { i, dot ->
        val (x, y) = at(dot).let { it[0] to it[1] }
        // The first dot is ACTION_DOWN and each following dot is an ACTION_MOVE.
        dispatchTouchEvent(MotionEvent.obtain(t, t + i, if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE, x, y, 0))
    }
    val (x, y) = at(dots.last()).let { it[0] to it[1] }
    // ACTION_UP at the last dot, one step after the final move, ends the gesture.
    dispatchTouchEvent(MotionEvent.obtain(t, t + dots.size, MotionEvent.ACTION_UP, x, y, 0))
}

/** The lock pattern is set at the first sign-in, locks the protected screens, is verified, and is reset with the password. */
@RunWith(RobolectricTestRunner::class)
class LockPatternJobTest {
    @get:Rule val app = AppRun()

    /** Signs in as the user whose screens the pattern protects and sets the pattern the hub asks for. */
    private fun signInAndSetPattern(vararg dots: Int): MainActivity {
        // Signing in as this user leads the hub to start the pattern editor, which the next line
        // picks up.
        val hub = app.signIn("tal", "secret5")
        val edit = app.nextStarted(hub)!!
        assertEquals(LockPatternActivity::class.java.name, edit.component?.className)
        val lock = app.open(edit)
        val pattern = lock.findViewById<ConnectPatternView>(R.id.lockPatternConnectView)
        // The pattern is drawn twice, once to enter it and once to confirm it; only after the
        // second draw is the editor expected to finish.
        pattern.draw(*dots)
        pattern.draw(*dots)
        app.idle(300)
        assertTrue(lock.isFinishing)
        return hub
    }

    private fun openLockSettings(hub: MainActivity) {
        hub.findViewById<View>(R.id.sideMenuBottonPartSettings).performClick()
        app.idle(500)
        val list = hub.findViewById<ListView>(R.id.settingsList)
        // The settings item is found by its text, the string behind LOCK_PATTERNS_SETTINGS.nameId,
        // rather than by a fixed position.
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == hub.getString(ScreenNames.LOCK_PATTERNS_SETTINGS.nameId) }
        list.performItemClick(null, position, position.toLong())
        app.idle(500)
        assertEquals(ScreenNames.LOCK_PATTERNS_SETTINGS.name, hub.topScreen())
        // These captions show that a pattern already exists.
        assertEquals("Change the pattern", hub.findViewById<Button>(R.id.settingsLockPattern).text.toString())
        assertEquals("Lock now", hub.findViewById<Button>(R.id.settingsLockPatternLockNow).text.toString())
    }

    @Test fun lockedHubAsksForThePatternBeforeMessages() {
        val hub = signInAndSetPattern(0, 1, 2, 5, 8)
        openLockSettings(hub)
        hub.findViewById<View>(R.id.settingsLockPatternLockNow).performClick()
        // The lock state lives in the LockPatternModel singleton, read here with the hub as
        // context.
        assertTrue(LockPatternModel.instance.isLocked(hub))

        hub.findViewById<ListView>(R.id.nav_view_list).tap(hub.getString(R.string.messages))
        app.idle(500)
        // the latest start is the check (the sign-in's own pattern editor was started before it)
        val verify = shadowOf(hub).nextStartedActivityForResult
        // The latest start-for-result must be LockPatternActivity.
        assertEquals(LockPatternActivity::class.java.name, verify.intent.component?.className)
        // The default is true, so this passes only if the extra is present and false, that is, the
        // activity was started to verify.
        assertTrue(!verify.intent.getBooleanExtra(LockPatternActivity.EDIT_MODE_EXTRA, true))
        // The hub's content is hidden while it waits for the check.
        assertEquals(View.INVISIBLE, hub.findViewById<View>(R.id.mainContentContainer).visibility)

        val lock = app.open(verify.intent)
        val pattern = lock.findViewById<ConnectPatternView>(R.id.lockPatternConnectView)
        // This pattern differs from the stored one only in its last dot, 7 instead of 8, so the
        // activity must stay open.
        pattern.draw(0, 1, 2, 5, 7)
        app.idle(300)
        assertTrue(!lock.isFinishing)
        pattern.draw(0, 1, 2, 5, 8)
        app.idle(300)
        assertTrue(lock.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(lock).resultCode)
        // Robolectric does not pass the result back on its own, so the test hands the OK result to
        // the hub, which then shows its content and opens MESSAGES.
        shadowOf(hub).receiveResult(verify.intent, Activity.RESULT_OK, shadowOf(lock).resultIntent)
        app.idle(300)
        assertEquals(View.VISIBLE, hub.findViewById<View>(R.id.mainContentContainer).visibility)
        assertEquals(ScreenNames.MESSAGES.name, hub.topScreen())
        assertTrue(!LockPatternModel.instance.isLocked(hub))
    }

    private fun answerPasswordPrompt(password: String) {
        app.idle(1000)
        // The prompt is taken as the latest dialog, so each call answers whichever prompt was
        // shown last.
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        prompt.findViewById<EditText>(R.id.passwordPromptDialogueEditText)!!.setText(password)
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.idle(2000)
    }

    @Test fun patternIsResetWithTheServerPassword() {
        val hub = signInAndSetPattern(0, 1, 2, 5, 8)
        // The key is kept so the cancel path and the reset can be compared against it.
        val before = LockPatternModel.instance.getLockPatternKey(hub)
        openLockSettings(hub)
        // cancelling the password prompt ends the change: no prompt comes back, the screen stays
        hub.findViewById<View>(R.id.settingsLockPattern).performClick()
        app.idle(1000)
        val cancelled = ShadowDialog.getLatestDialog() as AlertDialog
        cancelled.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        app.idle(2000)
        // The same dialog is still the latest one, so no new prompt was opened after the cancel.
        assertSame(cancelled, ShadowDialog.getLatestDialog())
        assertFalse(cancelled.isShowing)
        assertEquals(ScreenNames.LOCK_PATTERNS_SETTINGS.name, hub.topScreen())
        assertEquals(before, LockPatternModel.instance.getLockPatternKey(hub))

        hub.findViewById<View>(R.id.settingsLockPattern).performClick()
        answerPasswordPrompt("secret5")
        // After the correct password, the pattern editor opens as a fragment inside the hub, not
        // as LockPatternActivity.
        val pattern = hub.supportFragmentManager.findFragmentByTag(ScreenNames.LOCK_PATTERNS_SCREEN.name)!!.requireView()
            .findViewById<ConnectPatternView>(R.id.lockPatternConnectView)
        pattern.draw(6, 7, 8, 5)
        pattern.draw(6, 7, 8, 5)
        app.idle(300)
        assertNotEquals(before, LockPatternModel.instance.getLockPatternKey(hub))
        // The stored key equals LockPatternModel.hash of the dot list, so the new pattern 6, 7, 8,
        // 5 is what was saved.
        assertEquals(LockPatternModel.instance.hash(arrayListOf(6, 7, 8, 5)), LockPatternModel.instance.getLockPatternKey(hub))
    }

    @Test fun threeWrongPasswordsLogOut() {
        val hub = signInAndSetPattern(0, 1, 2, 5, 8)
        openLockSettings(hub)
        hub.findViewById<View>(R.id.settingsLockPattern).performClick()
        answerPasswordPrompt("wrong-1")
        // Each wrong answer brings the prompt back, and the hub is still running after two.
        answerPasswordPrompt("wrong-2")
        assertTrue(!hub.isFinishing)
        answerPasswordPrompt("wrong-3")
        // After the third wrong answer the logout is given three seconds to finish the hub.
        app.idle(3000)
        assertTrue(hub.isFinishing)
    }
}
