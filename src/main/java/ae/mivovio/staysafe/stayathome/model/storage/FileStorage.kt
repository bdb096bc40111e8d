/*
 * Reads and writes whole text files in the app's private files directory, with JSON helpers
 * layered on top. readJson and writeJson turn a filename into a File under filesDir and then go
 * through readString and writeString. After writing, writeString can read the file back and report
 * any difference through an optional callback. I/O and JSON parse failures come back as null or
 * false instead of being thrown.
 */
package ae.mivovio.staysafe.stayathome.model.storage

import ae.mivovio.staysafe.stayathome.utils.exceptions.CaughtException
import ae.mivovio.staysafe.stayathome.utils.logcat.Log

import android.content.Context

import java.io.BufferedInputStream
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter

import org.json.JSONObject

class FileStorage(context: Context) {

    companion object {
        private const val LOG_TAG = "storageFile"
    }

    private val filesDir: File = context.filesDir

    private fun storageFile(filename: String) = File(filesDir, filename)

    /**
     * Returns null when the path is missing, is a directory, or reading throws an IOException.
     * Otherwise it returns the whole content, decoded with the platform default charset; use
     * closes the reader and the streams under it.
     */
    private fun readString(file: File): String? {
        try {
            if (file.exists() && file.isFile) {
                val inputString: BufferedInputStream = BufferedInputStream(FileInputStream(file))
                return InputStreamReader(inputString).use { it.readText() }
            }
        } catch (e: java.io.IOException) {
        }
        return null
    }

    /**
     * FileOutputStream without append truncates any existing file. The Boolean only reports
     * whether the write itself succeeded, so true is still returned when verification calls
     * onVerifyError.
     */
    private fun writeString(file: File, string: String, onVerifyError: ((Exception) -> Unit)? = null): Boolean {
        try {
            val writer: BufferedWriter = BufferedWriter(OutputStreamWriter(FileOutputStream(file)))
            writer.use { it.write(string) }
            // Checks run in order: unreadable file, then length, then content. For example,
            // writing "abc" and reading back "ab" reports "Size:2/3".
            if (onVerifyError != null) {
                try {
                    val readString = readString(file)
                    if (readString == null) {
                        onVerifyError(CaughtException("File ${file.name} could not be retrieved!"))
                    } else if (readString.length != string.length) {
                        onVerifyError(CaughtException("Verify error Size:${readString.length}/${string.length}"))
                    } else if (readString != string) {
                        onVerifyError(CaughtException("Verify error: Value Mismatch"))
                    }
                } catch (e: Exception) {
                    onVerifyError(e)
                }
            }
            return true
        } catch (e: java.io.IOException) {
        }
        return false
    }

    private fun writeString(filename: String, string: String, onVerifyError: ((Exception) -> Unit)? = null) = writeString(storageFile(filename), string, onVerifyError)

    /**
     * Returns null when the file is absent or unreadable, or when its text is not a valid JSON
     * object.
     */
    fun readJson(filename: String): JSONObject? {
        try {
            val json = readString(storageFile(filename))
            if (json != null) {
                return JSONObject(json)
            }
        } catch (e: org.json.JSONException) {
        }
        return null
    }

    fun writeJson(filename: String, jsonObject: JSONObject, onVerifyError: ((Exception) -> Unit)? = null) = writeString(filename, jsonObject.toString(), onVerifyError)

    /**
     * File.delete returns false when the file does not exist; any thrown exception is logged and
     * also gives false.
     */
    fun delete(filename: String): Boolean {
        try {
            return storageFile(filename).delete()
        } catch (e: Exception) {
            Log.w(LOG_TAG, "Failed to delete $filename because $e")
        }
        return false
    }

}
