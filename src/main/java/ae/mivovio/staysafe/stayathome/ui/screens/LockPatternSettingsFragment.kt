/*
 * Shows the lock pattern settings screen, with one button to change the pattern and one to lock at
 * once. Changing the pattern hands a PasswordProcedure to JobManager.submit. That procedure opens
 * password dialogues on the main thread, takes each answer from a FuturePromise and posts it to
 * the password check endpoint. Once the password passes, it opens a LockPatternFragment in edit
 * mode, and PatternFragmentCallback stores the new pattern hash in LockPatternModel. Repeated or
 * blocking login errors end in an alert and a system shutdown. The lock-now button is enabled only
 * while model.canBeLocked is true, and setupScreen refreshes it after every change.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.lifecycle.LifeCycleShell
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.AuthRetcode
import ae.mivovio.staysafe.stayathome.model.lockpattern.LockPatternModel
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.ui.buildingblocks.SimpleAlert
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.threading.FuturePromise
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import java.lang.ref.WeakReference

class LockPatternSettingsFragment : CustomArgsFragment()
{
    private val model by lazy { LockPatternModel.instance }

    private var interactionListener: FragmentCallback? = null
    private var changePass: View? = null
    private var lockNow: View? = null

    /**
     * Clearing both references lets setupScreen find the new views and attach fresh listeners when
     * the view is created again, since it binds only when a reference is null.
     */
    override fun onDestroyView()
    {
        changePass = null
        lockNow = null
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val view = inflater.inflate(R.layout.lock_pattern_settings_layout, container, false)
        setupScreen(view)

        return view
    }

    /**
     * Safe to call repeatedly: listeners are attached once per view, while the lock-now enabled
     * state is refreshed on every call, as happens after a pattern edit or a lock.
     */
    private fun setupScreen(master: View?)
    {
        master?.let {
            if(changePass == null)
            {
                changePass = it.findViewById(R.id.settingsLockPattern)
                changePass?.setOnClickListener(OnChangePass())
            }

            if(lockNow == null)
            {
                lockNow = it.findViewById(R.id.settingsLockPatternLockNow)
                lockNow?.setOnClickListener(OnLockNow())
            }

            lockNow?.let { v -> it.context?.let { model.canBeLocked(it).apply { v.isEnabled = this } } }
        }
    }

    /**
     * Runs off the click thread and loops through password prompts; every UI step inside it is
     * posted back with JobManager.runMain.
     */
    inner class PasswordProcedure(val context: Context) : Runnable
    {
        override fun run()
        {
            activity?.let {
                var keepAsking = true
                // Used as a "no failure" marker: if it is still this value after the loop, nothing
                // is shown and the app keeps running.
                var errorMessage =  R.string.sent_successfully
                // Example: each InvalidUserNameOrPassword reply lowers this by one, so the third
                // wrong password brings it to 0 and ends the loop with the logging-out message.
                var tries = 3

                // Prompt until the password is verified, the attempts run out or the server reports a blocking error
                while(keepAsking)
                {
                    val promise = showPasswordDialogue(context)
                    val pass = promise.get("")
                    // A cancelled or dismissed dialogue leaves quietly, with no alert or shutdown.
                    if(promise.isCancelled())
                        return
                    // An empty or blank entry re-prompts without using up a try.
                    if(pass.isNullOrBlank())
                    {
                        showToast(R.string.error_invalid_password)
                        continue
                    }
                    spinner(true)
                    val query = JsonBuilder().add("Password", pass).toString()
                    val uri = UriComposer().appendPath("user/verifyPassword/json/#org/#org").toString()
                    val retcode = HttpTransceiver().post(uri, query, null, null)
                    // The pair holds whether the check passed and, if not, the parser for the
                    // "Error" object. A failed transport gives false to null, so no branch below
                    // runs and the loop prompts again without counting a try.
                    val verified = when(retcode.isSuccess)
                    {
                        true ->
                        {
                            JsonParser(retcode.data).run {
                                !has("Error") to jsonParser("Error")
                            }
                        }
                        else -> false to null
                    }

                    spinner(false)
                    when(verified.first)
                    {
                        true ->
                        {
                            launchPasswordModificationDialogue()
                            return
                        }
                        else ->
                        {
                            verified.second?.apply {
                                // A missing LoginErrorType defaults to AllOk, which falls to the
                                // else branch: asking stops, but errorMessage is unchanged, so no
                                // shutdown follows.
                                when(AuthRetcode.valueOf(parseInt("LoginErrorType", AuthRetcode.AllOk.value)))
                                {
                                    AuthRetcode.InvalidUserNameOrPassword ->
                                    {
                                        tries--
                                        showToast(R.string.error_incorrect_password)
                                        if(tries<=0)
                                        {
                                            keepAsking = false
                                            errorMessage = R.string.lockPatternSettingsFailedLoggingOut
                                        }
                                    }
                                    AuthRetcode.PasswordExpired ->
                                    {
                                        keepAsking = false
                                        errorMessage = R.string.lockPatternSettingPasswordExpired
                                    }
                                    AuthRetcode.UserNotApproved,
                                    AuthRetcode.UserNotAuthorized,
                                    AuthRetcode.UserLockedOut ->
                                    {
                                        keepAsking = false
                                        errorMessage = R.string.lockPatternUserAuthenticationIssueLoggingOut
                                    }
                                    else ->
                                        keepAsking = false
                                }
                            }
                        }
                    }
                }
                if(errorMessage != R.string.sent_successfully)
                {
                    SimpleAlert(context, errorMessage).show()
                    // The activity from the enclosing let is passed to the shutdown, after the
                    // alert has been created.
                    LifeCycleShell.getInstance().shutdownSystem(it, false, "Lock pattern failed")
                }
            }
        }

        private fun showToast(toastMessage: Int)
        {
            JobManager.runMain(Runnable{
                Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show()
            })
        }
    }

    /**
     * Builds the edit-mode pattern fragment on the main thread and adds it to the back stack under
     * the screen's tag. The fragment gets the callback only through a WeakReference, so storing it
     * in interactionListener keeps it reachable while the fragment is open.
     */
    private fun launchPasswordModificationDialogue(): FuturePromise<String> = FuturePromise.create<String>().also { promise ->
        JobManager.runMain(Runnable {
            val fragment = LockPatternFragment().setArgsForEdit(true)
            val tag = ScreenNames.LOCK_PATTERNS_SCREEN.name
            val callback = PatternFragmentCallback(promise)
            interactionListener = callback
            fragment.setCustomArgs(tag, WeakReference(callback))
            fragmentManager?.beginTransaction()?.add(R.id.mainContentContainer, fragment, tag)?.addToBackStack(tag)?.commit()
        })
    }

    /**
     * Turns events from the pattern fragment into promise results. A finished pattern resolves the
     * promise with its hash and saves that hash to the model; a cancel rejects the promise with an
     * empty message.
     */
    private inner class PatternFragmentCallback(private val promise: FuturePromise<String>) : FragmentCallback
    {
        override fun onFragmentEvent(fragment: Fragment, type: String, arguments: Bundle?)
        {
            activity?.let {
                var hash: String? = null

                if (type == "OnPatternFinished")
                {
                    arguments?.let { args ->
                        hash = args.getString("CorrectPatternHash") ?: return
                        promise.resolve(hash!!)
                    }
                }

                if (type == "OnPatternCancelled")
                {
                    promise.reject("")
                }

                // Only a non-blank hash is written as the new lock pattern key.
                if(hash != null && hash!!.isNotBlank())
                    model.setLockPatternKey(it, hash!!)

                // Refreshes the lock-now button, because a new key can change model.canBeLocked.
                setupScreen(view)
            }
        }
    }

    /**
     * Returns the promise at once; the dialogue is created later on the main thread. OK resolves
     * the promise with the typed text, while Cancel and a dismissal both reject it.
     */
    private fun showPasswordDialogue(context: Context): FuturePromise<String> = FuturePromise.create<String>().also { promise ->
        JobManager.runMain(Runnable{
            OnPasswordOkListener(promise).let { listener ->
                AlertDialog.Builder(context)
                        .setTitle(R.string.passwordVerification)
                        .setView(R.layout.password_prompt_dialogue)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, OnPasswordCancelListener(promise))
                        .setOnDismissListener(OnPasswordCancelListener(promise))
                        .create()
                        .also { dialogue ->
                            listener.dialogue = dialogue
                            dialogue.show()
                        }
            }
        })
    }

    private class OnPasswordOkListener(private val dialoguePromise: FuturePromise<String>) : DialogInterface.OnClickListener
    {
        // Set right after create(), so the OK handler can reach the dialogue's text field.
        var dialogue: AlertDialog? = null

        override fun onClick(dialogInterface: DialogInterface, which: Int)
        {
            var password: String = dialogue?.findViewById<EditText>(R.id.passwordPromptDialogueEditText)?.text.toString()
            dialoguePromise.resolve(password)
        }
    }

    private class OnPasswordCancelListener(private val dialoguePromise: FuturePromise<String>) : DialogInterface.OnClickListener, DialogInterface.OnDismissListener
    {
        // Both paths reject with an empty message, and .let {} gives each override a Unit result.
        override fun onClick(dialog: DialogInterface, which: Int) = dialoguePromise.reject("").let {}
        override fun onDismiss(dialog: DialogInterface) = dialoguePromise.reject("").let {}
    }

    private inner class OnChangePass : View.OnClickListener
    {
        override fun onClick(v: View) {
            JobManager.submit(PasswordProcedure(v.context))
        }
    }

    private inner class OnLockNow : View.OnClickListener
    {
        override fun onClick(v: View?)
        {
            v?.context?.let {
                // Checked again at click time because the model state may have changed since the
                // button was enabled.
                if(model.canBeLocked(it))
                {
                    model.lockNow(it)
                    setupScreen(view)
                }
            }
        }
    }

    /**
     * Posted to the main thread because PasswordProcedure calls it from its background job. It
     * does nothing once the view is gone or hidden.
     */
    private fun spinner(spin: Boolean)
    {
        JobManager.runMain(Runnable{
            view?.let {
                if(isVisible)
                {
                    it.findViewById<View>(R.id.settingsLockPatternSpinner).visibility = if (spin) View.VISIBLE else View.GONE
                    changePass?.let { c -> c.isEnabled = !spin }
                    // When the spinner stops, lock-now is re-enabled only if the model still
                    // allows locking.
                    lockNow?.let { l -> l.isEnabled = !spin && model.canBeLocked(l.context) }
                }
            }
        })
    }
}
