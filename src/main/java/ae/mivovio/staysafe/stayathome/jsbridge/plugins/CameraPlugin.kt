/*
 * Native side of a camera bridge action that hands capture work to a separately registered camera
 * handler and answers the script asynchronously. The constructor fetches the shared "JSPlugin"
 * register and registers a reply handler under "CaptureReplyAction". execute maps "cleanup" and
 * "takePicture" to handlers and returns false for any other action. takePicture reads its options
 * into CameraParameters, stores its callback context in the reply handler, fires "CaptureAction"
 * through the register and keeps the context open. The reply handler later completes that context
 * with the captured file path or an error.
 */
package ae.mivovio.staysafe.stayathome.jsbridge.plugins

import ae.mivovio.staysafe.stayathome.jsbridge.CallbackContext
import ae.mivovio.staysafe.stayathome.jsbridge.JsPlugin
import ae.mivovio.staysafe.stayathome.utils.callbacks.GlobalCallbackRegistrar
import ae.mivovio.staysafe.stayathome.utils.camera.CameraDriver
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import android.app.Activity
import org.json.JSONArray

class CameraPlugin(activity: Activity) : JsPlugin(activity) {

    private val cameraReplyCallback: CameraReplyHandler
    private val registrar: JsPluginRegister

    init {
        cameraReplyCallback = CameraReplyHandler()
        registrar = GlobalCallbackRegistrar.getInstance().getRegister("JSPlugin", JsPluginRegister::class.java) as JsPluginRegister
        // Each plugin instance registers its own reply handler, which then receives every
        // "CaptureReplyAction" event dispatched through this register.
        registrar.register("CaptureReplyAction", cameraReplyCallback)
    }

    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        val handler: ActionHandler = when (action) {
            "cleanup" -> CleanupHandler(action, callbackContext)
            "takePicture" -> TakePictureHandler(action, callbackContext)
            else -> return false
        }

        handler.handleAction(action, args, callbackContext)
        return true
    }

    /**
     * Only the ordinals are used: each one is the index of that option in the script's positional
     * arguments array, so the order of constants must match the caller's argument order.
     */
    private enum class CamParam {
        quality,
        destinationType,
        sourceType,
        targetWidth,
        targetHeight,
        encodingType,
        mediaType,
        allowEdit,
        correctOrientation,
        saveToPhotoAlbum,
        popoverOptions,
        cameraDirection
    }

    class CameraParameters {
        var quality: Int = 0
        var destinationType: Int = 0
        var sourceType: Int = 0
        var targetWidth: Int = 0
        var targetHeight: Int = 0
        var encodingType: Int = 0
        var mediaType: Int = 0
        var allowEdit: Boolean = false
        var correctOrientation: Boolean = false
        var saveToPhotoAlbum: Boolean = false
        var popoverOptions: Int = 0
        var cameraDirection: Int = 0
    }

    private inner class CleanupHandler(action: String, callbackContext: CallbackContext) : ActionHandler(action, callbackContext) {

        /**
         * No work is done here, so handleAction auto-finalises with success.
         */
        override fun onAction(arguments: JSONArray?) {

        }
    }

    private inner class TakePictureHandler(action: String, callbackContext: CallbackContext) : ActionHandler(action, callbackContext) {

        override fun onAction(arguments: JSONArray?) {
            // A null argument array is treated as empty, so every option falls back to its
            // default.
            val args = arguments ?: JSONArray()

            val parameters = CameraParameters()
            // Missing or non-numeric entries take the given default, or 0 and false where none is
            // given. For example, arguments [80] give quality 80, sourceType 1, width 1280, height
            // 1920 and encodingType 0.
            parameters.quality = args.optInt(CamParam.quality.ordinal, 50)
            parameters.destinationType = args.optInt(CamParam.destinationType.ordinal)
            parameters.sourceType = args.optInt(CamParam.sourceType.ordinal, 1)
            parameters.targetWidth = args.optInt(CamParam.targetWidth.ordinal, 1280)
            parameters.targetHeight = args.optInt(CamParam.targetHeight.ordinal, 1920)
            parameters.encodingType = args.optInt(CamParam.encodingType.ordinal, 0)
            parameters.mediaType = args.optInt(CamParam.mediaType.ordinal)
            parameters.allowEdit = args.optBoolean(CamParam.allowEdit.ordinal)
            parameters.correctOrientation = args.optBoolean(CamParam.correctOrientation.ordinal)
            parameters.saveToPhotoAlbum = args.optBoolean(CamParam.saveToPhotoAlbum.ordinal)
            parameters.popoverOptions = args.optInt(CamParam.popoverOptions.ordinal)
            parameters.cameraDirection = args.optInt(CamParam.cameraDirection.ordinal)

            // Issue the capture and tell the camera plugin to inform us when it finishes
            cameraReplyCallback.setCallbackContext(callbackContext)

            // A result above zero is treated as the capture having been dispatched. The context is
            // then kept open so that handleAction does not answer success before the photo exists.
            if (registrar.call("CaptureAction", parameters) > 0) {
                // Ensure the plugin doesn't try to return until the camera has finished
                keepContext()
            } else {
                Log.wtf(LOG_TAG, "*** The camera handler is not registered, or dead!")
                // The context is not kept here, so it is already finished when handleAction checks
                // it and no automatic success follows.
                callbackContext.error(0)
            }
        }
    }

    private inner class CameraReplyHandler : JsCallback {
        /**
         * Holds only the context of the most recent takePicture. Each new capture replaces it.
         */
        private var callbackContext: CallbackContext? = null

        constructor() {
            Log.v(LOG_TAG, "Classloader just created the plugin callback")
        }

        fun setCallbackContext(callbackContext: CallbackContext): CameraReplyHandler {
            this.callbackContext = callbackContext
            return this
        }

        override fun jsCallback(requestName: String, vararg requestData: Any?) {
            // The safe cast yields null when the first value is not a CameraResult, which leads to
            // the error branch.
            val result = requestData[0] as? CameraDriver.CameraResult
            val fileName = result?.resultUri?.path
            // Success is reported only when the result flags success and its URI has a non-empty
            // path. That path is sent to the script as the result.
            if (result != null && result.isSuccess && fileName?.isNotEmpty() == true) {
                callbackContext?.success(fileName)
            } else {
                callbackContext?.error(0)
            }
        }
    }

    companion object {
        private const val LOG_TAG = "CameraPlugin"
    }
}
