/*
 * Collects the device's logcat output and recent log files into a timestamped zip in the cache
 * "logs" folder, then uploads the raw logcat bytes, offers the zip by email, or both. sendLog runs
 * on the UI side and holds the sending flag while getLog builds the zip on the single-thread Cor.
 * For both SendLogType values a separate launch uploads the bytes through LogUploader and reports
 * the result through onSentInBackground. WITH_EMAIL also opens an app chooser with the zip
 * attached through a content URI.
 */
package ae.mivovio.staysafe.stayathome.utils.logcat

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.utils.build_properties.BuildDetails
import ae.mivovio.staysafe.stayathome.utils.coroutines.Cor
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.files.AttachFileProvider
import android.content.Context
import android.content.Intent
import com.applanga.android.Applanga
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.readBytes

object LogCatCollector {

    private const val TAG = "LogcatCollector"

    // Prevents more than one log send from running at the same time
    private val sending = AtomicBoolean(false)

    /**
     * Created lazily, so its thread exists only after first use; getLog runs on it and LogUploader
     * receives it.
     */
    val cor: Cor by lazy { Cor(Cor.singleThreadContext("LogCollectorCor")) }

    /**
     * systemLog is null when running logcat threw IOException, and then no upload is attempted.
     */
    internal data class CollectedLog(
            val zipFile: File,
            val systemLog: ByteArray?
    )

