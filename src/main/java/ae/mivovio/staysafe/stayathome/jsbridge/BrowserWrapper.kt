/*
 * Abstract browser that hosts pages and exchanges data with JavaScript through script execution
 * and bound objects, with optional URL hooks set by the owner.
 */
package ae.mivovio.staysafe.stayathome.jsbridge

import android.os.Bundle

abstract class BrowserWrapper {

    /**
     * Both hooks default to doing nothing, and the default shouldOverrideUrl returns null rather
     * than true or false.
     */
    data class Callbacks(
        val shouldOverrideUrl: (String) -> Boolean? = { null },
        val finishedLoadingUrl: (String) -> Unit = {}
    )

    var callbacks: Callbacks? = null
    /**
     * Maps a possibly null URL to another possibly null URL.
     */
    var urlFilter: ((String?) -> String?)? = null

    abstract fun restoreState(savedBinder: Bundle?)

    abstract fun saveState(outState: Bundle?)

    abstract fun cleanup()

    abstract fun loadUrl(url: String)

    abstract fun executeScript(javascript: String)

    abstract fun bindObject(javascriptInterface: Any, name: String)

    abstract fun back(): Boolean

    abstract fun deleteAllData()
}
