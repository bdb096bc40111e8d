/*
 * Sends screen-view and event hits through the default tracker taken from the hosting activity's
 * application, and writes an opt-out flag to shared preferences. Each reporting method looks the
 * tracker up afresh through getTracker, which yields null when the application is not a
 * SafeE6Application, so every tracker call is null-safe and any Throwable is swallowed silently.
 * reportScreen sets the screen name before sending, so the hit carries that name, and clearScreen
 * resets it to null.
 */
package ae.mivovio.staysafe.stayathome.model.analytics

import ae.mivovio.staysafe.stayathome.SafeE6Application
import ae.mivovio.staysafe.stayathome.utils.logcat.Log

import android.app.Activity
import android.content.Context

import com.google.android.gms.analytics.HitBuilders

object GoogleAnalytics
{
    // ======================================================================================================================================================

    private const val LOG_TAG = "GoogleAnalytics"

    // ======================================================================================================================================================

    fun killTracker(context: Context)
    {
        Log.v(LOG_TAG, "The tracker is killed")

        val sp = context.getSharedPreferences("NF_GATracker", Context.MODE_PRIVATE)
        // The flag is written only when it is not already true, so repeated calls make no further
        // edits; nothing in this object reads it back.
        if (!sp.getBoolean("NO_GA", false)) sp.edit().putBoolean("NO_GA", true).apply()
    }

    // ======================================================================================================================================================

    @JvmStatic
    fun reportScreen(hostingActivity: Activity, name: String?)
    {
        try
        {
            val tracker = getTracker(hostingActivity)
            // A null name clears the screen name instead of building a prefixed string; e.g.
            // "Home" becomes "Screen~Home".
            tracker?.screenName = name?.let { "Screen~$name" }
            tracker?.send(HitBuilders.ScreenViewBuilder().build())

            Log.v(LOG_TAG, "Reporting $name")
        }
        catch (_: Throwable)
        {}
    }

    @JvmStatic
    fun clearScreen(hostingActivity: Activity)
    {
        try
        {
            getTracker(hostingActivity)?.screenName = null
        }
        catch (_: Throwable)
        {}
    }

    @JvmStatic
    fun reportEvent(hostingActivity: Activity, category: String, action: String)
    {
        try
        {
            getTracker(hostingActivity)?.send(HitBuilders.EventBuilder(category, action).build())
        }
        catch (_: Throwable)
        {}
    }

    // ======================================================================================================================================================

    private fun getTracker(hostingActivity: Activity) = (hostingActivity.application as? SafeE6Application)?.getDefaultTracker()
}
