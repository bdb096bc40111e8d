/*
 * Builds a multipart/form-data request by hand on an HttpURLConnection and streams a local file
 * into it, returning success, status and response body as a Result. uploadFile resolves the local
 * path, opens the connection, and sets the method and headers. It then writes one part per param,
 * the file part and the closing boundary, and reads the body from the input or error stream. An
 * exception thrown inside the try becomes a failed Result with status -1, and the connection is
 * disconnected in finally.
 */
package ae.mivovio.staysafe.stayathome.jsbridge.plugins.cordova_ish

import ae.mivovio.staysafe.stayathome.utils.logcat.Log

import android.net.Uri

import java.io.DataOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

import org.json.JSONObject

/**
 * Uploads a local file as multipart/form-data, the way the web pages' FileTransfer "upload" asks:
 * the extra params go first as form fields, then the file under fileKey (default "file").
 */
class CordovaishFileTransfer {

    /**
     * The upload options in the order the JS API gives them. Certificates are always checked;
     * trustEveryone is carried for the API's sake only.
     */
    class RequestParams(
        val fileKey: String?,
        val fileName: String?,
        val mimeType: String?,
        val params: JSONObject?,
        val trustEveryone: Boolean,
        val chunkedMode: Boolean,
        val headers: JSONObject?,
        val httpMethod: String?
    )

    /** [data] is the server's response body; [httpStatus] is -1 when no answer came. */
    class Result(val isSuccess: Boolean, val data: String?, val httpStatus: Int)

    /**
     * Does blocking network I/O. URL parsing and openConnection happen before the try, so a
     * malformed uploadUrl throws to the caller instead of returning a Result.
     */
    fun uploadFile(fileUrl: String, uploadUrl: String, requestParams: RequestParams): Result {
        val file = localFile(fileUrl)
        /**
         * A missing path or a directory fails at once, before any connection is opened.
         */
        if (!file.isFile) {
            Log.w(LOG_TAG, "No file to upload at $fileUrl")
            return Result(false, null, -1)
        }
        /**
         * The random UUID makes the boundary unlikely to occur inside the field or file bytes. The
         * same string goes into the Content-Type header and between the parts.
         */
        val boundary = "+++++" + UUID.randomUUID().toString()
        val connection = URL(uploadUrl).openConnection() as HttpURLConnection
        return try {
            connection.doOutput = true
            connection.useCaches = false
            // A null or empty method falls back to POST; otherwise it is uppercased, so "put"
            // becomes "PUT".
            connection.requestMethod = requestParams.httpMethod?.takeIf { it.isNotEmpty() }?.uppercase() ?: "POST"
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // Caller headers are set after Content-Type, so a Content-Type among them replaces the
            // multipart one.
            requestParams.headers?.let { headers ->
                headers.keys().forEach { connection.setRequestProperty(it, headers.optString(it)) }
            }
            // A chunk length of 0 picks the default chunk size. Without chunked mode,
            // HttpURLConnection holds the whole body in memory before sending.
            if (requestParams.chunkedMode) connection.setChunkedStreamingMode(0)

            // use closes the stream after the closing boundary is written, and the response is
            // read only after that.
            DataOutputStream(connection.outputStream).use { out ->
                requestParams.params?.let { params ->
                    params.keys().forEach { key ->
                        out.writeBytes("--$boundary\r\n")
                        out.writeBytes("Content-Disposition: form-data; name=\"$key\"\r\n\r\n")
                        // writeBytes keeps only the low byte of each char, so field values are
                        // encoded as UTF-8 bytes instead.
                        out.write(params.optString(key).toByteArray(Charsets.UTF_8))
                        out.writeBytes("\r\n")
                    }
                }
                // Empty or null options fall back to the field name "file", the file's own name
                // and "image/jpeg".
                val fileKey = requestParams.fileKey?.takeIf { it.isNotEmpty() } ?: "file"
                val fileName = requestParams.fileName?.takeIf { it.isNotEmpty() } ?: file.name
                val mimeType = requestParams.mimeType?.takeIf { it.isNotEmpty() } ?: "image/jpeg"
                out.writeBytes("--$boundary\r\n")
                // The file name may hold non-ASCII characters, so this header line is written as
                // UTF-8.
                out.write("Content-Disposition: form-data; name=\"$fileKey\"; filename=\"$fileName\"\r\n"
                    .toByteArray(Charsets.UTF_8))
                out.writeBytes("Content-Type: $mimeType\r\n\r\n")
                file.inputStream().use { it.copyTo(out) }
                // The trailing "--" after the boundary marks the end of the multipart body.
                out.writeBytes("\r\n--$boundary--\r\n")
            }

            // Reading responseCode waits for the server's answer.
            val status = connection.responseCode
            val success = status in 200..299
            // Any 2xx status counts as success. Otherwise the body comes from the error stream,
            // which may be null; a 500 reply gives isSuccess false with the error text, or null
            // data.
            val body = (if (success) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }
            Result(success, body, status)
        } catch (e: Exception) {
            Log.w(LOG_TAG, "Upload to $uploadUrl failed: $e")
            // -1 marks that no status was received.
            Result(false, null, -1)
        } finally {
            connection.disconnect()
        }
    }

    /** "file://" URIs and plain paths name a local file. */
    private fun localFile(fileUrl: String): File =
        if (fileUrl.startsWith("file:")) File(Uri.parse(fileUrl).path ?: "") else File(fileUrl)

    companion object {
        private const val LOG_TAG = "FileTransfer"
    }
}
