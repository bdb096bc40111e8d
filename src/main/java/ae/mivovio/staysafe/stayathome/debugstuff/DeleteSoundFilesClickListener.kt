/*
 * Dialog listener that deletes each entry directly in soundDir and logs the outcome.
 */
package ae.mivovio.staysafe.stayathome.debugstuff

import ae.mivovio.staysafe.stayathome.utils.logcat.Log

import android.content.DialogInterface

import java.io.File

internal class DeleteSoundFilesClickListener(private val soundDir: File) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        // listFiles() gives null when soundDir isn't a readable directory, so nothing is deleted;
        // an exception skips just that file.
        soundDir.listFiles()?.forEach { file ->
            try {
                Log.d("DebugMenu", "Deleting ${file.absolutePath} Success ${file.delete()}")
            } catch (e: Exception) {
            }
        }
    }
}
