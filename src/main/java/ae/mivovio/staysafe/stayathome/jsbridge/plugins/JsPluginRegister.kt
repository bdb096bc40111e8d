/*
 * Register of JsCallback items whose dispatch forwards the event name and parameters unchanged to
 * each item's jsCallback.
 */
package ae.mivovio.staysafe.stayathome.jsbridge.plugins

import ae.mivovio.staysafe.stayathome.utils.callbacks.VarArgsRegister

class JsPluginRegister : VarArgsRegister<JsCallback>() {
    override fun callItem(item: JsCallback, eventName: String, vararg parameters: Any?) {
        item.jsCallback(eventName, *parameters)
    }
}
