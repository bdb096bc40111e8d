/*
 * Hosts one of three location child screens and swaps between them as the shared screen model
 * changes. onCreateView gets the model and registers one listener for duty-mode and GPS-state
 * events, and onDestroyView unregisters it. onViewCreated shows the screen for the model's current
 * report type. Each event is handled on the main thread: success switches to the model's report
 * type, and failure shows a connection-error toast.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.dashboard.statesettingfragments

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.mobile_user_state.MusScreensModel
import ae.mivovio.staysafe.stayathome.model.mobile_user_state.MusScreensModel.Event
import ae.mivovio.staysafe.stayathome.model.mobile_user_state.MusScreensModel.LocationReportType
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

class MusLocationSettingsFragment : MusSubFragment() {
    private lateinit var stateChangeListener: StateChangeListener
    internal var model: MusScreensModel? = null
    /**
     * Report type whose child is in the container; it stays null until the first replace succeeds.
     */
    private var currentFragmentIsFor: LocationReportType? = null
    

    
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val currentActivity = activity
        currentActivity ?: return null
        model = MusScreensModel.getInstance(currentActivity)
        val view = inflater.inflate(R.layout.mus_location_layout, container, false)
        
        stateChangeListener = StateChangeListener()
        // The same instance is registered for both events and must be the one passed to
        // unregister.
        model?.register(Event.DUTY_MODE_CHANGE, stateChangeListener)
        model?.register(Event.GPS_STATE_CHANGE, stateChangeListener)
        MusScreensModel.bootLog(javaClass.simpleName+" onCreate")
        return view
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val currentActivity = activity
        currentActivity ?: return
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView, so the container that switchToScreen looks for already exists.
        switchToScreen(MusScreensModel.getInstance(currentActivity).locationReportType)
        MusScreensModel.bootLog(javaClass.simpleName+" onViewCreated")
    }

    override fun onDestroyView() {
        model?.unregister(Event.DUTY_MODE_CHANGE, stateChangeListener)
        model?.unregister(Event.GPS_STATE_CHANGE, stateChangeListener)
        super.onDestroyView()
    }
    
    internal fun switchToScreen(s: LocationReportType?) {
        // A null type, or the type already shown, leaves the child untouched; a GPS event that
        // keeps ACTIVE as ACTIVE starts no transaction.
        if (s == null || s == currentFragmentIsFor) {
            return
        }
        val fragment: MusSubFragment = when (s) {
            LocationReportType.ACTIVE -> {
                ActiveLocationFragment()
            }
            LocationReportType.STATIC -> {
                FixedLocationFragment()
            }
            LocationReportType.NONE -> {
                OfflineLocationFragment()
            }
        }
        if (activity != null) {
            // Without the inflated container, nothing is replaced and the type is not recorded, so
            // a later call tries again.
            if (view?.findViewById<View>(R.id.musLocationSubFragmentContainer) != null) {
                try {
                    childFragmentManager.beginTransaction().replace(R.id.musLocationSubFragmentContainer, fragment, fragment.name).commit()
                    // Recorded only after commit returns, so a thrown transaction keeps the old
                    // type and allows a retry.
                    currentFragmentIsFor = s
                } catch (e: Exception) {
                    // A failed transaction leaves the current screen in place
                }

            }
        }
    }
    
    inner class StateChangeListener : MusScreensModel.StateChangeListener {
        override fun onStateChange(event: Event, resultSuccessful: Boolean) {
            JobManager.runMain(object : Runnable {
                override fun run() {
                    // Checked again on the main thread, because the fragment may have been
                    // detached or hidden between the event and this run.
                    if (activity != null && this@MusLocationSettingsFragment.isVisible) {
                        if (resultSuccessful) {
                            switchToScreen(model?.locationReportType)
                        } else {
                            Toast.makeText(activity, this@MusLocationSettingsFragment.getStr(R.string.connectionError), Toast.LENGTH_LONG).show()
                        }
                    }
                }
            })
        }
    }
}
