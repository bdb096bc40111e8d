/*
 * Reacts to boot-completed and package-replaced broadcasts by choosing one of three outcomes: open
 * the splash screen in the foreground when the permission profile asks for it, else run the BOOT
 * sequence in the background when the user counts as logged in, else only log. The foreground
 * check runs first, so it wins over the logged-in check.
 */
package ae.mivovio.staysafe.stayathome.lifecycle

import ae.mivovio.staysafe.stayathome.lifecycle.sequences.SequenceType
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.ui.screens.SplashActivity
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * When the phone reboots or the app package is replaced.
 */
class BootEventReceiver : BroadcastReceiver() {
    companion object {
        private const val LOG_TAG = "BootReceiver"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        Log.v(LOG_TAG, "Boot intent ${intent?.action}")

        // Any other action, or a null intent, falls through and does nothing.
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> {
                val profileResolver = PermissionProfileResolver(context)
                when {
                    profileResolver.setToForegroundAfterBoot() -> {
                        showTheApp(context)
                    }
                    LifeCycleShell.loggedInCriterion(context) -> {
                        startTheAppInBackground(context)
                    }
                    else -> {
                        Log.v(LOG_TAG, "Starting after boot - with nothing to do :( ")
                    }
                }
            }
        }
    }

    private fun startTheAppInBackground(context: Context) {
        Log.v(LOG_TAG, "Starting in background - with the service")
        LifeCycleShell.instance.runSequence(context, SequenceType.BOOT)
    }

    private fun showTheApp(context: Context) {
        Log.v(LOG_TAG, "Starting in foreground - with the activity")
        // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an Activity.
        context.startActivity(
            Intent(context.applicationContext, SplashActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setAction(Intent.ACTION_MAIN)
        )
    }
}
