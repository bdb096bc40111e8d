/*
 * Shows a mute-all/unmute-all dialog as soon as the keeper is constructed. Each option writes the
 * model's `mutes` entry under the `null` key and then closes the dialog. The dialog reference is
 * kept until dismissal, so `isAlive` reports whether the dialog is still open.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel
import ae.mivovio.staysafe.stayathome.utils.locale.getStr

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.TextView

import com.applanga.android.Applanga

class PttVolumeDialogueKeeper(val context: Context, model: PttModel) {
    private var volumeDialogue: AlertDialog? = null
    init {
        val builder = AlertDialog.Builder(context)
            .setView(View.inflate(context, R.layout.ptt_mute_menu_option_layout, null))
            .setOnDismissListener { volumeDialogue = null }
        val dialogue = builder.show().also { this.volumeDialogue = it }
        Holder(dialogue).also {
            it.unMute.let { unMute ->
                Applanga.setText(unMute, getStr(context, R.string.pttUnmuteAll))
                unMute.setOnClickListener {
                    // Both options write the same `null` key: `false` here, `true` for mute.
                    model.mutes[null] = false
                    dialogue?.dismiss()
                }
            }
            it.mute.let { mute ->
                Applanga.setText(mute, getStr(context, R.string.pttMuteAll))
                mute.setOnClickListener {
                    model.mutes[null] = true
                    dialogue?.dismiss()
                }
            }
        }
    }

    fun isAlive() = volumeDialogue != null

    fun dismiss() {
        volumeDialogue?.dismiss().also {
            volumeDialogue = null
        }
    }


    /**
     * Constructed only after `show()`, since an `AlertDialog` has no content views to find before
     * it is created.
     */
    private class Holder(dialogue: AlertDialog) {
        val unMute: TextView = dialogue.findViewById(R.id.pttUnMuteMenuItem)
        val mute: TextView = dialogue.findViewById(R.id.pttMuteMenuItem)
    }
}
