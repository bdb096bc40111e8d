/*
 * Detects a login left behind by an older generation of the app and signs that user in again. On
 * construction, it first tries the legacy SQLite database through openDatabase and read. If that
 * yields nothing, it builds the data from the cached region preference, fixed server string
 * resources and ConfigurationStore user details instead. The result is kept in compatData.
 * canMigrate reports whether a generation was found, and migrateUser then picks a token and
 * authenticates through AuthenticationTransport, completing the login on success. Companion
 * functions copy or clear the legacy shared preferences and delete the legacy database without
 * needing an instance.
 */
package ae.mivovio.staysafe.stayathome.model.authentication.legacy

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.authentication.transport.AuthenticationTransport
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PushNotificationsHelper
import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.strings.StrUtils
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import com.applanga.android.Applanga
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.regex.Pattern

/**
 * All discovery happens in the constructor, so an instance reflects the storage state at the
 * moment it was created. The context is used for database paths, preferences, string resources and
 * the login calls.
 */
class LegacyImport(private val context: Context) {
    /**
     * Records which source supplied the data. read sets PRE_2016_LEGACY and
     * restoreSecondGeneration sets PRE_AUG_2016.
     */
    enum class Generation {
        /** com.snap.android */
        PRE_2016_LEGACY,
        PRE_AUG_2016,
        UP_TO_DATE
    }

    /**
     * Mutable holder filled field by field. Zero ids and null strings mean the value was not
     * found, and a null generation means there is nothing to migrate.
     */
    class CompatData {
        internal var generation: Generation? = null
        internal var orgId: Int = 0
        internal var orgName: String? = null
        internal var userId: Int = 0
        internal var userName: String? = null
        internal var fullName: String? = null
        internal var serverName: String? = null
        internal var serverUri: String? = null
        internal var securityToken: String? = null
    }

    /**
     * Never null once init finishes, because restoreSecondGeneration always returns an object.
     * Only its generation tells whether migration is possible.
     */
    private var compatData: CompatData? = null

    /**
     * Any exception from opening or querying the database, such as a missing table or column, is
     * only logged. The database is still closed in finally, and the fallback below then runs.
     */
    init {
        var database: SQLiteDatabase? = null

        try {
            database = openDatabase(DATABASE_NAME)

            if (database != null) {
                compatData = read(database)
            }
        } catch (e: Exception) {
            Log.silent(LOG_TAG, "Migration fails on $e")
        } finally {
            database?.close()
        }

        // Reached when the database file is absent, GeneralTable has no rows, or read threw.
        if (compatData == null) {
            compatData = restoreSecondGeneration(context)
        }
    }

    /**
     * Never throws: any failure is swallowed and the partly filled object is returned. Server
     * fields can be set even when the user details are invalid and generation stays null.
     */
    private fun restoreSecondGeneration(context: Context): CompatData {
        val data = CompatData()

        try {
            val JPrefs = JsonParser(Prefs.read(context, SELECTED_REGION_KEY, ""))
            val fixedUrl = Applanga.getStringNoDefaultValue(context, R.string.fixed_server_url)
            val fixedName = Applanga.getStringNoDefaultValue(context, R.string.fixed_region_name)

            // A non-empty fixed server URL resource overrides the cached region. Otherwise the
            // name and URL come from the JSON stored under region_key, defaulting to empty
            // strings.
            if (fixedUrl.isEmpty()) {
                data.serverName = JPrefs.str(NAME_KEY, "")
                data.serverUri = JPrefs.str(URL_KEY, "")
            } else {
                data.serverName = fixedName
                data.serverUri = fixedUrl
            }

            /* Assure that the server URI has a protocol scheme */
            n@do {
                var url = data.serverUri
                if (url == null || url.startsWith("https://")) {
                    break@n
                }

                url = Uri.Builder().scheme("https").authority(url).build().toString()
                data.serverUri = url
            } while (false)

            val mConfiguration = ConfigurationStore.getInstance()
            val details = mConfiguration.userDetails

            // Only valid details mark the data as migratable. The full name is first and last name
            // joined by one space, and both ids are narrowed to Int.
            if (details.isValid) {
                data.generation = Generation.PRE_AUG_2016
                data.fullName = details.firstName + " " + details.lastName
                data.orgId = details.orgId.toInt()
                data.orgName = details.organizationName
                data.userId = details.userId.toInt()
                data.userName = details.userName
                data.securityToken = details.token
            }
        } catch (e: Exception) {
            /* We regret nothing */
        }

        return data
    }

