/*
 * Shows a dot-pattern pad that either checks a drawn pattern against the stored one (verify mode)
 * or asks for a new pattern twice and hands its hash back (create mode). The mode and options come
 * from the arguments bundle, which onCreateView reads before wiring the pattern view and buttons.
 * Each finished drawing goes through OnConnectPatternListener, which rejects short patterns and
 * then calls handleVerifyResponse or handleSettingResponse. Results reach the caller through
 * callInteractionListener, using the event names in the companion. In create mode, stage decides
 * the title text.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.lockpattern.LockPatternModel
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import ae.mivovio.staysafe.stayathome.utils.locale.getStr

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentManager

import com.applanga.android.Applanga
import com.bcgdv.asia.lib.connectpattern.ConnectPatternView

import java.lang.ref.WeakReference

class LockPatternFragment : CustomArgsFragment() {

    companion object {

        const val LOG_TAG = "Pattern"

        private const val MINIMAL_PATTERN_LENGTH = 4

        private const val MODE_EXTRA = "ModeExtra"
        private const val MODE_EXTRA_CREATE = 1
        private const val MODE_EXTRA_VERIFY = 0

        const val ON_PATTERN_CANCELLED = "OnPatternCancelled"
        const val ON_PATTERN_FINISHED  = "OnPatternFinished"
        const val ON_PATTERN_FORGOT_PASSWORD  = "OnPatternForgotPassword"

        const val CANCEL_BUTTON_ENABLED  = "CancelButtonEnabled"
        const val CORRECT_PATTERN_HASH = "CorrectPatternHash"
        const val WRONG_PATTERN_WORDING = "Wrong pattern wording"

        /**
         * Always opens in verify mode. The fragment is added on top of mainContentContainer rather
         * than replacing it, and is pushed on the back stack under the screen name tag. The
         * callback is held only through a WeakReference and is returned unchanged so the caller
         * can keep using it.
         */
        fun <T : FragmentCallback> start(
            fragmentManager: FragmentManager,
            callback: T
            ): T {

            val fragment = LockPatternFragment()

            ScreenNames.LOCK_PATTERNS_SCREEN.name.also{ tag ->
                callback.apply{
                    fragment.setCustomArgs(tag, WeakReference(this))
                    fragment
                        .setArgsForVerify()
                        .setCustomArgs(tag, WeakReference(this))
                }
                fragmentManager.beginTransaction().add(
                    R.id.mainContentContainer,
                    fragment, tag
                ).addToBackStack(tag).commit()
            }

            return callback
        }
    }

    private val lockPatternModel: LockPatternModel by lazy{LockPatternModel.instance}

    /**
     * Set by the first valid drawing in create mode and stays null until then. The second drawing
     * is compared with this hash.
     */
    private var patternHashToVerify: String? = null
    private var screenTitle: TextView? = null
    /**
     * Stays -1 when there are no arguments or no mode key, and then onPatternEntered calls neither
     * handler.
     */
    private var mode = -1
    private var stage = Stage.NONE
    private var wrongPatternWording = ""

    /**
     * Assigns a new bundle, so any keys set on arguments before this call are not kept.
     */
    fun setArgsForVerify(): LockPatternFragment = this.apply{
        Bundle().also {
            it.putInt(MODE_EXTRA, MODE_EXTRA_VERIFY)
            arguments = it
        }
    }

    /**
     * enableCancel decides whether onCreateView shows the back button.
     */
    fun setArgsForEdit(enableCancel: Boolean): LockPatternFragment = this.apply{
        Bundle().also {
            it.putInt(MODE_EXTRA, MODE_EXTRA_CREATE)
            it.putBoolean(CANCEL_BUTTON_ENABLED, enableCancel)
            arguments = it
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.lock_pattern_layout, container, false)
        screenTitle = v.findViewById<TextView>(R.id.lockPatternScreenTitle)

        // Without arguments the back button is shown and mode stays -1.
        var cancelEnabled = true

        this.arguments?.apply {
            this@LockPatternFragment.mode = this.getInt(MODE_EXTRA, -1)
            cancelEnabled = this.getBoolean(CANCEL_BUTTON_ENABLED, true)
            this@LockPatternFragment.wrongPatternWording = this.getString(WRONG_PATTERN_WORDING, "")
        }

        // A caller can pass its own text under WRONG_PATTERN_WORDING. An empty or missing value
        // falls back to the string resource.
        if(this.wrongPatternWording.isEmpty()) this.wrongPatternWording = getStr(R.string.wrongPatternWording)

        v.findViewById<ConnectPatternView>(R.id.lockPatternConnectView).also{ connectView ->

            connectView.setOnConnectPatternListener(OnConnectPatternListener(connectView))
        }

        v.findViewById<View>(R.id.patternBackButton).also{
            it.apply {
                // When cancel is disabled the button is hidden and given a click listener that
                // does nothing.
                visibility = if (cancelEnabled) View.VISIBLE else View.GONE
                if(cancelEnabled) {
                    setOnClickListener {
                        finishFragment()
                        callInteractionListener(ON_PATTERN_CANCELLED)
                    }
                }
                else this.setOnClickListener{}
            }
        }

        v.findViewById<View>(R.id.patternForgotPasswordButton).also{
            it.apply {
                // Forgot-password is offered only in verify mode, so it is hidden in create mode
                // and in the unset -1 mode.
                visibility = if (this@LockPatternFragment.mode != MODE_EXTRA_VERIFY) View.GONE else View.VISIBLE
                setOnClickListener {
                    finishFragment()
                    callInteractionListener(ON_PATTERN_FORGOT_PASSWORD)
                }
            }
        }

        screenTitle?.also{
            Applanga.setText(it, wordingForStage(Stage.NONE))
        }

        return v
    }

    // The first drawing stores its hash, the second one has to match it
    private fun handleSettingResponse(s: ArrayList<Int>){

        val hash = lockPatternModel.hash(s)
        var finished: Boolean = false

        // Trace: in NONE, drawing A moves to FIRST_DRAWN_PATTERN and stores hash A. Drawing A
        // again moves to PATTERN_RETYPE_VERIFIED, sends hash A with ON_PATTERN_FINISHED and closes
        // the fragment. Drawing B instead moves to PATTERN_RETYPE_MISMATCH.
        if(stage == Stage.FIRST_DRAWN_PATTERN){
            if(patternHashToVerify != null && patternHashToVerify == hash){
                stage = Stage.PATTERN_RETYPE_VERIFIED
                finished = true
                callInteractionListener(
                    ON_PATTERN_FINISHED,
                    Bundle().also{ it.putString(CORRECT_PATTERN_HASH, patternHashToVerify) }
                )
            } else{
                stage = Stage.PATTERN_RETYPE_MISMATCH

            }
        } else{
            // After a mismatch, the next drawing becomes a new first pattern and replaces the
            // stored hash, so the user must enter it twice again.
            if(stage == Stage.NONE || stage  == Stage.PATTERN_RETYPE_MISMATCH){
                stage = Stage.FIRST_DRAWN_PATTERN
                patternHashToVerify = hash
            }
        }

        // The title is refreshed only while the fragment stays open, because a finished setup
        // closes it instead.
        if(!finished) screenTitle?.also{
            Applanga.setText(it, wordingForStage(stage))
        }
        else this.finishFragment()

    }

    private fun handleVerifyResponse(s: ArrayList<Int>){
        // activity is null once the fragment is detached, and then the drawing is ignored.
        val context = activity
        if(context == null) return

        val hash = lockPatternModel.hash(s)

        // On failure a toast is shown and the fragment stays open for another try.
        if(lockPatternModel.verify(context, hash)){

            callInteractionListener(ON_PATTERN_FINISHED)

            finishFragment()
        } else Toast.makeText(context, wrongPatternWording, Toast.LENGTH_SHORT).show()
    }

    private inner class OnConnectPatternListener(private val connectView: ConnectPatternView): ConnectPatternView.OnConnectPatternListener{

        override fun onPatternEntered(s: ArrayList<Int>) {

            // A drawing with 3 dots or fewer is rejected here. Stage and mode are untouched, and
            // no handler runs.
            if(s.size < MINIMAL_PATTERN_LENGTH){

                Toast.makeText(
                    activity,
                    getStr(R.string.lockPatternMinimumDotsErrorFormat, MINIMAL_PATTERN_LENGTH),
                    Toast.LENGTH_SHORT
                    ).show()

                return
            }

            // mode matches at most one of the two constants, so at most one handler runs for each
            // drawing.
            MODE_EXTRA_VERIFY.takeIf{ this@LockPatternFragment.mode == it }?.also{
                this@LockPatternFragment.handleVerifyResponse(s)
            }

            MODE_EXTRA_CREATE.takeIf{ this@LockPatternFragment.mode == it }?.also{
                this@LockPatternFragment.handleSettingResponse(s)
            }

            // Reset the pattern view once the fragment is no longer visible
            if( !this@LockPatternFragment.isVisible ) connectView.animateOut()
        }

        override fun onPatternAbandoned() {

            Log.d(LOG_TAG, "Abandoned")

            // Clears the half-drawn pattern so the user can start again.
            connectView.animateOut()
        }

        override fun animateInStart() {}

        override fun animateInEnd() {}

        override fun animateOutStart() {}

        override fun animateOutEnd() {}
    }

    enum class Stage{
        NONE, FIRST_DRAWN_PATTERN, PATTERN_RETYPE_VERIFIED, PATTERN_RETYPE_MISMATCH
    }

    /**
     * Only the NONE title depends on mode. The other stages occur only in create mode.
     */
    private fun wordingForStage(stage: Stage): String = when(stage){
        Stage.NONE -> getStr(if(mode == MODE_EXTRA_CREATE) R.string.pleaseSetUpAPassCode else R.string.drawPattenWording)
        Stage.FIRST_DRAWN_PATTERN -> getStr(R.string.drawPatternOnceModeWording)
        Stage.PATTERN_RETYPE_VERIFIED -> getStr(R.string.drawPatternCorrectWording)
        Stage.PATTERN_RETYPE_MISMATCH -> getStr(R.string.drawPatternMismatchWording)
    }

    override fun back(): Boolean {

        // If the listener handles the cancel event, super.back is not called.
        val handled = callInteractionListener(ON_PATTERN_CANCELLED)
        return handled || super.back()
    }
}
