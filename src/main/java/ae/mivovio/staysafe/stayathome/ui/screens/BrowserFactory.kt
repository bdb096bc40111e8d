/*
 * Gives Java callers one static factory that wraps a WebView in WebViewBrowser and returns it as a
 * BrowserWrapper.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.jsbridge.BrowserWrapper
import ae.mivovio.staysafe.stayathome.jsbridge.WebViewBrowser
import android.content.Context
import android.view.View
import android.webkit.WebView

/*
 %%%%%%%%%%%%
 %% For jsbridge.BrowserWrapper - Java helper
 %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%*/

object BrowserFactory {
    @JvmStatic
    fun createBrowser(context: Context, browserView: View?): BrowserWrapper =
        WebViewBrowser(when (browserView) {
            is WebView -> browserView
            else -> WebView(context)
        })
    }
