/*
 * Adapts a RichEditor widget to the RichTextEditorEngine contract, passing formatting, colour,
 * undo/redo, image and link calls straight to the widget. setup() must be called to install the
 * text-change listener, because edits only reach onHtmlChange and requestLayout through it.
 * insertImage raises an atomic flag that the next change callback consumes, rewriting the editor
 * HTML so every tag still written as `<img src=` gains a full-width style before the content is
 * reported. Non-blank changes ask the parent to lay out again, and call requestLayout only when
 * the editor's content height differs from the last one recorded.
 */
package ae.mivovio.staysafe.stayathome.ui.buildingblocks.richtext

import android.view.View
import java.util.concurrent.atomic.AtomicBoolean
import jp.wasabeef.richeditor.RichEditor

class RTERichTextEditorEngine(parent: View, val editor: RichEditor) : RichTextEditorEngine(parent) {

    /**
     * Holds the HTML last read from or written to the editor; the getter always refreshes it from
     * the widget.
     */
    private var currentHtml: String? = null
    /**
     * Last content height seen by the listener; starting as null means the first non-blank change
     * always counts as a size change.
     */
    private var contentSize: Int? = null
    /**
     * Set by insertImage and cleared by compareAndSet in the listener, so the width rewrite runs
     * once per insertion.
     */
    private val imageJustAdded = AtomicBoolean(false)

    override var onFocusChange = View.OnFocusChangeListener { _, _ -> }
    set(value) {
        field = value
        // The listener is handed to the editor view only when assigned, so the initial no-op is
        // never installed.
        editor.onFocusChangeListener = value
    }

    override var html: String?
        get() {
            currentHtml = editor.html
            return currentHtml
        }
        set(value) {
            currentHtml = value
            // A null value clears the cache but leaves the editor's content untouched.
            value?.let { editor.html = it }
        }

    override var hint: String?
        get() = super.hint
        set(value) {
            super.hint = value
            // With empty content, re-report it so observers can redraw with the new hint.
            if(html.isNullOrEmpty()) onHtmlChange(html)
        }

    override fun setBold() = editor.setBold()

    override fun setItalic() = editor.setItalic()

    override fun setUnderline() = editor.setUnderline()

    override fun setStrikeThrough() = editor.setStrikeThrough()

    override fun setBullets() = editor.setBullets()

    override fun setNumbers() = editor.setNumbers()

    override fun setTextColour(colour: Int) = editor.setTextColor(colour)

    override fun setTextBackgroundColour(colour: Int) = editor.setTextBackgroundColor(colour)

    override fun insertImage(uriText: String, name: String) {
        // Raised before inserting so the change callback caused by the insertion sees it.
        imageJustAdded.set(true)
        editor.insertImage(uriText, name)
    }

    override fun insertLink(uriText: String, name: String) = editor.insertLink(uriText, name)

    override fun undo() = editor.undo()

    override fun redo() = editor.redo()

    override val view: View
        get() = editor

    override fun setup() {
        with(editor) {
            setOnTextChangeListener(object : RichEditor.OnTextChangeListener {
                override fun onTextChange(newHtmlText: String?) {
                    // Clearing the flag here means a later callback, including one caused by the
                    // rewrite below, does not rewrite again.
                    if(imageJustAdded.compareAndSet(true, false)) {
                        // Newly inserted images are stretched to the editor's width.
                        val style = "style=\"width:100%\""
                        val html = this@RTERichTextEditorEngine.editor.html
                        // For example `<img src="a.png">` becomes `<img style="width:100%"
                        // src="a.png">`.
                        this@RTERichTextEditorEngine.editor.html = html?.replace("<img src=", "<img $style src=")
                    }

                    // Reports the editor's current HTML, including any rewrite, rather than
                    // newHtmlText, and does so even when the content is blank.
                    onHtmlChange(this@RTERichTextEditorEngine.editor.html)
                    when {
                        newHtmlText.isNullOrBlank() -> { /* Empty, we ignore */ }
                        else -> {
                            // Request a layout of the parent view, as content changes
                            // can affect the editor's required size.
                            this@RTERichTextEditorEngine.parent.requestLayout()

                            // If the content size has changed, request a new layout for the view.
                            this@RTERichTextEditorEngine.contentSize.let { oldSize ->
                                val newSize = this@RTERichTextEditorEngine.editor.contentHeight
                                // Example: stored null and new height 240 differ, so 240 is stored
                                // and a layout requested; a next change still at 240 requests
                                // nothing.
                                if (oldSize != newSize) {
                                    this@RTERichTextEditorEngine.contentSize = this@RTERichTextEditorEngine.editor.contentHeight
                                    this@RTERichTextEditorEngine.requestLayout()
                                }
                            }
                        }
                    }
                }
            })
        }
    }

    override fun destroy() = editor.destroy()
}
