/*
 * Displays the fixed-location state: the last resolved address and, while the return time is still
 * in the future, the time until which the fixed location stays valid. onCreateView gets the shared
 * model, removes any leftover child fragment, wires the cancel button and registers two listeners,
 * and onDestroyView unregisters the same two instances. Address updates from the model re-render
 * the address without asking for a fresh one, and schedule events re-render the validity label.
 * Each screen update is posted through JobManager.runMain.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.dashboard.statesettingfragments

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.mobile_user_state.MusScreensModel
import ae.mivovio.staysafe.stayathome.model.mobile_user_state.MusScreensModel.Event
import ae.mivovio.staysafe.stayathome.model.mobile_user_state.MusScreensModel.LocationReportType
import ae.mivovio.staysafe.stayathome.model.mobile_user_state.MusScreensModel.StateChangeListener
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.location.Address
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.applanga.android.Applanga

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FixedLocationFragment : MusSubFragment() {
    /**
     * Assigned in onCreateView; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var model: MusScreensModel
    private var onResolvedLocationListener = OnResolvedLocationListener()
    private val scheduleListener = ScheduleListener()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val activity = this.activity ?: return null
        model = MusScreensModel.getInstance(activity)
        // drop a leftover child fragment, if any
        removeChildFragment()
        val v: View = inflater.inflate(R.layout.mus_static_layout, container, false)
        v.findViewById<View>(R.id.musCancelStaticLocationButton).setOnClickListener {
            // Cancelling clears the fixed location and switches reporting back to ACTIVE.
            model.clearFixedLocation(true)
            model.locationReportType = LocationReportType.ACTIVE
        }
        setVoidTime(v)
        // These exact listener instances are unregistered in onDestroyView; keeping them in fields
        // is what lets unregister match them.
        model.registerForResolvedLocation(onResolvedLocationListener)
        model.register(Event.SCHEDULED_RETURN_FROM_SOMETHING,scheduleListener)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fragment's view is only set once onCreateView returns, so the first address load
        // happens here with requestNew = true; later loads from the listener pass false.
        setFixedLocationAndGetCurrent(true)
    }

    override fun onDestroyView() {
        removeChildFragment()
        model.unregister(Event.SCHEDULED_RETURN_FROM_SOMETHING,scheduleListener)
        model.unregisterForResolvedLocation(onResolvedLocationListener)
        super.onDestroyView()
    }

    private fun removeChildFragment() {
        // Any exception from the lookup or the commit is swallowed, so a failed removal leaves the
        // child in place without notice.
        try {
            val existing = childFragmentManager.findFragmentByTag("FixedLocationAndReturnFragmentAtFixed")
            if (existing != null) {
                childFragmentManager.beginTransaction().remove(existing).commit()
            }
        } catch (e: Exception) {
        }
    }

    private fun setVoidTime(v: View?) {
        JobManager.runMain {
            if (v == null) return@runMain
            val timer = v.findViewById<TextView>(R.id.musCurrentStaticLocationTimeLeft)
            val timeEpoch = model.returnFromFixedTime
            if (TimeCalc.isFuture(timeEpoch)) {
                timer.visibility = View.VISIBLE
                // Day and month have no leading zeros and the time is 24-hour, e.g. 5 March at
                // 14:07 shows as "5.3 14:07".
                val format = SimpleDateFormat("d.M HH:mm", Locale.getDefault())

                val dateOut = format.format(Date(timeEpoch))
                Applanga.setText(timer, getStr(R.string.fixedLocationValidUntil, dateOut))
            } else {
                // A return time that is not in the future hides the label with GONE, so it takes
                // no layout space.
                timer.visibility = View.GONE
            }
        }
    }

    private fun setFixedLocationAndGetCurrent(requestNew: Boolean) {
        // The view is read before posting; if it is missing (not yet created or already destroyed)
        // nothing is scheduled.
        val v = view ?: return
        JobManager.runMain {
            // Any exception while resolving or setting the text is swallowed, leaving the previous
            // address on screen.
            try {
                val load = v.findViewById<TextView>(R.id.musCurrentStaticLocationBlock)
                Applanga.setText(load, MusScreensModel.addressToString(model.resolveLastLocation(requestNew)))
            } catch (e: Exception) {
            }
        }
    }

    private inner class ScheduleListener : StateChangeListener {
        override fun onStateChange(event: Event, resultSuccessful: Boolean) {
            when (event) {
                // Only this event is handled; view may be null here, which setVoidTime ignores.
                Event.SCHEDULED_RETURN_FROM_SOMETHING -> setVoidTime(view)
                else -> {}
            }
        }
    }

    private inner class OnResolvedLocationListener : MusScreensModel.OnResolvedLocationAvailable {
        override fun onResolvedPosition(address: Address) {
            // The delivered address is ignored; the text is rebuilt from
            // resolveLastLocation(false), so no new resolution is requested from inside the
            // callback.
            setFixedLocationAndGetCurrent(false)
        }

    }
}
