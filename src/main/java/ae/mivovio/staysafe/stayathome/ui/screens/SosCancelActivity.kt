package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R

import android.content.Intent
import android.os.Bundle
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

/**
 * Asks for the user's password before an SOS is cancelled. The password goes back to the caller
 * (PanicStateFragment) as the "Password" extra with result code 10; backing out returns
 * RESULT_CANCELED and cancels nothing.
 */
class SosCancelActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sos_cancel_layout)

        val passwordField: EditText = findViewById(R.id.sosCancelPassword)
        findViewById<android.view.View>(R.id.sosCancelConfirmButton).setOnClickListener {
            val password = passwordField.text.toString()
            if (password.isEmpty()) {
                passwordField.error = getString(R.string.error_invalid_password)
            } else {
                setResult(RESULT_PASSWORD_GIVEN, Intent().putExtra(PASSWORD_EXTRA, password))
                finish()
            }
        }
        findViewById<android.view.View>(R.id.sosCancelBackButton).setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    companion object {
        const val RESULT_PASSWORD_GIVEN = 10
        const val PASSWORD_EXTRA = "Password"
    }
}
