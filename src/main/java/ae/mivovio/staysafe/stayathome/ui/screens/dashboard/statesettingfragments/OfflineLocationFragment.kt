/*
 * Shows when the last location report was made and its resolved address, and offers a button that
 * turns location sending back on when the routine check allows it. onCreateView builds the view
 * and fills the block once, asking the model to refresh its geo lookup. While the fragment is
 * resumed, an inner listener is registered with the screens model, so each resolved address
 * redraws the block without another lookup. The model instance is stored in onResume so that
 * onPause unregisters from that same instance.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.dashboard.statesettingfragments

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.mobile_user_state.MusScreensModel
import ae.mivovio.staysafe.stayathome.model.systemstate.IncommunicadoManager
import ae.mivovio.staysafe.stayathome.utils.time.TextCalc
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc
import android.location.Address
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.applanga.android.Applanga
import io.intercom.android.sdk.commons.utilities.HtmlCompat
import java.text.SimpleDateFormat
import java.util.Locale

class OfflineLocationFragment : MusSubFragment() {

    /**
     * Created once per fragment so that registering and unregistering always pass the same object.
     */
    private val onResolvedLocationListener = OnResolvedLocationListener()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // With no attached activity nothing is inflated and the fragment has no view.
        activity?.let { activity ->
            val view = inflater.inflate(R.layout.mus_offline_location, container, false)

            val setLocationButton = view.findViewById<View>(R.id.musLocationOfflineTurnOnButton)
            // When the check fails the button is both disabled and hidden, so it cannot be
            // clicked.
            val incommunicadoAllowed = IncommunicadoManager.canCommunicateOnRoutine(activity)
            setLocationButton.isEnabled = incommunicadoAllowed
            setLocationButton.visibility = if (incommunicadoAllowed) View.VISIBLE else View.GONE

            setLocationButton.setOnClickListener {
                with (MusScreensModel.getInstance(activity)) {
                    // Location sending is turned back on first, then the fixed location is
                    // cleared, both on the shared model instance.
                    fixLocationSending(activity)
                    clearFixedLocation(true)
                }

            }
            // Only this first fill refreshes the geo lookup; fills from the listener pass false.
            setupLastLocationBlock(view, refreshGeoLookup = true)
            return view
        }
        return null
    }

    /** The model the listener is registered with (a logout shuts it down before the hub pops this page). */
    private var model: MusScreensModel? = null

    override fun onResume() {
        super.onResume()
        activity?.let {
            model = MusScreensModel.getInstance(it).apply { registerForResolvedLocation(onResolvedLocationListener) }
        }
    }

    override fun onPause() {
        super.onPause()
        model?.unregisterForResolvedLocation(onResolvedLocationListener)
    }

    private fun setupLastLocationBlock(view: View?, refreshGeoLookup: Boolean) {
        // A listener callback can arrive when the fragment has no view; then nothing is drawn.
        view ?: return
        activity?.let { activity ->
            with (MusScreensModel.getInstance(activity)) {
                val time = lastLocationReport()
                // 31449600000 ms = 364 days
                val timeStr = if (time > 31449600000L) SimpleDateFormat("HH:mm", Locale.getDefault()).format(time) else ""
                // Only reports younger than the threshold get a bracketed relative age; older ones
                // show the neverYet text instead, and losing the activity here ends the whole
                // method.
                val ago = if (TimeCalc.msSince(time) < 31449600000L) {
                    "(" + TextCalc.timeAgo(this@OfflineLocationFragment.activity ?: return, time) + ")"
                } else str(R.string.neverYet)

                // The text is the bold clock time, the age, a line break and the address; the
                // refresh flag is passed on to resolveLastLocation.
                val htmlAddress = "<b>" + timeStr + "</b>" + ago + "<br/>" + MusScreensModel.addressToString(resolveLastLocation(refreshGeoLookup))
                val prevValueHtml = view.findViewById<TextView>(R.id.musLocationOfflineLastLocationHtml)
                Applanga.setText(prevValueHtml, HtmlCompat.fromHtml(htmlAddress))
            }
        }
    }

    /**
     * Inner so it can reach the fragment's current view when an address arrives.
     */
    private inner class OnResolvedLocationListener : MusScreensModel.OnResolvedLocationAvailable {
        override fun onResolvedPosition(address: Address) {
            setupLastLocationBlock(this@OfflineLocationFragment.view, false)
        }
    }

}
