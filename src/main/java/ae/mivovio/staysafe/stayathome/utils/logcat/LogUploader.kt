/*
 * Packs raw log bytes into an in-memory zip, posts it base64-encoded as JSON to a file-upload
 * endpoint, and wraps the reply in an UploadResult. The URL from that result can then be passed to
 * reportAsItem, which posts a log message pointing at it. Both network calls run through Retry and
 * the injected Cor.
 */
package ae.mivovio.staysafe.stayathome.utils.logcat

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.utils.build_properties.BuildDetails
import ae.mivovio.staysafe.stayathome.utils.controlflow.Retry
import ae.mivovio.staysafe.stayathome.utils.controlflow.toTrialResult
import ae.mivovio.staysafe.stayathome.utils.coroutines.Cor
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.strings.StrUtils

import android.content.Context

import com.applanga.android.Applanga

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import org.json.JSONObject

class LogUploader(val cor: Cor) {

    /**
     * Shared per instance and gives second precision for upload file names, e.g. "Log_" followed
     * by a yyyyMMdd_HHmmss stamp.
     */
    val formatter = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())

    /**
     * Server-side numbers run opposite to severity: ERROR sends 1, WARNING 2 and INFO 3.
     */
    enum class ReportLevel(val serverSideLevel: Int) {
        INFO(3),
        WARNING(2),
        ERROR(1)
    }

    // Zips the given log data into a single entry and uploads it, retrying with back-off
    suspend fun sendAsZip(data: ByteArray): UploadResult {
        val byteOut = ByteArrayOutputStream()
        val zipOut = ZipOutputStream(byteOut)
        zipOut.putNextEntry(
            ZipEntry(
                SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault()).format(Date()) + "_System.log"
            )
        )
        zipOut.write(data)
        zipOut.closeEntry()
        // The zip must be closed before toByteArray, or the archive's trailing directory is
        // missing and the bytes are not a valid zip.
        zipOut.close()
        val outputData = byteOut.toByteArray()

        // The file name has second precision, while the zip entry inside uses only minutes.
        val filename = "Log_" + formatter.format(Date())

        val result = Retry(cor).exponentialBackOffAsync {
            cor.withContext {
                HttpTransceiver().post(
                    UriComposer().appendPath("Files/UploadFile/json/#org/#org").toString(),
                    JsonBuilder(
                        "StorageSettingsType" to 8,
                        "FileName" to filename,
                        "FileExtension" to "zip",
                        "ByteArray" to StrUtils.base64(outputData)
                    ).toString()
                )
            }.toTrialResult()
        }.await().result
        // result is given to the JSONObject-taking constructor, so a null reply yields empty url
        // and contentType.
        return UploadResult(result)
    }

    suspend fun reportAsItem(
        context: Context,
        uploadResult: UploadResult,
        description: String = "",
        messageLevel: ReportLevel = ReportLevel.WARNING
    ): Boolean {
        // Returns only whether the retry sequence finally succeeded; the response body is
        // discarded.
        return Retry(cor).exponentialBackOffAsync {
            cor.withContext {
                val userDetails = ConfigurationStore.getInstance().userDetails
                // The message embeds uploadResult.url, which is empty when the upload reply had no
                // URL.
                HttpTransceiver().post(
                    UriComposer().appendPath("Logs/InsertInternalLog/json/#org/#org").toString(),
                    JsonBuilder(
                        "Message" to "Log from ${Applanga.getStringNoDefaultValue(context, R.string.app_name)}: ${userDetails.userName}, ${BuildDetails.name()} (Android) " +
                                "${userDetails.organizationName}. Description: $description on url: ${uploadResult.url}",
                        "ErrorLevel" to messageLevel.serverSideLevel
                    ).toString()
                ).toTrialResult()
            }
        }.await().isFinalSuccess()
    }

    data class UploadResult(val url: String, val contentType: String) {
        /**
         * A missing key or a null object both give empty strings, because optString returns "" for
         * absent keys.
         */
        constructor(jsonObject: JSONObject?) : this(
            jsonObject?.optString("URL") ?: "",
            jsonObject?.optString("ContentType") ?: ""
        )
    }

}
