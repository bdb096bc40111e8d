/*
 * Logs a file's absolute path under the DebugMenu tag; a null file logs "null".
 */
package ae.mivovio.staysafe.stayathome.debugstuff

import ae.mivovio.staysafe.stayathome.utils.logcat.Log

import java.io.File

internal object FileUrlLogger : (File?) -> Unit {
    override fun invoke(file: File?) {
        Log.d("DebugMenu", "URL is ${file?.absolutePath}")
    }
}
