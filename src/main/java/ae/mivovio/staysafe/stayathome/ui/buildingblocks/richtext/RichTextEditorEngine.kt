package ae.mivovio.staysafe.stayathome.ui.buildingblocks.richtext

import android.os.Build
import android.text.Html
import android.view.View

/**
 * The base class for all rich text editors.
 */
abstract class RichTextEditorEngine(val parent: View) {
    abstract val view: View

    open var html: String? = null

    open var hint: String? = null

    /**
     * Plain text with tags removed; null html gives an empty string.
     */
    open val text: String
        get() = purgeHtmlTags(html ?: "")

    /**
     * API 24 and above use the flags overload in compact mode. Older releases only have the
     * single-argument form. The two nulls are the image getter and tag handler.
     */
    private fun purgeHtmlTags(source: String) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(source, Html.FROM_HTML_MODE_COMPACT, null, null).toString()
        } else {
            Html.fromHtml(source).toString()
        }

    // A method to call to request a layout update on the root View.
    var requestLayout: () -> Unit = {}

    // A method to call if a change occurs in the contents.
    open var onHtmlChange: (String?) -> Unit = {}

    /**
     * No-op default, so callers never need a null check.
     */
    open var onFocusChange = View.OnFocusChangeListener { _, _ -> }

    abstract fun setup()

    abstract fun destroy()

    abstract fun setBold()

    abstract fun setItalic()

    abstract fun setUnderline()

    abstract fun setStrikeThrough()

    abstract fun setBullets()

    abstract fun setNumbers()

    abstract fun setTextColour(colour: Int)

    abstract fun setTextBackgroundColour(colour: Int)

    abstract fun insertImage(uriText: String, name: String)

    abstract fun insertLink(uriText: String, name: String)

    abstract fun undo()

    abstract fun redo()
}
