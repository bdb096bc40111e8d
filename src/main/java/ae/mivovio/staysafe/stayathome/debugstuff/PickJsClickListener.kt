package ae.mivovio.staysafe.stayathome.debugstuff

import ae.mivovio.staysafe.stayathome.ui.screens.WebViewFragment

import android.view.View
import android.webkit.WebView
import android.widget.EditText

/**
 * Click handler which sets the web view's alternative path from the edit text (clearing it when
 * blank), then clears the web view cache.
 */
internal class PickJsClickListener(private val edit: EditText) : View.OnClickListener {
    override fun onClick(v: View?) {
        edit.text.toString().let { path ->
            WebViewFragment.alternativePath = if (path.isBlank()) null else path
            // Throws if v is null; a throwaway WebView exists only to clear the cache.
            WebView(v!!.context).clearCache(true)
        }
    }
}
