/*
 * Shows an about screen with the release name, a fixed build label, the server authority, the
 * user's name and the last successful location send time, all re-read in onResume from
 * ConfigurationStore and LocationFacade. formatField writes each value into its TextView and hides
 * the view when the value is blank. Two button handlers disable the pressed button and show the
 * busy spinner while a configuration refresh or a log report runs, then undo both in a completion
 * callback. A five-finger touch schedules a relaunch of this screen and kills the process.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.lifecycle.AppRefCounter
import ae.mivovio.staysafe.stayathome.lifecycle.LifeCycleShell
import ae.mivovio.staysafe.stayathome.lifecycle.ShellService
import ae.mivovio.staysafe.stayathome.lifecycle.sequences.SequenceType
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.location.LocationFacade
import ae.mivovio.staysafe.stayathome.utils.build_properties.BuildDetails
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import ae.mivovio.staysafe.stayathome.utils.locale.Localisation
import ae.mivovio.staysafe.stayathome.utils.logcat.LogCatCollector
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc
import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.app.AlarmManagerCompat
import com.applanga.android.Applanga
import java.text.DateFormat
import java.util.Locale
import kotlinx.coroutines.isActive

class AboutActivity : Activity() {
    companion object {
        fun launch(context: Context) =
            context.startActivity(Intent(context, AboutActivity::class.java))
    }

    /**
     * Handle from registering for the refresh-config completion; onPause and the completion
     * callback both pass it to unregister. It stays empty until onRefreshConfig runs.
     */
    var registrarHandle: String = ""

    /* %%%%%%%%%%%%
    %% Activity overrides
    %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%*/

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
    }

    override fun onStart() {
        super.onStart()
        // Paired with AppRefCounter.end() in onStop, so every start is matched by one end.
        AppRefCounter.start()
    }

    override fun onStop() {
        super.onStop()
        AppRefCounter.end()
    }

    override fun onResume() {
        super.onResume()

        formatField(R.id.aboutReleaseName, R.string.releaseName, BuildDetails.name())

        findViewById<TextView>(R.id.aboutBuildName).run {
            Applanga.setText(this, "(2020-04-06 11:46:02.746544)")
        }

        // Read on every resume, so values changed by a refresh show up when the screen comes back.
        val config = ConfigurationStore.instance
        val userDetails = config.userDetails

        val dtf = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM,
            DateFormat.MEDIUM,
            Locale.getDefault()
        )
        val lastSentTime =
            LocationFacade.get(this@AboutActivity).statistics.lastSuccessfulSendTime
        // The cutoff is 364 * 24 * 3600 * 1000 = 31,449,600,000 ms. A send time at least that old,
        // such as a time of 0, shows three dashes instead of a date.
        val lastSentTimeText =
            if (TimeCalc.msSince(lastSentTime) >= 364L * 24 * 3600 * 1000)
                getStr(R.string.threeDashes)
            else
                dtf.format(lastSentTime)

        // Falls back to "-N/A-" when either the URI or its authority is null.
        val srvTxt =
            config.serverDetails.uri?.authority?:"-N/A-"

        // Non-white-label builds pass the server text. Other builds pass null, which makes
        // formatField hide the field.
        formatField(R.id.aboutServerText, R.string.serverZone,
                if (BuildDetails.isNonWhiteLabel(this)) srvTxt else null)
        formatField(R.id.aboutUserName, R.string.userName,
            Localisation.userName(
                userDetails.firstName, userDetails.lastName) +
                " (${userDetails.userName})")
        // A label resource of 0 skips the "label: " prefix in formatField, so only the time text
        // is shown.
        formatField(R.id.aboutLastLocationSentTime, 0, lastSentTimeText)
    }

    override fun onPause() {
        super.onPause()

        findViewById<ProgressBar>(R.id.aboutBusy).visibility = View.GONE
        // Drops any pending refresh-config registration so its callback no longer fires for this
        // paused screen.
        LifeCycleShell.instance.getSequenceStateRegistrar()
            .unregister(registrarHandle)
    }

    /* %%%%%%%%%%%%
    %% Utility
    %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%*/

    private fun formatField(fieldTextView: Int, fieldLabelResource: Int, fieldValue: String?) {
        findViewById<TextView>(fieldTextView).run {
            // Null or blank values hide the view. The text is still set to three dashes below.
            visibility = if (fieldValue?.isNotBlank() == true) View.VISIBLE else View.GONE

            val value = when {
                fieldValue == null || fieldValue.isBlank() -> getStr(R.string.threeDashes)
                else -> fieldValue
            }

            when {
                // Only positive resource ids are treated as labels. For example, 0 gives the bare
                // value.
                fieldLabelResource > 0 ->
                Applanga.setText(this, "${getStr(fieldLabelResource)}: $value")
                else ->
                Applanga.setText(this, value)
            }
        }
    }

    /* %%%%%%%%%%%%
    %% Control
    %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%*/

    fun onRefreshConfig(view: View) {
        view.also { theButton ->
            theButton.isEnabled = false
            findViewById<ProgressBar>(R.id.aboutBusy).visibility = View.VISIBLE

            // Registering before the service is started means a refresh that finishes quickly
            // cannot complete unobserved.
            registrarHandle = LifeCycleShell.registerForCompleteSequence(
                SequenceType.REFRESH_CONFIG)
            {
                launchUI {
                    // Views are only touched while the launched coroutine is still active.
                    // Unregistration runs either way.
                    if (isActive) {
                        theButton.isEnabled = true
                        findViewById<ProgressBar>(R.id.aboutBusy).visibility = View.GONE
                    }

                    LifeCycleShell.instance.getSequenceStateRegistrar()
                        .unregister(registrarHandle)
                }
            }

            startService(Intent(this, ShellService::class.java)
                .setAction(ShellService.REFRESH_CONFIGURATIONS_ACTION))
        }
    }

    fun onSendLogReport(view: View) {
        view.also { theButton ->
            theButton.isEnabled = false
            findViewById<ProgressBar>(R.id.aboutBusy).visibility = View.VISIBLE

            // The completion lambda restores the button and hides the spinner once sending
            // finishes.
            LogCatCollector.sendLog(this, LogCatCollector.SendLogType.WITH_EMAIL, {
                theButton.isEnabled = true
                findViewById<ProgressBar>(R.id.aboutBusy).visibility = View.GONE
            })
        }
    }

    /* %%%%%%%%%%%%
    %% I18N
    %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%*/

    override fun getResources(): Resources =
        application?.resources ?: super.getResources()

    override fun attachBaseContext(base: Context) {
        // Wraps the base context with Applanga before attaching it, so lookups through this
        // context go through that wrapper.
        super.attachBaseContext(Applanga.wrap(base));
    }

    /* %%%%%%%%%%%%
    %% Five-finger touch restarts the app
    %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%*/

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // A null event counts as zero pointers, so only touches with five or more fingers trigger
        // a restart.
        if ((event?.pointerCount ?: 0) >= 5) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent. NEW_TASK
            // is set because the alarm starts the activity from outside any task.
            PendingIntent.getActivity(this, 0,
                Intent(this, AboutActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT
            ).also { restartIntent ->

                (getSystemService(Context.ALARM_SERVICE) as AlarmManager)
                    .also { manager ->

                        AlarmManagerCompat.setAndAllowWhileIdle(
                            manager,
                            AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + 1000L,
                            restartIntent)
                    }
                // The alarm fires about 1000 ms after the process is killed here, which relaunches
                // AboutActivity in a fresh process.
                launchUI {
                    android.os.Process.killProcess(android.os.Process.myPid())
                }
            }
        }
        // The touch is still passed to the default handling after a restart is scheduled.
        return super.onTouchEvent(event)
    }
}