    /**
     * Is there something to migrate?
     * @return true if migration data is available.
     */
    fun canMigrate(): Boolean {
        // True only when read found a database row or the stored user details were valid.
        return (compatData?.generation != null)
    }

    /**
     * Migrate the previous user login. The platform is contacted to confirm the user login identity using the legacy
     * user and security token informations. If no errors occurs, the previous user is logged in again.
     * @return Client server response code, or an error code if nothing could be migrated.
     */
    fun migrateUser(): HttpRetcode {
        // Stays null when no usable token is found, which leads to the "Cannot Migrate" result
        // below.
        var retcode: HttpRetcode? = null

        compatData?.let {
            /* Migrate legacy */
            val token = when {
                // The oldest generation has no stored token, so it is searched for in log files on
                // external storage. The second generation reuses the stored token, and any other
                // generation yields an empty string.
                it.generation == Generation.PRE_2016_LEGACY -> {
                    val internalToken = obtainSecurityTokenFromLogs()
                    Log.d(LOG_TAG, "Migrating generation1 app - Any chance? ${(internalToken?.isNotEmpty()) ?: false}")
                    internalToken
                }
                it.generation == Generation.PRE_AUG_2016 -> {
                    Log.d(LOG_TAG, "Migrating generation2 app")
                    it.securityToken
                }
                else -> ""
            }
            // Replaces the stored token with the one actually used, which may be null or empty
            // after the log scan.
            it.securityToken = token

            // A null token (the log scan failed) or an empty one skips contacting the server
            // entirely.
            if (token != null && token.isNotEmpty()) {
                // A missing server URI is sent as an empty string, and the organisation id is
                // widened to Long.
                val cloudLogin = AuthenticationTransport.authenticateWithSecurityToken(
                    context, it.serverUri ?: "", token, it.orgId.toLong())
                retcode = cloudLogin.httpRetcode

                // Two steps: the token authentication result is checked first, then doLogin's
                // response code replaces it. If authentication fails, its own code is returned.
                if (cloudLogin.isSuccess()) {
                    /* Move data away */
                    retcode = AuthenticationTransport.doLogin(context, cloudLogin).httpRetcode
                }
            }

            // This return leaves migrateUser from inside let, so the line after the block runs
            // only when compatData is null.
            return retcode ?: HttpRetcode(RuntimeException("Cannot Migrate"))
        }

        return HttpRetcode(RuntimeException("Cannot migrate"))
    }

