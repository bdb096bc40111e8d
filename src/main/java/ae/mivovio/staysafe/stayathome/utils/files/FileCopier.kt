/*
 * Checks URI schemes and copies whatever a URL connection returns into a local file. duplicate
 * reports success as a Boolean and logs any exception instead of throwing it.
 */
package ae.mivovio.staysafe.stayathome.utils.files

import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import android.net.Uri
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL

object FileCopier {
    fun isFile(uri: String) = uri.startsWith("file") or uri.startsWith("content")
    fun isFile(uri: Uri) = uri.scheme?.let { it.startsWith("file") or it.startsWith("content") } ?: false

    fun duplicate(sourceUri: String, targetUri: File): Boolean {
        return try {
            URL(sourceUri).openConnection()?.let { conn ->
                val input = BufferedInputStream(conn.inputStream)
                input.use {
                    val output = BufferedOutputStream(FileOutputStream(targetUri))
                    output.use {
                        val buffer = ByteArray(16 * 1024)
                        do {
                            val count = input.read(buffer)
                            if (count > 0) output.write(buffer, 0, count)
                        } while(count > 0)
                        output.flush()
                        // Returning here leaves duplicate directly, and both use blocks still
                        // close their streams first.
                        return true
                    }
                }
            }
            false
        } catch (e: Exception) {
            Log.w("FileCopier", "Failed to duplicate ${sourceUri} because ${e}")
            false
        }
    }
}
