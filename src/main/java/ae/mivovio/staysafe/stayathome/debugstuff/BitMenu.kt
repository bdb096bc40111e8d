/*
 * Supplies a label-to-action map of diagnostics for PMBit. Each action writes a list of strings to
 * a "<tag>.log" file in the public Downloads directory and mirrors every line to logcat. The
 * issues action sorts entries with the highest severity first and also lists them in a dialog.
 */
package ae.mivovio.staysafe.stayathome.debugstuff

import ae.mivovio.staysafe.stayathome.model.location.bit.PMBit
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter

class BitMenu(val activity: Activity) {

    inner class TaggedLogWriter(val tag: String) {
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), tag + ".log")

        fun print(items: Array<String>) {
            // FileOutputStream without append truncates the file, so each print replaces the
            // previous log for that tag.
            val writer = OutputStreamWriter(FileOutputStream(file))
            items.forEach { writer.write("$it\n"); }
            writer.flush()
            writer.close()
            items.forEach { Log.i(tag, it); }
        }

        fun print(items: Collection<String>) = print(items.toTypedArray())

        fun printAndShow(items: Collection<String>) {
            print(items)
            AlertDialog.Builder(activity).apply {
                setItems(items.toTypedArray()) { dialog: DialogInterface?, which: Int ->

                }
                show()
            }
        }
    }

    /**
     * HashMap keeps no fixed order, so a menu built from these entries may list them in any order.
     */
    val items = HashMap<String, () -> Unit>().apply {
        put("LocationPM - issues", {
            TaggedLogWriter("PMIssues").apply {
                printAndShow(PMBit.instance.analyse().sortedByDescending { it.severity }.map { it.toString() })
            }
        })
        put("LocationPM - history", {
            TaggedLogWriter("PMHistory").apply {
                print(PMBit.instance.history())
            }
        })
    }
}
