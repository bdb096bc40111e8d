/*
 * Wraps the outcome of an HTTP call, either a response body with its status or an exception, and
 * sorts it into success (2xx or 3xx on a successful base result), permanent failure (4xx) or
 * undecided. isTerminalFailure is computed once at construction, while isSuccess and
 * trichotomyVerdict read the current httpStatus on every access.
 */
package ae.mivovio.staysafe.stayathome.model.transport

import ae.mivovio.staysafe.stayathome.utils.threading.ThresholdStopwatch

import org.json.JSONException
import org.json.JSONObject

/**
 * Http service calls can have three outcomes -- Success, Temporary failure, and
 * Permanent failure. This trichotomyVerdict flag of this retcode distinguishes between the
 * Temporary vs Permanent failure.
 */
class HttpRetcode : TransactionRetcode<String> {
    val isTerminalFailure: Boolean

    var httpStatus: Int = 0
        private set

    constructor(exception: Exception) : super(exception) {
        // True if retcode indicates permanent failure.
        this.isTerminalFailure = if (isSuccess == false) (400..499).contains(this.httpStatus) else false
    }

    /**
     * httpStatus must be assigned before isTerminalFailure, because that check reads it.
     */
    constructor(data: String, httpStatus: Int) : super(data) {
        this.httpStatus = httpStatus
        this.isTerminalFailure = if (isSuccess == false) (400..499).contains(this.httpStatus) else false
    }

    val dataAsJson: JSONObject
        get() {
            // A new object is built on every access, so edits to the result never reach data.
            var retval = JSONObject()
            if (null == this.data) {
                // Return empty json
            } else try {
                val stopwatch = ThresholdStopwatch()
                retval = JSONObject(this.data)
                stopwatch.printIfOver(200, "getDataAsJson takes long")
            } catch (any: JSONException) {
                // A body that is not valid JSON yields an object whose only key is "error",
                // holding the parse message.
                try {
                    retval.put("error", any.toString())
                } catch (any2: JSONException) {
                }
            }
            return retval
        }

    override val isSuccess: Boolean
        get() {
            var retval = super.isSuccess
            if (retval) {
                // For example, 302 counts as success but 404 or 500 does not, even if the base
                // result succeeded.
                retval = httpStatus in 200..399
            }
            return retval
        }

    val trichotomyVerdict: Boolean?
        get() {
            var verdict: Boolean? = null
            if (isSuccess) {
                verdict = true
            } else {
                // A failed 503 leaves the verdict null, meaning a retry may help, while a failed
                // 404 gives false.
                if (httpStatus in 400..499) verdict = false
            }
            return verdict
        }

    /**
     * Returns this so calls can be chained; isTerminalFailure keeps its constructor value.
     */
    fun setHttpStatus(httpStatus: Int) : HttpRetcode {
        this.httpStatus = httpStatus
        return this
    }

    override fun toString(): String {
        var retval = ""
        retval = if (isSuccess) {
            "SUCCESS. Data Size=${data?.length}"
        } else {
            // Absent data is shown as size -1.
            String.format("FAILED response data size: %d error retcode %d error description %s exception %s",
                    data?.length ?: -1, errorCode, errorDescription,
                    if (null == exception) "NONE" else exception.toString())
        }
        return retval
    }
}
