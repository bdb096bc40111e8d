/*
 * Sets up process-wide services when the app starts: the log context, build details, debug
 * privileges, server logging, the security provider and the Applanga localisation update. When
 * that update finishes, a background job reads Applanga's value for every string resource id and
 * stores them with AppLangaCache. getDefaultTracker creates a Google Analytics tracker on first
 * use unless the NO_GA flag in the NF_GATracker preferences is set. It also installs a crash
 * handler that logs the throwable, reports it and passes it on to an ExceptionReporter.
 */
package ae.mivovio.staysafe.stayathome

import ae.mivovio.staysafe.stayathome.model.debug.DebugPrivileges
import ae.mivovio.staysafe.stayathome.utils.applanga.AppLangaCache
import ae.mivovio.staysafe.stayathome.utils.build_properties.BuildDetails
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.logcat.ServerLog
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.util.SparseArray

import androidx.multidex.MultiDex

import com.applanga.android.Applanga
import com.applanga.android.ApplangaCallback
import com.google.android.gms.analytics.ExceptionReporter
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.StandardExceptionParser
import com.google.android.gms.analytics.Tracker
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller

import java.util.Locale

class SafeE6Application : Application(), ApplangaCallback {
    companion object {
        const val GA_PREFS = "NF_GATracker"
        const val NO_GA_PREF = "NO_GA"
        private const val LOG_TAG = "NFApp"
    }

    /**
     * Cached tracker, null until first requested or while analytics is switched off; only read and
     * written inside the synchronized getter.
     */
    private var tracker: Tracker? = null

    /**
     * Synchronized so two concurrent first calls cannot build two trackers and chain two crash
     * handlers.
     */
    @Synchronized
    fun getDefaultTracker(): Tracker? {
        val sp = getSharedPreferences(GA_PREFS, 0)
        return if (sp.getBoolean(NO_GA_PREF, false)) {
            // When opting out after a tracker existed, the analytics crash handler is replaced by
            // one that only logs; if no tracker was ever built, the current handler is left
            // untouched.
            if (tracker != null)
                Thread.setDefaultUncaughtExceptionHandler { _, ex -> Log.e("ExceptionHandler", "Throwable $ex") }
            tracker = null
            null
        } else {
            if (tracker == null) {
                tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics_tracker_config)
                tracker?.also {
                    it.enableExceptionReporting(true)
                    it.enableAdvertisingIdCollection(true)
                    it.enableAutoActivityTracking(true)

                    // The reporter captures the current default handler before the next statement
                    // replaces it, so these two steps must stay in this order or the reporter
                    // would wrap the new handler.
                    val handler = ExceptionReporter(it, Thread.getDefaultUncaughtExceptionHandler(), this)
                    Thread.setDefaultUncaughtExceptionHandler(object : Thread.UncaughtExceptionHandler {
                        override fun uncaughtException(t: Thread, e: Throwable) {
                            // The crash work runs on a new thread named CrashThread, so the
                            // crashing thread returns as soon as that thread is started.
                            Thread(java.lang.Runnable {
                                Log.brace()
                                Log.printStackTrace(e)
                                Log.finishAndMoveToNextFile()
                                // A non-fatal exception hit is sent first, and any failure is
                                // swallowed so the chained reporter below still runs.
                                try {
                                    it.send(HitBuilders.ExceptionBuilder()
                                        .setDescription(StandardExceptionParser(this@SafeE6Application, null).getDescription(t.name, e))
                                        .setFatal(false)
                                        .build())
                                } catch (ex: Throwable) {
                                    // Analytics failures are ignored
                                }
                                // Passes the crash to the ExceptionReporter, which wraps the
                                // handler that was the default before; its failures are only
                                // logged.
                                try {
                                    handler.uncaughtException(t, e)
                                } catch (ex: Throwable) {
                                    Log.e(LOG_TAG, "Analytics fails on $e... Sparing you")
                                }
                            }, "CrashThread").start()
                        }
                    })
                }
            }
            tracker
        }
    }


    override fun onCreate() {
        super.onCreate()

        // Log gets its context first, and BuildDetails is initialised before the start banner
        // below reads allAboutTheBuild.
        val appContext = this
        Log.setContext(appContext)

        BuildDetails.initWith(appContext)
        DebugPrivileges.getInstance().init(appContext)

        ServerLog.instance.activate()

        Log.d(
            LOG_TAG, """
                
                -----------------APP IS STARTING----------------
                Locale: ${Locale.getDefault().toString()}
                BuildReport: ${BuildDetails.allAboutTheBuild()}
                SystemReport: ${BuildDetails.allAboutThePlatform()}
            """.trimIndent()
        )

        // Updates the security provider before Applanga starts its update.
        installTls()

        Applanga.init(appContext)
        // Registers this application as the callback, so onLocalizeFinished runs when the update
        // ends.
        Applanga.update(this)
    }


    /**
     * Rebuilds the cache whether or not the update succeeded.
     */
    override fun onLocalizeFinished(success: Boolean) {
        Log.d(LOG_TAG, "Localisation Finished")
        JobManager.submit ({
            val outVector = SparseArray<String?>()
            // Each static int field of R.string holds a resource id; the id becomes the
            // SparseArray key and Applanga's string becomes the value, which may be null.
            R.string::class.java.fields.forEach { field ->
                try {
                    // For a static field, getInt ignores the object passed in.
                    val value = field.getInt(R.string::class.java)
                    outVector.put(value, Applanga.getStringNoDefaultValue(this@SafeE6Application, value))
                } catch (e: IllegalAccessException) {
                }
            }
            // The cache is written only after every field has been read.
            AppLangaCache.setCache(this@SafeE6Application, outVector)
        })
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Refreshes Applanga's locale after a configuration change such as a language switch.
        Applanga.updateLocaleSettings()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs before onCreate, so classes in secondary dex files can load before any startup code
        // uses them.
        MultiDex.install(base)
    }

    /**
     * Play Services updates the security provider; if it reports a repairable or unavailable
     * error, only the stack trace is printed and startup goes on with the existing provider.
     */
    private fun installTls() {
        try {
            ProviderInstaller.installIfNeeded(applicationContext)
        } catch (e: GooglePlayServicesRepairableException) {
            e.printStackTrace()
        } catch (e: GooglePlayServicesNotAvailableException) {
            e.printStackTrace()
        }
    }
}