    /**
     * Scans every matching file in the legacy trace directory and keeps the token from the line
     * with the newest timestamp. Returns an empty string if no line matches, or null if anything
     * outside the per-line parsing throws.
     */
    private fun obtainSecurityTokenFromLogs(): String? {
        var tStamp: Long = 0
        var retcode: String? = ""

        try {
            // Group 1 is the leading run of digits, colons, slashes and whitespace, read as the
            // date. Group 2 is the quoted SecurityToken value. For a line starting "12/03/15
            // 10:20:30 " that contains "SecurityToken":"abc", the date parses and "abc" is a
            // candidate.
            val tsPattern = Pattern.compile("^([0-9:\\s/]+).*\"SecurityToken\":\"([^\"]+)\".*")
            val dateAndTime = SimpleDateFormat("dd/MM/yy hh:mm:ss", Locale.getDefault())
            val traceDir = File(Environment.getExternalStorageDirectory(), "com.snap.android")

            if (traceDir.exists() && traceDir.isDirectory) {
                val logs = traceDir.listFiles()
                if (logs != null) {
                    for (file in logs) {
                        // Regex.matches requires the whole file name to fit the pattern, so only
                        // names ending in log are read.
                        if (file.name.matches(Regex(".*.log"))) {
                            android.util.Log.d(LOG_TAG, "Parsing " + file.name)

                            val fi = FileInputStream(file)
                            val inr = BufferedReader(InputStreamReader(fi))
                            try {

                            var line: String? = inr.readLine()
                            while (line != null) {
                                val matcher = tsPattern.matcher(line)

                                if (matcher.find()) {
                                    val date = matcher.group(1) ?: ""

                                    try {
                                        // A date that fails to parse throws, and that line is
                                        // skipped by the empty catch. A null parse result or a
                                        // null token group leaves the loop and stops reading this
                                        // file.
                                        val timestamp = dateAndTime.parse(date) ?: break
                                        // Strictly greater, so with equal timestamps the token
                                        // found first, in listFiles order, is kept.
                                        if (timestamp.time > tStamp) {
                                            tStamp = timestamp.time
                                            retcode = matcher.group(2) ?: break
                                        }
                                    } catch (e: Exception) {
                                    }
                                }
                                line = inr.readLine()
                            }
                            } finally {
                                inr.close()
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception here, such as missing storage permission, discards tokens already
            // found in earlier files.
            android.util.Log.d(LOG_TAG, "Migration from generation 1 fails")
            retcode = null
        }

        return retcode
    }

    /**
     * Reads from the provided sqlite database the previous user login and server informations.
     * Whether successful or not, the cursor is closed.
     * @param database the Sqlite connection (may be null)
     * @return the legacy application data, or null if none was found.
     */
    fun read(database: SQLiteDatabase?): CompatData? {
        var data: CompatData? = null

        if (database != null) {
            val fields = arrayOf("userid", "username", "server", "organizationid", "organizationname", "lastloginname")
            val cursor = database.query("GeneralTable", fields, null, null, null, null, null)
            // An empty table returns null, which makes init fall back to restoreSecondGeneration.
            if (!cursor.moveToFirst()) {
                try {
                    cursor.close()
                } catch (ignored: Exception) {
                }
                return null
            }

            data = CompatData()
            try {
                data!!.generation = Generation.PRE_2016_LEGACY
                data!!.userId = cursor.getInt(0)
                data!!.userName = cursor.getString(1)

                val url = cursor.getString(2)
                // The server name is the first dot-separated label, so a server value of
                // "eu.host.tld" gives "eu". An empty value splits to a single empty string that
                // dropLastWhile removes, and indexing the empty array then throws. That exception
                // is caught in init.
                val serverName = url.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                data!!.serverName = serverName[0]
                data!!.serverUri = Uri.Builder().scheme("https").authority(url).build().toString()
                data!!.orgId = cursor.getInt(3)
                data!!.orgName = cursor.getString(4)
                data!!.fullName = cursor.getString(5)
            } finally {
                try {
                    cursor.close()
                } catch (ignored: Exception) {
                }
            }
        }

        return data
    }

    /**
     * Returns null when the file is absent or cannot be opened. An opened database is read-write
     * and must be closed by the caller.
     */
    private fun openDatabase(databaseName: String): SQLiteDatabase? {
        var database: SQLiteDatabase? = null

        try {
            val databaseFile = context.getDatabasePath(databaseName)

            if (databaseFile.exists()) {
                database = SQLiteDatabase.openDatabase(databaseFile!!.absolutePath, null, SQLiteDatabase.OPEN_READWRITE)
            } else {
                Log.silent(LOG_TAG, "No traces of legacy app database were found.")
            }
        } catch (e: Exception) {
            Log.silent(LOG_TAG, "The legacy app database is corrupt: $e")
        }

        return database
    }

    companion object {
        const val LOG_TAG = "LoginImport"

        /**
         * Legacy preferences
         */
        private val SAFEAPP_PREFS_NAME = StrUtils.wm + "Prefs"

        /**
         * Migrate preferences from the main preferences file to the new one
         * @param context the application context
         */
        fun migratePrefs(context: Context) {
            // Nothing is copied when the legacy file is empty or missing. Otherwise exactly three
            // values are copied, with absent values becoming false or an empty string.
            val prefs = context.getSharedPreferences(SAFEAPP_PREFS_NAME, Context.MODE_PRIVATE)
            val entries = prefs.all

            if (entries.isNotEmpty()) {
                Prefs.write(context, "should_show_instructions_screen", prefs.getBoolean("showTutorialView", false))

                val device = prefs.getString("device_id", "")
                Prefs.write(context, "device_id", device ?: "")

                val token = prefs.getString("token", "")
                // The old token is kept under a separate key rather than overwriting the current
                // token.
                Prefs.write(context, "LegacyAppsToken", token ?: "")
            }
        }

        /**
         * Clears the legacy preferences, shuts down push notifications and deletes the legacy
         * database. The result is that of File.delete, which is false when the file does not
         * exist, and any exception also yields false.
         */
        fun cleanupOldVersionTraces(context: Context): Boolean {
            try {
                context.getSharedPreferences(SAFEAPP_PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().clear().apply()
                PushNotificationsHelper.shutdown()
                return context.getDatabasePath(DATABASE_NAME).delete()
            } catch (e: Exception) {
                return false
            }
        }

        /**
         * Resolved with getDatabasePath, so it lives in the app's own database directory.
         */
        private const val DATABASE_NAME = "SnapDatabase.db"

        /* Cached Region */
        private const val SELECTED_REGION_KEY = "region_key"
        private const val NAME_KEY = "NameKey"
        private const val URL_KEY = "UrlKey"
    }
}
