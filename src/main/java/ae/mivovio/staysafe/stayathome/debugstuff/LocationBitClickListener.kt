package ae.mivovio.staysafe.stayathome.debugstuff

import android.content.DialogInterface

/**
 * Click handler for the main location bit menu.
 *
 * @param menu the debug menu (hashmap of title to thunk)
 * @param items list of item text
 */
internal class LocationBitClickListener(
    private val menu: HashMap<String, () -> Unit>,
    private val items: Array<String>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // which must index items or this throws; unmapped titles are ignored.
        menu[items[which]]?.invoke()
    }
}
