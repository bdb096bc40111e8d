/*
 * Holds one log entry as mutable fields: a short message, a full message, a host label and a
 * creation timestamp. ServerLog passes the timestamp to Date as milliseconds. The first
 * two-argument constructor and with() give the same result, because with() passes generateHost()
 * explicitly.
 */
package ae.mivovio.staysafe.stayathome.utils.logcat

import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.os.Build

open class WebLogDescriptor {
    var shortMessage: String
    var fullMessage: String
    var host: String
    var timeStamp: Long

    constructor(shortMessage: String, fullMessage: String) {
        this.shortMessage = shortMessage
        this.fullMessage = fullMessage
        this.host = generateHost()
        this.timeStamp = TimeCalc.currMs()
    }

    constructor(shortMessage: String, fullMessage: String, host: String) {
        this.shortMessage = shortMessage
        this.fullMessage = fullMessage
        this.host = host
        this.timeStamp = TimeCalc.currMs()
    }

    companion object {
        fun generateHost(): String {
            // The label is built from the platform's build codename.
            return "android.appserver.example/" + Build.VERSION.CODENAME
        }

        fun with(shortMessage: String, fullMessage: String): WebLogDescriptor {
            return WebLogDescriptor(shortMessage, fullMessage, generateHost())
        }
    }
}
