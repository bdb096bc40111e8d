/*
 * Fetches remote files in two ways: it hands a request to the system DownloadManager and returns
 * only its queue id, or it copies an HTTP response into a local file on the calling thread and
 * reports whether the whole copy finished. The blocking path owns its connection and both streams
 * and always releases them.
 */
package ae.mivovio.staysafe.stayathome.model.transport

import ae.mivovio.staysafe.stayathome.utils.logcat.Log

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Implements a downloader for files.
 */
class Downloader {

    companion object {

        fun downloadWithService(context: Context, fromUri: Uri, fileName: String?): Long {
            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val request = DownloadManager.Request(fromUri)
            // With a null or empty name no destination is set, so DownloadManager picks the
            // location itself.
            if (null != fileName && fileName.isNotEmpty()) {
                // Saved under getExternalFilesDir(DIRECTORY_DOWNLOADS)
                request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName)
            }
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // The returned id is the handle for later queries against the same DownloadManager.
            return manager.enqueue(request)
        }
    }

    fun download(sourceUrl: String, targetFile: File) : Boolean {
        var result = false
        var connection: HttpURLConnection? = null
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null
        try {

            // HttpURLConnection throws when asked for the body of an error status, so such
            // responses end in the catch and return false.
            connection = URL(sourceUrl).openConnection() as HttpURLConnection

            inputStream = BufferedInputStream(connection.inputStream)
            outputStream = targetFile.outputStream()

            val buffer = ByteArray(64 * 1024)
            var bytesRead = inputStream.read(buffer)
            // read returns -1 at end of stream, which ends the loop.
            while (bytesRead > 0) {
                outputStream.write(buffer, 0, bytesRead)
                bytesRead = inputStream.read(buffer)
            }

            outputStream.flush()

            result = true
        } catch (any : Exception) {
            Log.printStackTrace(any)
        }
        finally {
            // Clean up.
            if (null != connection) { connection.disconnect() }
            closeStream(outputStream)
            closeStream(inputStream)
        }
        return result
    }

    /**
     * Errors on close are swallowed so that cleanup of one resource cannot stop cleanup of the
     * next.
     */
    private fun closeStream(stream: Closeable?) {
        try {
            stream?.close()
        } catch (any: Exception) {
        }
    }

}
