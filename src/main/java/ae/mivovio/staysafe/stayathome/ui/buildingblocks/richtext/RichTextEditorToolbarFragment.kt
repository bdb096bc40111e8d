/*
 * Provides a rich text formatting toolbar as a fragment that inflates its own layout and can be
 * shown or hidden. Each toolbar button is wired to a RichTextEditorEngine action, either directly
 * or through a popup step. The colour buttons fill a bar of colour swatches, and the link and
 * image buttons open a dialogue that asks for a name and a URL. bindButtons must run after the
 * fragment's view exists, because both the colour bar and the guard depend on it.
 */
package ae.mivovio.staysafe.stayathome.ui.buildingblocks.richtext

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.ui.utils.PixCalc

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import com.applanga.android.Applanga

/**
 * A rich text toolbar layout
 */
class RichTextEditorToolbarFragment : Fragment() {
    /**
     * GONE hides the toolbar and frees its layout space; this does nothing while the fragment has
     * no view.
     */
    fun show(show: Boolean) { view?.setVisibility(if (show) View.VISIBLE else View.GONE) }

    /**
     * attachToRoot is false, so the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            : View? = inflater.inflate(R.layout.rich_text_editor_toolbar_layout, container, false) ?: View(activity)

    open class ButtonHolder(val view: ImageButton)

    /**
     * The listener is registered during construction, so creating the object is enough; the click
     * lambda is kept by the button view, not by this holder.
     */
    class PushButton(view: ImageButton, onClick : () -> Unit) : ButtonHolder(view) {
        init {
            setOnClickListener(onClick)
        }
        fun setOnClickListener(f: () -> Unit) { view.setOnClickListener { f() } }
    }

    /**
     * Set up the rich text editor toolbar buttons
     */
    fun bindButtons(view: View, richEditor: RichTextEditorEngine) {
        // This returns before binding any button if the fragment's view is not created yet.
        // Buttons are looked up in the passed view, but the colour bar is looked up in the
        // fragment's own view.
        val thisView = getView() ?: return
        PushButton(view.findViewById(R.id.richTextBoldButton)) { richEditor.setBold() }
        PushButton(view.findViewById(R.id.richTextItalicButton)) { richEditor.setItalic() }
        PushButton(view.findViewById(R.id.richTextUnderlineButton)) { richEditor.setUnderline() }
        PushButton(view.findViewById(R.id.richTextBulletsButton)) { richEditor.setBullets() }
        PushButton(view.findViewById(R.id.richTextNumberingButton)) { richEditor.setNumbers() }
        // Each press rebuilds the swatch bar, and the picked colour is sent to the given engine
        // method.
        PushButton(view.findViewById(R.id.richTextColourButton)) { setupColourPickerBar(thisView, richEditor::setTextColour) }
        PushButton(view.findViewById(R.id.richTextBgColourButton)) { setupColourPickerBar(thisView, richEditor::setTextBackgroundColour) }
        // The dialogue supplies (name, uri), and insertLink takes the URI first.
        PushButton(view.findViewById(R.id.richTextLinkButton)) { showUrlDialogue(R.string.urlName, R.string.attachUrl) { name, uri -> richEditor.insertLink(uri, name) } }
        PushButton(view.findViewById(R.id.richTextAttachImageLinkButton)) { showUrlDialogue(R.string.urlName, R.string.attachUrl) { name, uri -> richEditor.insertImage(uri, name) } }
        PushButton(view.findViewById(R.id.richTextUndoButton)) { richEditor.undo() }
        PushButton(view.findViewById(R.id.richTextRedoButton)) { richEditor.redo() }
    }

    /**
     * Pops up the colour picker
     * @param applyColour The action to perform when the user picks a color
     */
    private fun setupColourPickerBar(view: View, applyColour: (Int) -> Unit) {
        view.findViewById<LinearLayout>(R.id.richTextColourBar)
            .also { layout ->
                layout.removeAllViews()
                // There are seven swatches, each with weight 1, so they share the bar width
                // equally.
                listOf(Color.BLACK, Color.BLUE, Color.RED, Color.GREEN, Color.GRAY, Color.CYAN, Color.MAGENTA)
                    .forEach { colour ->
                        val dp = PixCalc(view.context).dpLambda
                        ImageView(view.context)
                            .also { it.setOnClickListener { applyColour(colour); layout.removeAllViews(); layout.setVisibility(View.GONE) } }
                            .also { img ->
                                val w = dp(30)
                                val h = dp(30)
                                val bitmap = Bitmap.createBitmap(w.toInt(), h.toInt(), Bitmap.Config.ARGB_8888)
                                val canvas = Canvas(bitmap)
                                canvas.drawColor(Color.TRANSPARENT)
                                // The radius is half the width minus one, which keeps the edge
                                // inside the bitmap; for w = 90 the centre is 45 and the radius is
                                // 44.
                                canvas.drawCircle(w / 2f, h / 2f, (w / 2f) - 1, Paint().also {
                                    it.color = colour
                                    it.style = Paint.Style.FILL_AND_STROKE
                                })
                                img.setScaleType(ImageView.ScaleType.FIT_CENTER)
                                img.setImageBitmap(bitmap)
                                dp(5).toInt().let { img.setPadding(it,it,it,it) }
                                // A width of zero with weight 1 lets the weight alone decide each
                                // swatch's width.
                                img.setLayoutParams(LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT)
                                    .also { it.weight = 1f })
                            }
                            .also { layout.addView(it) }
                    }
                // The bar is made visible only after every swatch has been added.
                layout.setVisibility(View.VISIBLE)
            }
    }

    /**
     * fieldName and fieldLinkRes are string resource IDs used as input hints. onOk receives the
     * raw field text, which is an empty string when a field is left blank.
     */
    fun showUrlDialogue(fieldName: Int, fieldLinkRes: Int, onOk: (String, String) -> Unit) {
        val dialogueView = View.inflate(activity, R.layout.url_specification_dialogue, null)

        // The dialogue is built before the buttons are wired, so their listeners can refer to it.
        val alertDialog = AlertDialog.Builder(activity)
            .setView(dialogueView)
            .setOnCancelListener { it.dismiss() }
            .create()
        val urlName = dialogueView.findViewById<EditText>(R.id.linkSpecDialogueName)
            .also { Applanga.setHint(it, fieldName) }
        val urlUri = dialogueView.findViewById<EditText>(R.id.linkSpecDialogueUri)
            .also {  Applanga.setHint(it, fieldLinkRes) }
        dialogueView.findViewById<Button>(R.id.linkSpecDialogueOkButton)
            .also { it.setOnClickListener { onOk(urlName.text.toString(), urlUri.text.toString()); alertDialog?.dismiss() } }
        dialogueView.findViewById<Button>(R.id.linkSpecDialogueCancelButton)
            .also { it.setOnClickListener { alertDialog.cancel() } }

        // show returns at once, and onOk runs later when OK is pressed.
        alertDialog.show()
    }
}
