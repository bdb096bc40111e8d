/*
 * Fetches the current user's details from the server and shares the raw response as text. run()
 * posts a JSON body holding the user id, then starts an ACTION_SEND activity from the commands'
 * activity.
 */
package ae.mivovio.staysafe.stayathome.debugstuff

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.content.Intent

import org.json.JSONException
import org.json.JSONObject

internal class ShareUserDetailsRunnable(private val commands: DebugCommands) : Runnable {

    override fun run() {
        Log.v("UserCfgFetcher", "Fetching userDetails")
        val transport = HttpTransceiver()
        val cfgStore = ConfigurationStore.getInstance()
        val content = JSONObject().apply {
            try {
                put("UserId", cfgStore.userId)
            } catch (e: JSONException) {
            }
        }

        // The org id fills both path segments after /json.
        val url = UriComposer.commonUrl() + "/user/QueryUsers" + "/json/${cfgStore.orgId}/${cfgStore.orgId}"

        val data = transport.post(url, content.toString(), null, null).data

        // The post above runs on the thread that calls run(); only startActivity goes to the main
        // thread.
        JobManager.runMain {
            commands.activity.startActivity(Intent(Intent.ACTION_SEND).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setType("text/plain").putExtra(Intent.EXTRA_TEXT, data))
        }
    }
}
