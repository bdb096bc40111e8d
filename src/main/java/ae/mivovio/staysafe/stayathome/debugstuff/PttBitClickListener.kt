package ae.mivovio.staysafe.stayathome.debugstuff

import android.content.DialogInterface

/**
 * Click handler for the "ptt" bit menu.
 *
 * @param pttMenu menu object defining items, associated actions, etc
 */
internal class PttBitClickListener(private val pttMenu: PttBit) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // which must index keys; a key with no command is ignored.
        pttMenu.commands[pttMenu.keys[which]]?.invoke()
    }
}
