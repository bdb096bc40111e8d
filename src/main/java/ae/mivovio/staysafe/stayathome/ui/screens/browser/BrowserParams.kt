/*
 * Carries a page URL and a back-stack flag as intent extras: addToIntent writes both under the
 * keys in Param, and parseBundle reads them back.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.browser

import android.content.Intent
import android.os.Bundle

class BrowserParams(
    val uri: String,
    val allowBackStack: Boolean
) {

    private object Param {
        const val URI = "url"

        const val ALLOW_BACK_STACK = "allowBackStack"
    }

    companion object {
        fun parseBundle(bundle: Bundle?): BrowserParams {
            // A missing bundle or key gives an empty URL and allows the back stack.
            val uri = bundle?.getString(Param.URI) ?: ""
            val allowBackStack = bundle?.getBoolean(Param.ALLOW_BACK_STACK, true) ?: true

            return BrowserParams(uri, allowBackStack)
        }
    }

    fun addToIntent(intent: Intent) = intent.apply {
        putExtra(Param.URI, uri)
        putExtra(Param.ALLOW_BACK_STACK, allowBackStack)
    }
}
