/*
 * Builds and shows a dialog holding one text field and settles a FuturePromise with the user's
 * choice. The positive button resolves it with the field's text. The negative button and
 * cancellation reject it with an empty string. run fills the inflated layout with the input type,
 * hint and optional title and message before it builds the AlertDialog, so it must execute on the
 * UI thread.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import ae.mivovio.staysafe.stayathome.utils.threading.FuturePromise

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.applanga.android.Applanga

internal class EditTextDialogueTask(private val activity: LoginActivity,
                             private val editTextInputVariations: Int,
                             private val hintResource: Int,
                             private val title: Int,
                             private val message: String?,
                             private val positiveCaption: Int,
                             private val resultPromise: FuturePromise<String>,
                             private val negativeCaption: Int
                             ) : Runnable {

    override fun run() {
        val view = View.inflate(activity, R.layout.edit_text_dialogue_content, null)
        val editText = view.findViewById<View>(R.id.editTextForDialogue) as EditText
        val dlgTitle = view.findViewById<View>(R.id.loginEditTextDialogueTitle) as TextView
        val dlgMessage = view.findViewById<View>(R.id.loginEditTextDialogueMessage) as TextView
        editText.inputType=editTextInputVariations
        editText.setRawInputType(editTextInputVariations)
        Applanga.setHint(editText, hintResource)
        // Resource ids are positive, so a title of 0 means there is no title and the view is set
        // to GONE, taking no space.
        if (title>0) {
            dlgTitle.visibility = View.VISIBLE
            Applanga.setText(dlgTitle, getStr(activity, title))
        } else {
            dlgTitle.visibility = View.GONE
        }
        // A null message and an empty message both hide the message view.
        if (message?.isNotEmpty() == true) {
            dlgMessage.visibility=View.VISIBLE
            Applanga.setText(dlgMessage, message)
        } else {
            dlgMessage.visibility = View.GONE
        }

        val dlg = AlertDialog.Builder(activity)
                .setView(view)
                .setPositiveButton(positiveCaption) { dialog, _ ->
                    val enteredText = editText.text.toString()
                    dialog.dismiss()
                    resultPromise.resolve(enteredText)
                }
                .setNegativeButton(negativeCaption) { _, _ ->
                    resultPromise.reject("")
                }
                .setOnCancelListener {
                    // Button clicks dismiss the dialog without calling this listener, so each path
                    // settles the promise once; this one covers the back key.
                    resultPromise.reject("")
                }
                .create()
        // With outside taps disabled, only the buttons or a back press close the dialog.
        dlg.setCanceledOnTouchOutside(false)
        dlg.show()
    }
}
