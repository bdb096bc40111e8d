package ae.mivovio.staysafe.stayathome.utils.html

import android.os.Build
import android.text.Html
import android.text.Spanned

/**
 * Helper class to load content with latest API from Android for handling text formatting depending on platform
 * @property htmlStr String <br></br>String object to represent formatted string in form of HTML tags.
 */
class HtmlCompat(private val htmlStr: String) {
    /**
     * Returns the Spanned object from html string loaded when the object was created.
     * @return Spanned <br></br> Formatted Spanned object from the html string represented as String in class context.
     */
    val spanned: Spanned
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24+ FROM_HTML_MODE_LEGACY keeps the pre-24 parsing; older platforms only have
            // the single-argument form. The string is re-parsed on every read.
            Html.fromHtml(htmlStr, Html.FROM_HTML_MODE_LEGACY, null, null)
        } else Html.fromHtml(htmlStr)
}
