/*
 * Lets an AlertDialog builder show string labels as list items and run the tapped label's
 * function.
 */
package ae.mivovio.staysafe.stayathome.ui.buildingblocks

import android.app.AlertDialog
import android.content.DialogInterface

/**
 * With duplicate labels, mapOf keeps only the last pair.
 */
fun AlertDialog.Builder.setMenu(vararg menu: Pair<String, () -> Any?>): AlertDialog.Builder = setMenu(mapOf(*menu))

fun AlertDialog.Builder.setMenu(menu: Map<String, () -> Any?>): AlertDialog.Builder {
    val keys = menu.keys.toTypedArray()
    setItems(keys) { _, which ->
        val function = menu[keys[which]]
        function?.invoke()
    }
    return this
}
