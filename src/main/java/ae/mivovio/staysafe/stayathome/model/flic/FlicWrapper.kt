package ae.mivovio.staysafe.stayathome.model.flic

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.consts.CommonConsts
import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import ae.mivovio.staysafe.stayathome.utils.logcat.Log

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent

/**
 * Grabs (pairs) a Flic button and keeps the grabbed button's id across runs.
 *
 * A Flic button is a device, and its SDK is not part of this code: the grab is asked of whatever
 * app answers [GRAB_ACTION] through startActivityForResult, and that app returns the button id in
 * [BUTTON_ID_EXTRA]. With no such app installed the grab ends at once with nothing grabbed.
 */
class FlicWrapper {
    private var onDone: (() -> Unit)? = null

    /** [onDone] runs once when the grab that follows ends, grabbed or not. */
    fun setOnDone(onDone: () -> Unit): FlicWrapper {
        this.onDone = onDone
        return this
    }

    fun grab(activity: Activity) {
        pending = this
        try {
            activity.startActivityForResult(Intent(GRAB_ACTION), GRAB_REQUEST_CODE)
        } catch (e: ActivityNotFoundException) {
            Log.w(LOG_TAG, "No app can grab a Flic button")
            pending = null
            done()
        }
    }

    /**
     * Takes up the button grabbed in an earlier run, when the organisation enables Flic buttons.
     */
    fun setup(context: Context) {
        if (!ConfigurationStore.getInstance().orgConfigs.flagCheck(CommonConsts.OrgConfigs.ENABLE_FLIC_BUTTON)) return
        grabbedButtonId = Prefs.read(context, BUTTON_ID_KEY, "").takeIf { it.isNotEmpty() }
        Log.d(LOG_TAG, "Flic button: ${grabbedButtonId ?: "none"}")
    }

    /** Drops the done callback, so a grab that ends after its screen is gone calls nothing. */
    fun cleanUpListener() {
        onDone = null
        if (pending === this) pending = null
    }

    private fun done() {
        val callback = onDone
        onDone = null
        callback?.invoke()
    }

    companion object {
        private const val LOG_TAG = "FlicWrapper"
        const val GRAB_ACTION = "ae.mivovio.staysafe.stayathome.flic.GRAB_BUTTON"
        const val BUTTON_ID_EXTRA = "FlicButtonId"
        const val GRAB_REQUEST_CODE = 0xf11c
        private const val BUTTON_ID_KEY = "FlicGrabbedButtonId"

        /** The wrapper whose grab is waiting for its result. */
        private var pending: FlicWrapper? = null

        /** The id of the grabbed button, or null when none is. */
        var grabbedButtonId: String? = null
            private set

        /**
         * Takes the result of a grab; results of other requests are left alone.
         */
        fun onFlicActivityCallReturn(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?) {
            if (requestCode != GRAB_REQUEST_CODE) return
            val buttonId = intent?.getStringExtra(BUTTON_ID_EXTRA)
            if (resultCode == Activity.RESULT_OK && !buttonId.isNullOrEmpty()) {
                Prefs.write(activity, BUTTON_ID_KEY, buttonId)
                grabbedButtonId = buttonId
            }
            val wrapper = pending
            pending = null
            wrapper?.done()
        }

        /** On log-out: lets go of the button in memory; the stored id is taken up at the next setup. */
        fun shutdown(@Suppress("UNUSED_PARAMETER") context: Context) {
            pending = null
            grabbedButtonId = null
        }
    }
}