    /**
     * Synchronized so two collections never write the zip at once. The name has one-second
     * resolution, so a second collection within the same second reuses the file name and
     * overwrites the earlier zip.
     */
    @Synchronized
    private fun getLog(contextI: Context): CollectedLog {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'_'HH-mm-ss", Locale.ENGLISH)
        val timestamp = dateFormat.format(Date())

        // The attachment provider shares logs from the cache's "logs" folder (AttachFileProvider.Share.LOGS).
        val dir = contextI.cacheDir
        val logsDir = File(dir, "logs")
        logsDir.mkdirs()
        val name = "logcat_$timestamp"


        val zipFile = File(logsDir, "$name.zip")

        /**
         * Opened outside the try, so a failure to create the file reaches sendLog as an
         * IOException.
         */
        val zipOutputStream = ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile)))
        var systemLog: ByteArray? = null
        try {

        // This entry is opened before logcat runs, so it stays empty if logcat fails.
        zipOutputStream.putNextEntry(ZipEntry("$name.system.log"))

        systemLog = try {
            // -d dumps the current buffer and exits, threadtime adds thread and time columns, and
            // *:V includes every tag at verbose level.
            val process = Runtime.getRuntime().exec("logcat -d -v threadtime *:V")
            try {
                val inputStream = process.inputStream
                // The whole output is held in memory, and the same bytes go into the zip and back
                // to the caller for upload.
                inputStream.use { it.readBytes() }.also {
                    zipOutputStream.write(it)
                }
            } finally {
                // Done in finally so the process is released even when reading or zipping fails.
                process.destroy()
            }
        } catch (e: IOException) {
            Log.e(TAG, "getLog failed $e")
            null
        }

        zipOutputStream.flush()
        zipOutputStream.closeEntry()

        // Each file gets its own entry, and a null list adds nothing.
        Log.getLastFiles().get()?.forEach {
            addFileToZip(zipOutputStream, it)
        }

        zipOutputStream.flush()
        } finally {
            // Closing writes the zip's central directory; before this the file is not a readable
            // archive.
            zipOutputStream.close()
        }

        return CollectedLog(zipFile, systemLog)
    }

    /**
     * Any failure, including a duplicate entry name, is logged and that file is skipped, so the
     * other entries are still written.
     */
    private fun addFileToZip(zipOutputStream: ZipOutputStream, file: File) {
        try {
            zipOutputStream.putNextEntry(ZipEntry(file.name))
            val inputStream = BufferedInputStream(FileInputStream(file))
            try {

            // Copies in chunks of 131072 bytes. The loop ends when read returns -1 at end of file.
            val buffer = ByteArray(0x20000)
            var bytesRead = inputStream.read(buffer)
            while (bytesRead > 0) {
                zipOutputStream.write(buffer, 0, bytesRead)
                bytesRead = inputStream.read(buffer)
            }
            } finally {
                inputStream.close()
            }
            zipOutputStream.flush()
            zipOutputStream.closeEntry()
        } catch (e: Exception) {
            android.util.Log.v(TAG, "Skipping ${file.name} because $e")
        }
    }

    enum class SendLogType {
        SILENT,
        WITH_EMAIL;

        /**
         * True for both values, so every send uploads; only WITH_EMAIL also emails.
         */
        internal val allowBackground get() = this == SILENT || this == WITH_EMAIL
        internal val allowEMail get() = this == WITH_EMAIL
    }


    fun sendLog(context: Context, sendLogType: SendLogType = SendLogType.WITH_EMAIL,
                onDone: (() -> Unit)? = null,
                onSentInBackground: (Boolean) -> Unit = {}
    ) {
        launchUI {
            val contextI = context.applicationContext
            // If a send is already running, this call does nothing and no callback fires.
            if (sending.compareAndSet(false, true)) {
                try {
                    val logToSend = cor.withContext { getLog(contextI) }

                    if (sendLogType.allowBackground) {
                        // Launched separately, so the email does not wait for the upload. The
                        // finally below can clear the flag before the upload ends.
                        launchUI {
                            logToSend.systemLog?.let {

                                val logUploader = ae.mivovio.staysafe.stayathome.utils.logcat.LogUploader(cor)

                                val uploadItemResult = logUploader.sendAsZip(it)
                                // True only when a result came back, its url is non-empty, and
                                // reportAsItem returned true.
                                val uploadedLog = uploadItemResult?.run {
                                    val itemResult = this
                                    if (!url.isNullOrEmpty()) {
                                        logUploader.reportAsItem(context, itemResult, "--LOG--", ae.mivovio.staysafe.stayathome.utils.logcat.LogUploader.ReportLevel.WARNING)
                                    } else false
                                } ?: false
                                onSentInBackground(uploadedLog)

                                android.util.Log.v(TAG, "Uploading log: $uploadedLog to ${uploadItemResult?.url}")
                            }
                        }
                    }
                    if (sendLogType.allowEMail) {
                        sendEmail(contextI, logToSend.zipFile)
                        onDone?.invoke()
                    }
                } catch (e: IOException) {
                    // Only IOException is caught here, but the finally still clears the flag for
                    // any exception.
                    Log.printStackTrace(e)
                } finally {
                    sending.set(false)
                }
            }
        }
    }

    private fun sendEmail(volatileContext: Context, file: File) {
        val userDetails = ConfigurationStore.instance.userDetails
        val context = volatileContext.applicationContext

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/octet-stream"
            putExtra(Intent.EXTRA_EMAIL, arrayOf(Applanga.getStringNoDefaultValue(context, R.string.support_email)))
            putExtra(Intent.EXTRA_SUBJECT, "Log from ${Applanga.getStringNoDefaultValue(context, R.string.app_name)}: ${userDetails.userName}, ${BuildDetails.name()} (Android), ${userDetails.organizationName})}")
            putExtra(Intent.EXTRA_TEXT, "A user would like you to look at some log.")
        }

        // A missing or unreadable file starts nothing, yet sendLog still calls onDone.
        if (file.exists() && file.canRead()) {

            // The content URI lets the receiving app read the cached file. FLAG_ACTIVITY_NEW_TASK
            // is needed because the activity is started from the application context.
            val fileUri = AttachFileProvider.getContentUriForFile(volatileContext, file)
            intent
                    .putExtra(Intent.EXTRA_STREAM, fileUri)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            context.startActivity(
                    Intent.createChooser(intent, Applanga.getStringNoDefaultValue(context, R.string.pickAnAppForEmail)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
