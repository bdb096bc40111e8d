/*
 * Native side of a file upload bridge action. execute accepts only "upload" and returns false for
 * anything else. The upload handler reads positional arguments, keeps the callback context open
 * and runs the transfer on a JobManager job. When the job finishes, it answers success with the
 * response data or an error.
 */
package ae.mivovio.staysafe.stayathome.jsbridge.plugins

import ae.mivovio.staysafe.stayathome.jsbridge.CallbackContext
import ae.mivovio.staysafe.stayathome.jsbridge.JsPlugin
import ae.mivovio.staysafe.stayathome.jsbridge.plugins.cordova_ish.CordovaishFileTransfer
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import android.app.Activity
import org.json.JSONArray

/**
 * This class uploads files to HTTP servers.
 */
class FileTransferPlugin(activity: Activity) : JsPlugin(activity) {

    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        val handler: ActionHandler? = when (action) {
            "upload" -> {
                UploadFileHandler(action, callbackContext)
            }
            else -> null
        }


        return if (handler != null) {
            handler.handleAction(action, args, callbackContext)
            true
        } else {
            false
        }
    }

    /**
     * Nested rather than inner, so it holds no reference to the plugin. It only uses its own
     * callback context.
     */
    private class UploadFileHandler(action: String, callbackContext: CallbackContext) : ActionHandler(action, callbackContext) {

        /**
         * Ordinals index the positional arguments. fileKey and chunkedMode hold their slots but
         * are never read.
         */
        private enum class BridgeParams {
            fileUri,
            uploadUri,
            fileKey,
            fileName,
            httpMethod,
            mimeType,
            params,
            chunkedMode,
            headers
        }

        override fun onAction(arguments: JSONArray?) {
            // With null arguments nothing is scheduled and keepContext is not called, so
            // handleAction finishes the request with success.
            if (arguments != null) {
                val fileUrl = arguments.optString(BridgeParams.fileUri.ordinal)
                val uploadUrl = arguments.optString(BridgeParams.uploadUri.ordinal)
                val fileName = arguments.optString(BridgeParams.fileName.ordinal)
                val method = arguments.optString(BridgeParams.httpMethod.ordinal)
                val additionalParams = arguments.optJSONObject(BridgeParams.params.ordinal)
                val mimeType = arguments.optString(BridgeParams.mimeType.ordinal)
                val headers = arguments.optJSONObject(BridgeParams.headers.ordinal)

                // This must come before submitting the job. Otherwise handleAction could
                // auto-finalise with success while the upload is still running.
                keepContext()

                JobManager.submit(Runnable {
                    try {
                        // All the action happens here
                        val rc = CordovaishFileTransfer().uploadFile(fileUrl, uploadUrl, CordovaishFileTransfer.RequestParams(
                                null, fileName, mimeType, additionalParams, false, false, headers, method))

                        // A successful upload with no data is reported as an empty string.
                        if (rc.isSuccess) callbackContext.success(rc.data ?: "") else callbackContext.error("Upload fails")

                    } catch (e: Exception) {
                        Log.printStackTrace(e)
                        callbackContext.error("Upload fails")
                    }
                })
            }
        }
    }
}
