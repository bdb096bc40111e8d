/*
 * Runs the lock pattern screen as a portrait activity that hosts LockPatternFragment and reports
 * the outcome to its caller as an activity result. EDIT_MODE_EXTRA chooses between defining a new
 * pattern, which is allowed only when none is stored, and verifying one. The fragment reports back
 * through onFragmentEvent, which maps cancel, forgot-password and finish events to result codes,
 * stores and verifies any returned pattern hash through LockPatternModel, and finishes. The
 * companion builds the launch intents for both modes.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.lockpattern.LockPatternModel
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import ae.mivovio.staysafe.stayathome.utils.arithmetics.CharMath

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Resources
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.applanga.android.Applanga

import java.lang.ref.WeakReference

class LockPatternActivity : AppCompatActivity(), FragmentCallback
{
    private val model by lazy { LockPatternModel.instance }

    private var editMode = false

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_lock_screen_setup)

        // A missing intent or extra falls back to verify mode.
        editMode = intent?.getBooleanExtra(EDIT_MODE_EXTRA, false) ?: false

        if (editMode)
        {
            startLockPatternConfigIfNotDefined()
        }
        else
        {
            startLockPatternConfigForVerify()
        }
    }

    // Resource lookups go through the application's Resources when the application is set and fall
    // back to the activity's own when it is null.
    override fun getResources(): Resources
    {
        return application?.resources ?: super.getResources()
    }

    // region App skeleton

    private fun startLockPatternConfigForVerify()
    {
        val patterns = LockPatternFragment()
            .setArgsForVerify()
        // The screen name serves as both fragment tag and back stack entry, and it is handed to
        // the fragment together with a weak reference to this activity for its callbacks.
        val tag = ScreenNames.LOCK_PATTERNS_SCREEN.name

        patterns.setCustomArgs(tag, WeakReference(this))

        supportFragmentManager
            .beginTransaction()
            .add(R.id.activity_lock_screen_setup, patterns, tag)
            .addToBackStack(tag)
            .commit()
    }

    private fun startLockPatternConfigIfNotDefined()
    {
        // A blank stored key counts as no pattern. Otherwise the activity closes at once without
        // setting a result, so the caller receives RESULT_CANCELED.
        if (model.getLockPatternKey(this).isBlank())
        {
            val patterns = LockPatternFragment()
                .setArgsForEdit(false)

            val tag = ScreenNames.LOCK_PATTERNS_SCREEN.name
            patterns.setCustomArgs(tag, WeakReference(this))

            supportFragmentManager
                .beginTransaction()
                .add(R.id.activity_lock_screen_setup, patterns, tag)
                .addToBackStack(tag)
                .commit()
        }
        else
        {
            // Do not allow redefinition of the pattern
            finish()
        }
    }

    override fun onFragmentEvent(fragment: Fragment, type: String, arguments: Bundle?)
    {
        // Stays null unless a finished event carries a CorrectPatternHash.
        var patternHash : String? = null

        val result = Intent()
        when (type)
        {
            "OnPatternCancelled" ->
            {
                setResult(Activity.RESULT_CANCELED)
                finish()
                return
            }
            "OnPatternForgotPassword" ->
            {
                setResult(RESULT_FORGOT_PASSWORD)
                finish()
                return
            }
            "OnPatternFinished" ->
            {
                // A finished event without arguments sets no result here and is handled below.
                if (arguments != null)
                {
                    patternHash = arguments.getString("CorrectPatternHash")
                    setResult(RESULT_OK,
                        result.putExtra(PATTERN_HASH_EXTRA, patternHash)
                            .putExtra(MATCH_EXTRA, true))
                }
            }
        }
        // Any non-blank hash, in either mode, is saved as the lock key and verified before the
        // activity closes.
        if (!patternHash.isNullOrBlank())
        {
            model.setLockPatternKey(this, patternHash)
            model.verify(this, patternHash)
            finish()
        }
        else
        {
            // In verify mode a finished event with no hash still reports a match, while in edit
            // mode it leaves the activity open.
            if (!editMode && type == "OnPatternFinished")
            {
                setResult(RESULT_OK, result.putExtra(MATCH_EXTRA, true))
                finish()
            }

        }
    }

    override fun onBackPressed()
    {
        // While a pattern still needs defining, back is consumed and the activity stays;
        // super.onBackPressed is never called.
        val locked = model.needsPatternDefinition(this)
        if (!locked)
        {
            // Back is only allowed once a pattern is defined
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    // endregion

    /*
     * Localisation concerns
     * */

    override fun attachBaseContext(newBase: Context)
    {
        // Wraps the base context with Applanga before attaching it.
        super.attachBaseContext(Applanga.wrap(newBase))
    }

    companion object
    {
        const val EDIT_MODE_EXTRA = "EditModeExtra"

        const val PATTERN_HASH_EXTRA = "PatternHashExtra"
        const val MATCH_EXTRA = "MatchExtra"
        // Computed at class load by CharMath.binHash, so it is a val rather than a const.
        val RESULT_FORGOT_PASSWORD: Int = CharMath.binHash("4got")

        fun intentForVerification(context: Context): Intent
        {
            // CLEAR_TOP with SINGLE_TOP reuses an instance already on top of the task instead of
            // stacking a new one, and clears any activities above an existing instance.
            return Intent(context, LockPatternActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EDIT_MODE_EXTRA, false)
        }

        fun intentForEdit(context: Context): Intent
        {
            // Uses the same flags as intentForVerification; only the edit flag differs.
            return Intent(context, LockPatternActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EDIT_MODE_EXTRA, true)
        }
    }
}
