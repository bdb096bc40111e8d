/*
 * Presents a one-time-code entry screen: the caller supplies the checking logic through iteration
 * and gets the outcome back through onDone or onFailure. Set the text fields and callbacks before
 * the view is created, because onCreateView reads them only once. Pressing OK runs iteration on a
 * background job, then markFailure returns to the main thread to finish, show an error for a
 * retry, or fail. The cancel button, markFailure and onDestroyView share resultDelivered so that a
 * close without a result still reports failure.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.authentication

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.applanga.android.Applanga

class OtpFragment<T> : Fragment() {
    private lateinit var holder: Holder
    /**
     * Set to true just before onDone or onFailure is called. onDestroyView checks it, so popping
     * the back stack after a result does not call onFailure a second time.
     */
    private var resultDelivered = false

    var windowTitle: String = getStr(R.string.twoPhaseRequiredMessage)
    var windowMessage: String = ""
    var editTextHint: String = getStr(R.string.promptOtp)
    var inputType = InputType.TYPE_CLASS_NUMBER

    var onDone: (T?) -> Unit = {}
    var onFailure: (T?) -> Unit = {}
    /**
     * The default result is TOTAL_FAILURE, so a caller that sets no iteration gets onFailure(null)
     * and the screen closes on the first OK.
     */
    var iteration: (String) -> IterationResult<T> = { IterationResult(DoWhat.TOTAL_FAILURE, null) }
    /**
     * Checked on every text change to enable OK. With the default, "  " keeps the button disabled
     * while "1" enables it.
     */
    var enableOkPredicate: (String) -> Boolean = { it.isNotBlank() }

    enum class DoWhat { TOTAL_FAILURE, ONE_MORE_ITERATION, DONE }
    /**
     * keepOn picks the branch in markFailure, and errorMessage is shown only for
     * ONE_MORE_ITERATION.
     */
    data class IterationResult<P>(val keepOn: DoWhat, val value: P?, val errorMessage: String? = null)


    /**
     * Null hides the resend button, and a handler shows it and replaces any earlier listener. This
     * reads holder, so call it only after onCreateView.
     */
    fun showResend(onClick: (() -> Unit)?) {
        JobManager.runMain(Runnable {
            holder.resend.visibility = if(onClick != null) View.VISIBLE else View.GONE
            if(onClick != null) {
                holder.resend.setOnClickListener { onClick() }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.otp_layout, container, false)

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.elevation = 10f
        }

        val holder = Holder(view)

        Applanga.setText(holder.title, windowTitle)
        Applanga.setText(holder.message, windowMessage)
        Applanga.setHint(holder.editText, editTextHint)
        holder.editText.setRawInputType(this.inputType)

        holder.editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                holder.okButton.isEnabled = enableOkPredicate(s?.toString() ?: "")
                if (this@OtpFragment.holder.messagesBox.text.isNotEmpty())
                    Applanga.setText(this@OtpFragment.holder.messagesBox, "")
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        holder.editText.requestFocus()

        holder.okButton.setOnClickListener { b ->
            holder.spinner.visibility = View.VISIBLE
            b.isEnabled = false
            val text = holder.editText.text.toString()
            JobManager.submit(Runnable {
                // iteration runs on a JobManager background job, not the main thread. It gets the
                // text as it was when OK was pressed.
                val result = iteration(text)

                result.run {
                    // The spinner and button are restored for every outcome, retries included,
                    // before markFailure decides whether to close.
                    JobManager.runMain(Runnable {
                        holder.spinner.visibility = View.GONE
                        b.isEnabled = true
                    })

                    markFailure(result)
                }
            })
        }
        // Starts disabled because the field is empty until the first text change runs
        // enableOkPredicate.
        holder.okButton.isEnabled = false
        holder.cancelButton.setOnClickListener {
            resultDelivered = true
            onFailure(null)
            dismiss()
        }
        this.holder = holder

        showResend(null)

        return view
    }

    /**
     * Handles every result kind, not only failure. Each branch posts to the main thread because it
     * is called from the background job.
     */
    fun markFailure(result: IterationResult<T>) {
        result.run {
            when (keepOn) {
                DoWhat.TOTAL_FAILURE -> JobManager.runMain(Runnable {
                    resultDelivered = true
                    onFailure(value)
                    dismiss()
                })
                DoWhat.DONE -> JobManager.runMain(Runnable {
                    resultDelivered = true
                    onDone(value)
                    dismiss()
                })
                DoWhat.ONE_MORE_ITERATION -> JobManager.runMain(Runnable {
                    showError(errorMessage)
                })
            }
        }
    }

    private fun showError(errorMessage: String?) {
        Applanga.setText(holder.messagesBox, errorMessage?: "")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Covers teardown that happens without OK or cancel having delivered a result.
        if (!resultDelivered) onFailure(null)
    }

    private fun dismiss() {
        fragmentManager?.popBackStack()
    }

    /**
     * Looks up each view of otp_layout once. A missing id makes the cast throw when the view is
     * created.
     */
    private class Holder(view: View) {
        val title: TextView = view.findViewById<View>(R.id.otpFragmentTitle) as TextView
        val message: TextView = view.findViewById<View>(R.id.otpFragmentMessage) as TextView
        val editText: EditText = view.findViewById<View>(R.id.otpFragmentTextArea) as EditText
        val okButton: Button = view.findViewById<View>(R.id.otpFragmentSend) as Button
        val cancelButton: Button = view.findViewById<View>(R.id.otpFragmentCancel) as Button
        val spinner: ProgressBar = view.findViewById<View>(R.id.otpFragmentSpinner) as ProgressBar
        val resend: Button = view.findViewById<View>(R.id.otpFragmentResend) as Button
        val messagesBox: TextView = view.findViewById<View>(R.id.otpFragmentMessagesBox) as TextView
    }

    companion object {
        const val TAG = "OtpFragment"
    }
}
