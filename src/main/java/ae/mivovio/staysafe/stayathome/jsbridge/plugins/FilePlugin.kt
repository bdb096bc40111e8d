package ae.mivovio.staysafe.stayathome.jsbridge.plugins

import ae.mivovio.staysafe.stayathome.jsbridge.CallbackContext
import ae.mivovio.staysafe.stayathome.jsbridge.JsPlugin
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import android.app.Activity
import org.json.JSONArray

/**
 * Native side of the File JavaScript Bridge API; not implemented, every action fails.
 */
class FilePlugin(activity: Activity) : JsPlugin(activity) {


    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        Log.d("FilePlugin", "Args:" + args)
        callbackContext.error("Sorry, File API not implemented")
        return true
    }


}
