/*
 * Shows a screen where the user picks a fixed location from a spinner of addresses and can set a
 * number of hours after which to return from it. onCreateView registers a listener with
 * MusScreensModel and builds the address block. While the fragment is visible, each resolved
 * position the listener receives rebuilds that block. The spinner's selection is kept in
 * requestedStaticAddress until the send button passes it to setFixedLocation and stores the return
 * time in returnFromFixedTime. onDestroyView unregisters the listener and drops the view
 * references, so the next view builds fresh ones.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.dashboard.statesettingfragments

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.location.LocationFacade
import ae.mivovio.staysafe.stayathome.model.mobile_user_state.MusScreensModel
import ae.mivovio.staysafe.stayathome.ui.screens.CustomArgsFragment
import ae.mivovio.staysafe.stayathome.utils.build_properties.BuildDetails
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.location.Address
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.Spinner

import androidx.appcompat.app.AlertDialog

class FixedLocationAndReturnFragment : CustomArgsFragment() {

    /**
     * Kept in a field so the same object is both registered and unregistered.
     */
    private val resolvedLocationListener = LastPositionListener()
    /**
     * The spinner's current choice. When it is null, applying the choice clears the fixed location
     * by calling setFixedLocation(null).
     */
    private var requestedStaticAddress: Address? = null
    private var hoursToOnlineCheckbox: CheckBox? = null
    private var hoursDial: Spinner? = null
    private var locationsSpinnerAdapter: LocationsSpinnerAdapter<Address?>? = null
    /**
     * The first access needs an attached activity, because activity!! throws otherwise.
     */
    private val model: MusScreensModel by lazy { MusScreensModel.getInstance(activity!!) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View
    {
        val view = inflater.inflate(R.layout.fixed_location_and_return_layout, container, false)
        // The listener is registered before the resolve request below is made, so it is in place
        // for that request's result.
        model.registerForResolvedLocation(resolvedLocationListener)
        setupStaticAddressBlock(view, true)
        model.resolveLastLocation(true)

        // Apply the currently selected location
        view.findViewById<View>(R.id.curtainStaticLocationSendButton).setOnClickListener {
            applyStaticLocationFromUi()
        }

        return view
    }

    override fun onDestroyView() {
        // This pairs with the registration in onCreateView, so no callback reaches a destroyed
        // view. The views and adapters are dropped, so a new view gets its own.
        model.unregisterForResolvedLocation(resolvedLocationListener)
        locationsSpinnerAdapter = null
        hoursToOnlineCheckbox = null
        hoursDial = null
        activeTimeDialAdapter = null
        super.onDestroyView()
    }

    private fun applyStaticLocationFromUi() {   // Sets the static location and the time to return from it
        // A missing checkbox counts as unchecked.
        val checked = hoursToOnlineCheckbox?.isChecked ?: false
        val location = Location("Static")
        // The also block returns its receiver, so the elvis branch runs only when no address is
        // selected.
        requestedStaticAddress?.also {
            location.longitude = it.longitude
            location.latitude = it.latitude
            location.time = TimeCalc.currMs()
            if (!model.setFixedLocation(location)) {
                // If the model refuses the change, an error dialog is shown and the method goes
                // on. If there is no activity, the method returns here and skips the return-time
                // update.
                activity?.also {
                    AlertDialog.Builder(it)
                        .setTitle(R.string.error)
                        .setMessage(getStr(R.string.cannotChangeToFixedLocationWhileActiveInIncident))
                        .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                        .show()
                } ?: return
            }

        } ?: model.setFixedLocation(null)
        Log.d("fixed", "Parent: ${parentFragment?.javaClass?.simpleName} checked: $checked")

        // Time to return from the fixed location
        val period = hoursDial?.selectedItem as Float?
        if ((checked) && (period != null)) {
            // Hours are converted to milliseconds. For example, 1.5 gives 5,400,000 and the debug
            // entry of 4/60 gives 240,000.
            val periodMs = (period * 3600 * 1000).toLong()
            model.returnFromFixedTime = TimeCalc.currMs() + periodMs
        } else model.returnFromFixedTime = -1

        // This asks the model to resolve again, so the listener refreshes the block with the new
        // state.
        model.resolveLastLocation(true)
    }

    private inner class LastPositionListener : MusScreensModel.OnResolvedLocationAvailable {
        override fun onResolvedPosition(address: Address) {
            view?.also { view ->
                if (isVisible) setupStaticAddressBlock(view, true)
            }
        }
    }

    private fun setHoursDial(view: View?) {    // Also adds the remaining time from the model
        view ?: return
        // The dial offers 1 to 100 whole hours. Debug builds also put a 4-minute entry first.
        val hrs = ArrayList<Float>((1..100).map { it.toFloat() })
        if (BuildDetails.isDebugVersion()) hrs.add(0, 4.toFloat() / 60)  // 4 mins
        if (null == hoursDial) hoursDial = view.findViewById(R.id.musActiveLocationForHrsDial)
        // TimeCalc.msTo's value for the stored return time, converted to hours. When it is not
        // negative it goes to the front of the list, so a Spinner's default first selection shows
        // it.
        var prevHours = TimeCalc.msTo(model.returnFromFixedTime).toFloat() / (3600 * 1000)
        if (prevHours >= 0) hrs.add(0, prevHours)
        // The adapter and its list are built only once per view. Later calls only update the
        // enabled state.
        if (null == activeTimeDialAdapter) {
            activeTimeDialAdapter = object : LocationsSpinnerAdapter<Float>() {
                override fun captionOf(position: Int, item: Float?): String {
                    // A null item is captioned as 1 hour.
                    val hrs = (item ?: 1f).toDouble()
                    var adjustment = 0
                    val secs = (hrs * 3600).toInt()
                    return if (secs in 0 until 60) {
                        adjustment = 0
                        "$secs ${getStr(R.string.secs)}"
                    } else if (secs in 60 until 3600) {
                        // Integer division truncates, so 20 s is added first. For example, 240 s
                        // gives (240+20)/60 = 4 mins and 2520 s gives 42 mins.
                        adjustment = 20
                        val mins = (secs + adjustment) / 60
                        "$mins ${getStr(R.string.mins)}"
                    } else {
                        // Adding 1200 s rounds up remainders of 40 minutes or more. For example,
                        // 5400 s gives 6600/3600 = 1 hrs and 9000 s gives 10200/3600 = 2 hrs.
                        adjustment = 1200
                        val hrsNow = (secs + adjustment) / 3600
                        "$hrsNow ${getStr(R.string.hrs)}"
                    }
                }
            }
            activeTimeDialAdapter?.set(hrs)
            hoursDial?.adapter = activeTimeDialAdapter
        }
        // The dial can be used only while the checkbox is checked.
        hoursDial?.isEnabled = hoursToOnlineCheckbox?.isChecked == true
    }

    private var activeTimeDialAdapter: LocationsSpinnerAdapter<Float>? = null

    fun setupStaticAddressBlock(view: View, refreshList: Boolean): Spinner {   // Returns the static location spinner
        val spinner = view.findViewById<Spinner>(R.id.musActiveLocationSelectStaticLocationDial)
        val addresses = ArrayList<Address?>()
        // An address with no address lines (index -1), or no address at all, is replaced by the
        // model's last resolved location.
        if ((requestedStaticAddress?.maxAddressLineIndex ?: -1) < 0) requestedStaticAddress = model.resolveLastLocation(false)
        // This uses a forced current location from LocationFacade and falls back to the location
        // in the user's details.
        val locationToResolve: Location = LocationFacade.get(view.context).setForceCurrentLocation(true).bestLocation() ?: model.locationFromUserDetails
        // With no valid coordinates, this returns before any adapter, checkbox or dial is set up.
        if (!MusScreensModel.locationIsValid(locationToResolve.latitude, locationToResolve.longitude)) {
            Log.w(LOG_TAG, "No location is available yet")
            return spinner
        }
        addresses.addAll(model.staticLocations)
        // An address returned right away goes in at index 0. The callback later overwrites index 0
        // on the main thread, and that entry is the one captioned as the current location.
        model.resolveLocation(locationToResolve) {
            JobManager.runMain(Runnable {
                if (!this.isVisible) return@Runnable  // Leaving, no point updating
                addresses.set(0, it)
                locationsSpinnerAdapter?.set(addresses)
            })
        }?.also {
            addresses.add(0, it)  // Getting the resolved absolute address, if available
        }
        // An existing adapter is refilled only when refreshList is true.
        locationsSpinnerAdapter?.also {  // Update existing
            if (refreshList) it.set(addresses)
        } ?: {     // Create it the first time
            locationsSpinnerAdapter = object : LocationsSpinnerAdapter<Address?>() {
                override fun captionOf(position: Int, item: Address?): String {
                    // A null item is shown as the raw coordinates that were resolved. Position 0
                    // is wrapped in the current-location hint format.
                    val locStr = item?.let { MusScreensModel.addressToString(it) }
                        ?: "(${locationToResolve.latitude}, ${locationToResolve.longitude})"
                    return when (position) {
                        0 -> getStr(R.string.CurrentLocationHintFormat, locStr)
                        else -> locStr
                    }
                }
            }
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    spinner: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    Log.v(LOG_TAG, "Spinner: Setting item with index $position")
                    // The selection is only recorded here. It takes effect when the send button is
                    // pressed.
                    requestedStaticAddress = locationsSpinnerAdapter?.getItem(position)
                }

                override fun onNothingSelected(spinner: AdapterView<*>) {
                    Log.v(LOG_TAG, "Spinner: Nothing selected")
                    // This keeps any earlier choice and otherwise falls back to the last resolved
                    // location.
                    requestedStaticAddress = requestedStaticAddress ?: model.resolveLastLocation(false)
                }
            }
            spinner.adapter = locationsSpinnerAdapter
            locationsSpinnerAdapter?.set(addresses)
            // Tapping the arrow opens the spinner's dropdown.
            view.findViewById<View>(R.id.musActiveLocationSelectStaticLocationArrow)
                .setOnClickListener { spinner.performClick() }
        }()
        Log.v(LOG_TAG, "Presenting ${locationsSpinnerAdapter?.count} fixed location options")
        if (null == hoursToOnlineCheckbox) {
            hoursToOnlineCheckbox = view.findViewById(R.id.musActiveLocationTimedFixedCheckbox)
            // The listener uses the fragment's current view, so toggling the box re-evaluates
            // whether the dial is enabled.
            hoursToOnlineCheckbox?.setOnCheckedChangeListener { _, _ -> setHoursDial(this.view) }
        }
        // When a fixed location is already set, the box shows whether a return time is still
        // ahead.
        if (null != model.fixedLocation) hoursToOnlineCheckbox?.isChecked = (TimeCalc.msTo(model.returnFromFixedTime) > 0)
        setHoursDial(view)
        return spinner
    }

    companion object {
        private const val LOG_TAG = "FixedLocation"
    }
}
