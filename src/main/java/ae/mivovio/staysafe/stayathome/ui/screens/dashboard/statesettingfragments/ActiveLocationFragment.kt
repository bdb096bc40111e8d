/*
 * Shows a dashboard sub-screen about location reporting: work status, GPS accuracy, update
 * frequency, a health light with the last report time, and the last resolved address. onCreateView
 * takes the shared MusScreensModel from the activity, registers for resolved-address callbacks,
 * inflates the layout and fills it through createOnlineView, which also registers for GPS state
 * changes. GPS state changes and onResume both call refresh, which runs through JobManager.runMain
 * and redraws only while the view exists and is visible. onDestroyView unregisters both listeners.
 * A child fragment found by tag holds the fixed address block and is hidden when static location
 * selection is not permitted.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.dashboard.statesettingfragments

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.LocationPolicyData
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.mobile_user_state.MusScreensModel
import ae.mivovio.staysafe.stayathome.model.systemstate.SystemState
import ae.mivovio.staysafe.stayathome.utils.html.HtmlCompat
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.time.TextCalc
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.location.Address
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.applanga.android.Applanga

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ActiveLocationFragment : MusSubFragment() {

    /**
     * Stays null until onCreateView runs with an attached activity; every use is null-safe, so the
     * screen falls back to defaults such as 0 minutes or "location off".
     */
    private var model: MusScreensModel? = null
    /**
     * The same instance is given to register and unregister, so the listener is removed in
     * onDestroyView.
     */
    private val onGpsStateChange: OnGpsStateChange = OnGpsStateChange()
    private val resolvedLocationListener = LastPositionListener()
    /**
     * Set in onCreateView; setupLocationHealth and setupLastSentLocation read it, so they may run
     * only after the view has been created.
     */
    private lateinit var holder: Holder

    private fun gpsFrequencyName(): String {
        // Integer division by 60 truncates: 300 becomes 5 and 90 becomes 1; a missing model or
        // frequency gives 0.
        val rate = (model?.gpsUpdateFrequency?.toInt() ?: 0) / 60
        return getStr(R.string.nMinFormat, rate)
    }

    private fun gpsAccuracyName(): String {
        // A null model or any unlisted accuracy falls to else and reads the same as NONE.
        return when (model?.gpsAccuracy) {
            LocationPolicyData.AccuracyType.BALANCED -> getStr(R.string.balancedGpsAccuracy)
            LocationPolicyData.AccuracyType.NONE -> getStr(R.string.gpsLocationOff)
            LocationPolicyData.AccuracyType.LOW -> getStr(R.string.lowGpsAccuracy)
            LocationPolicyData.AccuracyType.HIGH -> getStr(R.string.highGpsAccuracy)
            else -> getStr(R.string.gpsLocationOff)
        }
    }

    private fun getStatusName(): String {
        // Any work status not listed shows the platform's unknownName string.
        return when (SystemState.getWorkStatus()) {
            SystemState.WorkStatus.AWAY -> getStr(R.string.offline)
            SystemState.WorkStatus.EN_ROUTE -> getStr(R.string.enRoute)
            SystemState.WorkStatus.ON_SCENE -> getStr(R.string.onScene)
            SystemState.WorkStatus.PANIC -> getStr(R.string.inPanic)
            SystemState.WorkStatus.ROUTINE -> getStr(R.string.routine)
            else -> getStr(android.R.string.unknownName)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without an attached activity no view is made, and model and holder stay unset.
        activity?.let {

            model = MusScreensModel.getInstance(it)
            model?.registerForResolvedLocation(resolvedLocationListener)

            // attachToRoot is false because the fragment manager attaches the returned view.
            val holder = inflater.inflate(R.layout.mus_dynamic_location_layout, container, false)
            this.holder = Holder(holder)
            return createOnlineView(holder)
        }
        return null
    }

    override fun onDestroyView() {
        // Both listeners are removed before super so the model stops calling into a fragment whose
        // view is gone.
        model?.unregister(MusScreensModel.Event.GPS_STATE_CHANGE, onGpsStateChange)
        model?.unregisterForResolvedLocation(resolvedLocationListener)
        super.onDestroyView()
    }

    private inner class OnGpsStateChange : MusScreensModel.StateChangeListener {
        override fun onStateChange(event: MusScreensModel.Event, resultSuccessful: Boolean) {
            refresh()
        }
    }

    private fun createOnlineView(fragmentView: View): View {
        generateStatusField(fragmentView, R.id.musLocationWorkStatusHtml, R.string.status, getStatusName())
        generateStatusField(fragmentView, R.id.musLocationAccuracyHtml, R.string.accuracy, gpsAccuracyName())
        generateStatusField(fragmentView, R.id.musLocationUpdateFrequencyHtml, R.string.gpsFrequency, gpsFrequencyName())

        // Registered on each view creation; onDestroyView holds the matching unregister.
        model?.register(MusScreensModel.Event.GPS_STATE_CHANGE, onGpsStateChange)

        setupLocationHealth()
        setupLastSentLocation(true)

        val permissionResolver = PermissionProfileResolver()
        val allowStaticLocationSelect = permissionResolver.isStaticLocationAllowed()
        var visibility: Int
        when (allowStaticLocationSelect) {
            true -> visibility = View.VISIBLE
            false -> visibility = View.GONE
        }
        // don't show select-static-location items
        holder.staticLocationSelectContainer.visibility = visibility
        holder.musStaticLocationSelectBottomLine.visibility = visibility
        // don't show fixed address view
        if (!allowStaticLocationSelect) {
            // With no child fragment under FRAG_TAG nothing is hidden.
            val f = getFixedBlockFragment(this)
            f?.let {
                childFragmentManager
                        .beginTransaction()
                        .hide(f)
                        .commit()
            }
        }
        return fragmentView
    }

    private fun setupLocationHealth() {
        activity?.let { activity ->
            val lastReportTs = model?.lastLocationReport() ?: -1L
            var lastSentTime = ""
            // A report no older than one year by TimeCalc.msSince gets the green light and an
            // HH:mm time; anything older gets the red light and an empty time.
            if (TimeCalc.msSince(lastReportTs) <=
                    DateUtils.YEAR_IN_MILLIS
            ) {
                lastSentTime = SimpleDateFormat("HH:mm", Locale.getDefault())
                        .format(Date(lastReportTs))
                holder.locationHealthLed.setImageResource(R.drawable.location_green_curtain)
            } else {
                holder.locationHealthLed.setImageResource(R.drawable.location_red_curtain)
            }
            // Any non-negative timestamp, even one older than a year, shows the bold time and
            // relative text; the refresh button's click listener is set only on this path.
            if (lastReportTs >= 0) {
                val timeAgo = TextCalc.timeAgo(activity, lastReportTs)
                Applanga.setText(holder.lastLocationSentTime,
                        HtmlCompat("<b>$lastSentTime</b> ($timeAgo)").spanned)
                holder.staticRefreshButton.setOnClickListener {
                    model?.fixLocationSending(activity)
                }
            } else {
                Applanga.setText(holder.lastLocationSentTime, getStr(R.string.unknownTime))
            }
        }
    }

    private inner class LastPositionListener : MusScreensModel.OnResolvedLocationAvailable {
        override fun onResolvedPosition(address: Address) {
            // Resolution callbacks can arrive after the view is gone or while hidden; those are
            // skipped.
            if (view != null && isVisible) {
                setupLastSentLocation(false)
            }
        }
    }

    private fun setupLastSentLocation(andRefresh: Boolean) {
        // An illegal timestamp, including the -1 fallback, shows empty text without asking the
        // model to resolve an address.
        val location: CharSequence = if (TimeCalc.isTimeStampIllegal(model?.lastLocationReport() ?: -1L)) {
            ""
        }
        else {
            // The callback path passes false here, while onCreateView and refresh pass true.
            MusScreensModel.addressToString(model?.resolveLastLocation(andRefresh))
        }
        Applanga.setText(holder.musStaticLastReportedLocation, location)
    }

    private fun generateStatusField(v: View, valueTextViewId: Int, labelId: Int, value: String) {
        val valueTextView = v.findViewById<View>(valueTextViewId) as TextView
        // The label and the bold value are rendered on two lines from one HTML string.
        Applanga.setText(valueTextView,
                HtmlCompat(getStr(labelId) + "<br/><b>" + value + "</b>").spanned)
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun refresh() {
        JobManager.runMain(object : Runnable {
            override fun run() {
                refreshSync()
            }

            private fun refreshSync() {
                // Any exception during the redraw is logged at verbose level and that refresh is
                // skipped.
                try {
                    val fragmentView = view
                    // The view and visibility are checked when the job runs, not when it was
                    // queued.
                    if (fragmentView != null && isVisible) {
                        model?.resolveLastLocation(true)

                        // The fixed address block is redrawn only if its child fragment exists.
                        getFixedBlockFragment(this@ActiveLocationFragment)
                                ?.setupStaticAddressBlock(fragmentView, true)
                        setupLastSentLocation(true)
                        setupLocationHealth()
                    }
                } catch (e: Exception) {
                    Log.v("ActiveLocationMus", "Skipped refresh $e")
                }
            }
        })
    }

    /**
     * Looks up the views once so later updates reuse the references.
     */
    private class Holder(rootView: View) {
        val staticLocationSelectContainer: View = rootView.findViewById(R.id.musStaticLocationSelectContainer)
        val musStaticLocationSelectBottomLine: View = rootView.findViewById(R.id.musStaticLocationSelectBottomLine)
        val lastLocationSentTime: TextView = rootView.findViewById(R.id.lastLocationSentTime)
        val locationHealthLed: ImageView = rootView.findViewById(R.id.locationHealthLed)
        val musStaticLastReportedLocation: TextView = rootView.findViewById(R.id.musStaticLastReportedLocation)
        val staticRefreshButton: View = rootView.findViewById(R.id.musStaticRefreshLocation)
    }

    companion object {
        private const val FRAG_TAG = "FixedLocationAndReturnFragment"

        /**
         * Finds the fixed address child fragment in the given fragment's child manager.
         */
        private fun getFixedBlockFragment(dynamicBlockFragment: Fragment): FixedLocationAndReturnFragment? {
            val f = dynamicBlockFragment.childFragmentManager
                    .findFragmentByTag(FRAG_TAG)
            if (f != null) {
                // A fragment under this tag of any other type would throw ClassCastException.
                return f as FixedLocationAndReturnFragment
            }
            return null
        }
    }
}
