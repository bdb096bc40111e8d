/*
 * Tests login paths from SplashActivity, with the server field set to "localhost" so that requests
 * reach app.backend. They cover empty-field errors, forcing a login that is active elsewhere, the
 * two-factor code and resend, and parsing sign-in answers with absent or null fields. They also
 * cover importing a legacy app's login, a forgotten password and an expired one. send fills and
 * submits the form, until polls for a non-null result, and dialog waits for a showing AlertDialog
 * other than one already handled.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.ServerDetails
import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The rest of the login and the password resets, from the app's start against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginJobTest {
    @get:Rule val app = AppRun()

    /**
     * The intent SplashActivity starts first is expected to open the login screen; anything else
     * fails the cast.
     */
    private fun loginScreen(): LoginActivity =
        app.open(app.nextStarted(Robolectric.buildActivity(SplashActivity::class.java).setup().get())!!) as LoginActivity

    private fun send(login: LoginActivity, user: String, password: String) {
        val server = login.findViewById<EditText>(R.id.customRegionEdit)
        // The server field shows only after the advanced toggle; clicking the toggle when the
        // field is already visible could hide it again, hence the check.
        if (server.visibility != View.VISIBLE) login.findViewById<TextView>(R.id.login_advanced).performClick()
        server.setText("localhost")
        login.findViewById<EditText>(R.id.username).setText(user)
        login.findViewById<EditText>(R.id.password).setText(password)
        login.findViewById<View>(R.id.login_send_button).performClick()
    }

    private fun <T> until(what: () -> T?): T {
        // Polls up to 200 times at 100 ms, about 20 seconds, and returns the first non-null value.
        repeat(200) { what()?.let { return it }; app.idle(100) }
        throw AssertionError("timed out")
    }

    private fun dialog(before: Dialog? = null): AlertDialog =
        until { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it !== before && it.isShowing } }

    @Test fun emptyUserNameOrPasswordIsShownOnItsField() {
        val login = loginScreen()
        // With the user name empty, only the user-name field shows an error.
        send(login, "", "secret1")
        assertNotNull(login.findViewById<EditText>(R.id.username).error)
        assertNull(login.findViewById<EditText>(R.id.password).error)
        // Filling in the name clears its error, and the empty password is now the one flagged.
        send(login, "dana", "")
        assertNull(login.findViewById<EditText>(R.id.username).error)
        assertNotNull(login.findViewById<EditText>(R.id.password).error)
    }

    @Test fun forceLoginWhenSignedInElsewhere() {
        // The backend marks the user as already signed in elsewhere, so the login asks whether to
        // force it.
        app.backend.signInElsewhere("dana")
        val login = loginScreen()
        send(login, "dana", "secret1")
        val no = dialog()
        // Declining the force keeps the login screen open.
        no.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        app.idle(1000)
        assertFalse(login.isFinishing)
        send(login, "dana", "secret1")
        // Waits for a new prompt, not the one declined above, and accepts it.
        dialog(no).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(MainActivity::class.java.name, app.nextStarted(login)?.component?.className)
    }

    @Test fun twoFactorTakesTheOneTimeCode() {
        val login = loginScreen()
        send(login, "omer", "secret2")
        val otp = until { login.supportFragmentManager.findFragmentByTag("OtpFragment")?.view }
        val code = otp.findViewById<EditText>(R.id.otpFragmentTextArea)
        val messages = otp.findViewById<TextView>(R.id.otpFragmentMessagesBox)
        // Picks a code that surely differs from the real one: if the real code is "000000",
        // "111111" is used instead.
        code.setText(if (app.backend.oneTimeCode("omer") == "000000") "111111" else "000000")
        otp.findViewById<Button>(R.id.otpFragmentSend).performClick()
        until { messages.text.toString().takeIf { it.isNotEmpty() } }
        assertEquals(login.getString(R.string.twoPhaseCodeIsWrong), messages.text.toString())
        val resend = otp.findViewById<Button>(R.id.otpFragmentResend)
        assertEquals(View.VISIBLE, resend.visibility)
        resend.performClick()
        // Resend shows a confirmation dialog that must be accepted.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The code is read again after the resend, so the current one is sent.
        code.setText(app.backend.oneTimeCode("omer"))
        otp.findViewById<Button>(R.id.otpFragmentSend).performClick()
        assertEquals(MainActivity::class.java.name, app.nextStarted(login)?.component?.className)
    }

    /** The sign-in response's optional fields: no password expiry never expires, and a null phone is no one-time-code choice. */
    @Test fun signInResponseWithoutOrWithNullFields() {
        val stored = ServerDetails().apply {
            // This answer carries no password-expiry field, and the stored deadline must still lie
            // in the future.
            populateWithAuth(HttpRetcode("""{"access_token":"t","LoginUrl":"localhost","ServerName":"s"}""", 200))
        }.toJson()
        assertTrue(stored.getLong("passwordExpirationDeadline") > System.currentTimeMillis())
        // A LoginErrorType of 9 with a null phone and an email yields only the EMAIL one-time-code
        // choice.
        val twoFactor = ServerDetails.Auth(HttpRetcode("""{"Error":{"LoginErrorType":9,"UserPhone":null,"UserEmail":"omer@example.org"}}""", 200))
        assertEquals(listOf(ServerDetails.OtpMedia.EMAIL), twoFactor.otpDescriptors.map { it.media })
    }

    @Test fun legacyAppsLoginIsImportedAtTheStart() {
        val context = RuntimeEnvironment.getApplication()
        // The parent folders are created so that the database file can be opened at that path.
        val database = context.getDatabasePath("SnapDatabase.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(database, null).use {
            it.execSQL("CREATE TABLE GeneralTable (userid INTEGER, username TEXT, server TEXT, organizationid INTEGER, organizationname TEXT, lastloginname TEXT)")
            it.execSQL("INSERT INTO GeneralTable VALUES (?, ?, ?, ?, ?, ?)", arrayOf<Any>(101, "dana", "localhost", 5, "Harbour District Safety", "Dana Levi"))
        }
        // With this database and a trace log in external storage, the splash screen goes straight
        // to the hub instead of the login screen.
        File(Environment.getExternalStorageDirectory(), "com.snap.android").apply { mkdirs() }.resolve("trace.log")
            .writeText("16/12/26 09:00:00 D/Login {\"SecurityToken\":\"st-101\"}\n")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, app.nextStarted(splash)?.component?.className)
        // The legacy database file is removed once it has been imported.
        assertFalse(database.exists())
    }

    /** Fills in the change-password screen that the login screen shows, and sends it. */
    private fun sendNewPassword(login: LoginActivity, password: String) {
        // Waits until the popup container holds a ChangePasswordFragment.
        val screen = until { login.supportFragmentManager.findFragmentById(R.id.popupFragmentContainer) as? ChangePasswordFragment }.requireView()
        screen.findViewById<EditText>(R.id.changePasswordNewPass).setText(password)
        screen.findViewById<EditText>(R.id.changePasswordVerifyPass).setText(password)
        screen.findViewById<View>(R.id.changePasswordButton).performClick()
    }

    /** Sends a new password that the screen takes: it closes. */
    private fun newPassword(login: LoginActivity, password: String) {
        sendNewPassword(login, password)
        // The screen counts as closed when the popup container is empty; until needs a non-null
        // value, so login is returned then.
        until { login.takeIf { it.supportFragmentManager.findFragmentById(R.id.popupFragmentContainer) == null } }
    }

    @Test fun forgotPasswordTakesTheCodeThenTheNewPassword() {
        val login = loginScreen()
        // The server is set here by hand, because send is not used before the reset.
        login.findViewById<TextView>(R.id.login_advanced).performClick()
        login.findViewById<EditText>(R.id.customRegionEdit).setText("localhost")
        login.findViewById<View>(R.id.loginActivityForgotPasswordButton).performClick()
        // The reset runs through three dialogs in turn, the name, a notice and the code, and each
        // wait skips the one before it.
        val name = dialog()
        name.findViewById<EditText>(R.id.editTextForDialogue).setText("noa")
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val sent = dialog(name)
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val code = dialog(sent)
        // The one-time code is taken from the backend for the reset user.
        code.findViewById<EditText>(R.id.editTextForDialogue).setText(app.backend.oneTimeCode("noa"))
        code.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        newPassword(login, "Harbour#27")
        send(login, "noa", "Harbour#27")
        assertEquals(MainActivity::class.java.name, app.nextStarted(login)?.component?.className)
    }

    @Test fun expiredPasswordIsReset() {
        val login = loginScreen()
        send(login, "noa", "oldpass")
        val expired = dialog()
        // Accepting the expiry notice opens the change-password screen.
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The strong policy wants a symbol too: letters and digits alone are refused on the form.
        sendNewPassword(login, "Harbour26")
        app.idle(2000)
        // The backend still holds the old password, so the weak one was refused before anything
        // was sent.
        assertEquals("oldpass", app.backend.userField("noa", "Password"))
        val refused = dialog(expired)
        // The refusal is shown as the entropyCriterionExclamation message.
        assertEquals(login.getString(R.string.entropyCriterionExclamation), refused.findViewById<TextView>(android.R.id.message).text.toString())
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Adding a symbol meets the policy, and the new password then signs in.
        newPassword(login, "Harbour#26")
        send(login, "noa", "Harbour#26")
        assertEquals(MainActivity::class.java.name, app.nextStarted(login)?.component?.className)
    }
}
