package ae.mivovio.staysafe.stayathome.jsbridge.plugins

/**
 * Callback type for JS plugins.
 *
 */

interface JsCallback {
    fun jsCallback(requestName: String, vararg requestData: Any?)
}
