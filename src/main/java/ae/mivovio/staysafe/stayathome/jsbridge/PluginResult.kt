package ae.mivovio.staysafe.stayathome.jsbridge

import android.util.Base64

import org.json.JSONArray
import org.json.JSONObject

/**
 * Encapsulates a Bridge plugin method invocation result. The plugin implementation can set this when
 * it wants to return something back to JS.
 */

class PluginResult {
    // Result message
    var message: String? = null
    // Status code for result
    var status = PromiseState.PENDING
        private set

    /**
     * Constructors
     */
    constructor(status: PromiseState) {
        initInternal(status, null)
    }

    constructor(status: PromiseState, message: Int) {
        initInternal(status, message.toString())
    }

    constructor(status: PromiseState, message: String) {
        initInternal(status, message)
    }

    constructor(status: PromiseState, message: JSONArray) {
        initInternal(status, message.toString())
    }

    constructor(status: PromiseState, message: JSONObject) {
        initInternal(status, message.toString())
    }

    constructor(status: PromiseState, message: ByteArray) {
        initInternal(status, Base64.encodeToString(message, Base64.NO_WRAP))
    }

    val isSuccess: Boolean
        get() = status == PromiseState.RESOLVED

    private fun initInternal(status: PromiseState, message: String?) {
        this.status = status
        this.message = message
    }

}
