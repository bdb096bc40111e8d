/*
 * Shows a form for changing a password, with current, new and confirm fields, each paired with a
 * button that shows or hides its text. onCreateView reads the fragment arguments to pick the mode.
 * A non-empty recovery token hides the current-password field and sends the request through the
 * forgotten-password call. The expired flag does the same routing and also forces the strong
 * policy. The submit listener checks the input locally first: blank fields, a mismatch, then
 * password strength. It then sends the request on a background job and handles the response on the
 * main thread. Every response ends in callInteractionListener with a success or failure status and
 * a bundle.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.authentication.Authentication
import ae.mivovio.staysafe.stayathome.model.authentication.ChangePasswordResult
import ae.mivovio.staysafe.stayathome.model.authentication.PasswordUtils
import ae.mivovio.staysafe.stayathome.ui.buildingblocks.SimpleAlert
import ae.mivovio.staysafe.stayathome.ui.utils.KeyboardUtils
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast

class ChangePasswordFragment : CustomArgsFragment() {

    companion object {
        const val PASSWORD_RECOVERY_ACCESS_TOKEN = "PasswordRecoveryToken"
        const val PASSWORD_RESET_EXPIRED = "PasswordResetExpired"
        const val SERVER_MESSAGE_KEY = "ServerMessage"

        const val RESULT_SUCCESS = "Success"
        const val RESULT_FAILURE = "Failure"

        /**
         * This is the same inputType that setupPasswordVisibility sets for hidden text, so the
         * toggle button compares against it to tell the field's current state.
         */
        const val HIDDEN_TEXT_ATTRIBUTE = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }

    /**
     * Maps each field's layout id to its (field, toggle button) pair. It is filled in onCreateView
     * and read by both listeners, so they only work after the view has been created.
     */
    private val controls = HashMap<Int, Pair<EditText, ImageButton>>()
    private var passwordRecoveryMode = false
    private var expiredPasswordMode = false
    /**
     * Holds the recovery token from the arguments; it is empty outside recovery mode.
     */
    private var givenToken = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.change_password_layout, container, false)

        // The token is cleared before the arguments are read, so a missing token argument leaves
        // it empty rather than holding an earlier value.
        givenToken = ""

        arguments?.also { args ->
            expiredPasswordMode = args.getBoolean(PASSWORD_RESET_EXPIRED, false)
            givenToken = args.getString(PASSWORD_RECOVERY_ACCESS_TOKEN, "")
            // Recovery mode depends only on whether a token was given: any non-empty string turns
            // it on.
            passwordRecoveryMode = givenToken.isNotEmpty()
        }

        val oldPasswordEditText = view.findViewById<View>(R.id.changePasswordCurrentPass) as EditText
        val oldPasswordImageButton = view.findViewById<View>(R.id.oldPasswordVisibilityIcon) as ImageButton
        controls[R.id.changePasswordCurrentPass] = Pair(oldPasswordEditText, oldPasswordImageButton)

        val newPasswordEditText = view.findViewById<View>(R.id.changePasswordNewPass) as EditText
        val newPasswordImageButton = view.findViewById<View>(R.id.newPasswordVisibilityIcon) as ImageButton
        controls[R.id.changePasswordNewPass] = Pair(newPasswordEditText, newPasswordImageButton)

        val verifyPasswordEditText = view.findViewById<View>(R.id.changePasswordVerifyPass) as EditText
        val verifyPasswordImageButton = view.findViewById<View>(R.id.verifyPasswordVisibilityIcon) as ImageButton
        controls[R.id.changePasswordVerifyPass] = Pair(verifyPasswordEditText, verifyPasswordImageButton)

        val editText = controls[R.id.changePasswordNewPass]?.first
        val confirmEditText = controls[R.id.changePasswordVerifyPass]?.first

        // The current-password field and its button are removed from the layout, and the submit
        // check then accepts that field blank.
        if (passwordRecoveryMode) {
            controls[R.id.changePasswordCurrentPass]?.also {
                it.first.visibility = View.GONE
                it.second.visibility = View.GONE
            }
        }

        // Both fields use the same listener, so the confirm field's colour is checked again
        // whenever either of them gains or loses focus.
        editText?.onFocusChangeListener = PassCheckFocusChangeListener()
        confirmEditText?.onFocusChangeListener = PassCheckFocusChangeListener()

        val values = controls.values
        values.forEach {
            // Every field starts hidden.
            setupPasswordVisibility(false, it.first, it.second)
            it.second.setOnClickListener { _ ->
                val passwordVisible = it.first.inputType == HIDDEN_TEXT_ATTRIBUTE

                // A field whose inputType equals HIDDEN_TEXT_ATTRIBUTE is hidden right now, so
                // passing true shows its text. Any other inputType passes false and hides it
                // again.
                setupPasswordVisibility(passwordVisible, it.first, it.second)
            }
        }

        view.findViewById<View>(R.id.changePasswordButton).setOnClickListener(OnPassChangeListener())

        return view
    }

    override fun onResume() {
        super.onResume()

        KeyboardUtils.hideKeyboard(activity)
    }

    /**
     * The shown state uses TYPE_TEXT_VARIATION_VISIBLE_PASSWORD without TYPE_CLASS_TEXT, so it
     * never equals HIDDEN_TEXT_ATTRIBUTE; the click handler relies on that to tell the two states
     * apart.
     */
    private fun setupPasswordVisibility(passwordVisible: Boolean, editText: EditText, imageButton: ImageButton) {
        val resourceID = if (passwordVisible)
            R.drawable.ic_visibility_off_black_24dp
        else
            R.drawable.ic_visibility_black_24dp

        imageButton.setImageResource(resourceID)
        editText.inputType = if (passwordVisible)
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        else
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }

    /**
     * Colours the confirm field black when it matches the new password and red when it does not.
     * The colour only changes when both fields are non-empty; otherwise it keeps the colour from
     * the last check.
     */
    private fun setupVerifyPassword() {
        val verifyEditText = controls[R.id.changePasswordVerifyPass]?.first

        val verifyPassword = verifyEditText?.text?.toString() ?: ""
        val newPassword = controls[R.id.changePasswordNewPass]?.first?.text?.toString() ?: ""

        if (newPassword.isNotEmpty() && verifyPassword.isNotEmpty()) {
            // check passwords
            verifyEditText?.setTextColor(
                if (newPassword == verifyPassword)
                    Color.BLACK
                else
                    Color.RED
            )
        }
    }

    private inner class PassCheckFocusChangeListener : View.OnFocusChangeListener {
        /**
         * hasFocus is ignored, so gaining and losing focus both run the check.
         */
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            setupVerifyPassword()
        }
    }

    internal inner class OnPassChangeListener : View.OnClickListener {
        override fun onClick(view: View) {
            // Does nothing once the fragment is detached. The non-null activity captured below is
            // then used both inside the background job and on the main thread.
            activity ?: return

            val activity = activity!!

            // check if old, new, verify passwords are all not blank
            val verifyPassword = controls[R.id.changePasswordVerifyPass]?.first?.text?.toString() ?: ""
            val newPassword = controls[R.id.changePasswordNewPass]?.first?.text?.toString() ?: ""
            val oldPassword = controls[R.id.changePasswordCurrentPass]?.first?.text?.toString() ?: ""

            val passwordGroup = arrayOf(verifyPassword, newPassword, oldPassword)
            val passwordRecoveryGroup = arrayOf(verifyPassword, newPassword)

            // if any strings are whitespace only AND we're not recovering the password, that's an error
            if (passwordGroup.any { it.isBlank() }  && !(passwordRecoveryMode && passwordRecoveryGroup.none { it.isBlank()})) {
                SimpleAlert(activity, R.string.allFieldsAreMandatory).show()
                return
            }

            // then check if new and verify passwords match
            if (newPassword != verifyPassword) {
                SimpleAlert(activity, R.string.passwordsDontMatch).show()
                return
            }

            // if not empty, check new password
            val passwordPolicy = if (expiredPasswordMode) PasswordUtils.PolicyKind.STRONG else PasswordUtils.policyStrength()
            val passwordUtils = PasswordUtils(passwordPolicy)

            val strengthCriteria = passwordUtils.passwordStrengthTest(newPassword)
            val messages = ArrayList<String>()

            // Each criterion the password fails is turned into a message. Criteria not listed map
            // to null, add no message, and so do not block the submit.
            strengthCriteria.forEach {
                val message = when(it) {
                    PasswordUtils.StrengthCriterion.TOO_SHORT -> getString(R.string.passwordSizeIsAtLeast, passwordUtils.policy.minLength)
                    PasswordUtils.StrengthCriterion.ENTROPY_TEST -> getString(R.string.entropyCriterionExclamation)
                    PasswordUtils.StrengthCriterion.BLACK_LIST_TEST -> getString(R.string.passwordCannotBeOneOf, passwordUtils.policy.blackList.joinToString(", "))
                    else -> null
                }

                if (message != null)
                    messages.add(message)
            }

            // All failure messages are shown together in one alert, one per line.
            if (messages.isNotEmpty()) {
                SimpleAlert(activity, messages.joinToString("\n")).setTitle(R.string.error).show()
                return
            }

            // if the password policy is good, make a request to change the password with the new password
            JobManager.submit {
                val authentication = Authentication(activity)

                // Recovery and expired modes send the token with both the new and confirm
                // passwords. Normal mode sends the old and new passwords only.
                val response = when(passwordRecoveryMode || expiredPasswordMode) {
                    true -> authentication.changeForgottenPassword(givenToken, newPassword, verifyPassword)
                    else -> authentication.changePassword(oldPassword, newPassword)
                }

                JobManager.runMain {
                    val bundle = Bundle()
                    val result = response.result
                    val serverMessage = response.serverMessage
                    var resultStatus = if (result == ChangePasswordResult.Code.SUCCESS)
                        RESULT_SUCCESS
                    else
                        RESULT_FAILURE

                    when(result) {
                        ChangePasswordResult.Code.SUCCESS -> {
                            val toast = Toast.makeText(activity, R.string.passwordChangedSuccessfully, Toast.LENGTH_LONG)
                            toast.show()

                            // On success the screen leaves itself by popping the back stack, if a
                            // fragment manager is still attached.
                            fragmentManager?.also {
                                it.popBackStack()
                            }
                        }

                        else -> {
                            // A non-empty server message takes priority over the code-specific
                            // texts, and it is also passed on in the bundle under
                            // SERVER_MESSAGE_KEY.
                            if (serverMessage != null && serverMessage.isNotEmpty()) {
                                SimpleAlert(activity, serverMessage).setTitle(R.string.error).show()

                                bundle.putString(SERVER_MESSAGE_KEY, response.serverMessage)
                            } else {
                                // The three known codes show a local message and add nothing to
                                // the bundle. Any other failure shows a generic server error and
                                // stores an empty server message.
                                when (result) {
                                    ChangePasswordResult.Code.PASSWORD_TOO_SHORT -> {
                                        SimpleAlert(activity, str(R.string.passwordTooShort)).show()
                                    }
                                    ChangePasswordResult.Code.PASSWORDS_DONT_MATCH -> {
                                        SimpleAlert(activity, str(R.string.passwordsDontMatch)).show()
                                    }
                                    ChangePasswordResult.Code.PASSWORD_IN_USE -> {
                                        SimpleAlert(activity, str(R.string.passwordInUse)).show()
                                    }
                                    else -> {
                                        SimpleAlert(activity, R.string.serverError).setTitle(R.string.error).show()

                                        bundle.putString(SERVER_MESSAGE_KEY, "")
                                    }
                                }
                            }
                        }
                    }

                    // Runs for every response, after any alert or toast, so the listener hears
                    // about both success and failure. Local validation errors return earlier and
                    // never reach it.
                    callInteractionListener(resultStatus, bundle)
                }
            }
        }
    }
}
