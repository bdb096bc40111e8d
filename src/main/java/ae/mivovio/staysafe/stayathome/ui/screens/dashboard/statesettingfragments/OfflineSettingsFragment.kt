/*
 * Lets the user set how long the offline state lasts before the model's return time is reached,
 * after which the label says it switches to on call. A spinner of hours and a checkbox both write
 * returnFromOfflineTime on the shared screens model, and setupEffectiveToLine shows the due date
 * whenever that time still lies ahead. onCreateView resets two flags so the spinner adapter and
 * the checkbox click listener are built once per inflated view. Setup of both widgets is handed to
 * JobManager.runMain, and a return time of -1 clears the pending return.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.dashboard.statesettingfragments

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.mobile_user_state.MusScreensModel
import ae.mivovio.staysafe.stayathome.ui.utils.spinner.DropdownAdapter
import ae.mivovio.staysafe.stayathome.utils.build_properties.BuildDetails
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import com.applanga.android.Applanga
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class OfflineSettingsFragment : MusSubFragment() {

    /**
     * Set in onCreateView; the methods that use it skip their model work while it is null.
     */
    internal var model: MusScreensModel? = null

    internal var timeSpinnerAdapter: DropdownAdapter<Float>? = null
    /**
     * Reset in onCreateView so each new view gets its own adapter and listener.
     */
    internal var timeSpinnerIsSet = false

    internal var checkboxIsInitialised = false

    /**
     * Pending only when the stored return time is still in the future; a null model falls back to
     * -1, the value used to clear it.
     */
    internal val isReturnToOnlineTimePending get() = TimeCalc.msTo(model?.returnFromOfflineTime ?: -1L) > 0L

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        activity?.let { activity ->
            model = MusScreensModel.getInstance(activity)
            val view = inflater.inflate(R.layout.offline_settings_layout, container, false)

            Applanga.setText(view.findViewById<View>(R.id.offlineEffectiveThenText) as TextView, str(R.string.thenSwitchTo) + " " + str(R.string.onCall))

            setupEffectiveToLine(view)

            // Must be reset before setup, or a recreated view would keep an unbound spinner and
            // checkbox.
            timeSpinnerIsSet = false
            checkboxIsInitialised = false
            setupTimeSpinner(view)
            setupDueCheckbox(view)
            return view
        }
        return null
    }

    private fun setupDueCheckbox(parent: View?) {
        parent ?: return
        JobManager.runMain(Runnable {
            val checkBox = parent.findViewById<CheckBox>(R.id.offlineEffectiveForCheckbox)
            // On every call the checked state follows whether a return is pending.
            checkBox.isChecked = isReturnToOnlineTimePending
            // The click listener is attached only once per view; later calls just sync the checked state
            // with the model.
            if (!checkboxIsInitialised) {
                checkboxIsInitialised = true
                checkBox.setOnClickListener {
                    if (checkBox.isChecked) {
                        // Checking starts a return time from the current spinner item;
                        // fromSelection is false because the checkbox already shows the new state.
                        setupDueBySpinner(parent, false)
                    } else {
                        model?.returnFromOfflineTime = -1
                    }
                    // Both branches redraw the due line so it matches the model.
                    setupEffectiveToLine(parent)
                }
            }
        })
    }

    private fun setupTimeSpinner(parent: View?) {
        parent ?: return
        JobManager.runMain(Runnable {
            val spinner = parent.findViewById<Spinner>(R.id.offlineEffectiveForSpinner)
            // Guarded so the adapter and listener are built only once per created view.
            if (!timeSpinnerIsSet) {
                timeSpinnerIsSet = true
                timeSpinnerAdapter = object : DropdownAdapter<Float>(activity!!) {
                    override fun getMainCaption(item: Float): String {
                        // Items of one hour or more show whole hours; shorter ones show seconds,
                        // e.g. 0.033333335 × 3600 = 120 gives "120S".
                        return if (item >= 1) item.toInt().toString() else String.format(Locale.getDefault(), "%.0fS", item * 3600)
                    }
                }
                val dataSet = ArrayList<Float>()
                // Debug builds put two short durations at the start of the list, so position 0
                // means different things in debug and release.
                if (BuildDetails.isDebugVersion()) {
                    dataSet.add(0.0027777778f) // 10SEC
                    dataSet.add(0.03_3333335f) // 2MIN
                }
                // Whole hours from 1 to 99.
                for (h in 1..99) dataSet.add(h.toFloat())
                timeSpinnerAdapter?.setDataSet(dataSet)

                spinner.adapter = timeSpinnerAdapter
                // Falls back to the first item when the spinner has no selection.
                if (spinner.selectedItemPosition == AdapterView.INVALID_POSITION) spinner.setSelection(0)
                // Captured once at setup; each selection event is timed against it.
                val currMs = TimeCalc.currMs()
                spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
                        // ignore the selection fired while the spinner is being set up
                        if (TimeCalc.msSince(currMs) > 1500.0) {
                            // A user pick sets the return time and then re-syncs the checkbox so
                            // it shows checked.
                            setupDueBySpinner(parent, true)
                        }
                    }

                    override fun onNothingSelected(adapterView: AdapterView<*>) {

                    }
                }
            }
        })
    }

    internal fun setupDueBySpinner(parent: View, fromSelection: Boolean) {
        val spinner = parent.findViewById<Spinner>(R.id.offlineEffectiveForSpinner)
        val selectedPos = spinner.selectedItemPosition
        // Without an adapter the duration defaults to 48 hours.
        val selectedItemHours = timeSpinnerAdapter?.getItem(selectedPos) ?: 48f
        // Hours become milliseconds from now, e.g. item 3 gives now + 10,800,000 ms.
        model?.returnFromOfflineTime = TimeCalc.currMs() + (selectedItemHours * 3600000L).toLong()
        setupEffectiveToLine(parent)
        // Only spinner picks re-sync the checkbox; a checkbox click has already set its own state.
        if (fromSelection) setupDueCheckbox(parent)
    }

    internal fun setupEffectiveToLine(parent: View?) {
        val model = model ?: return
        parent ?: return
        val pendingText = parent.findViewById<TextView>(R.id.offlineCurrentPendingStatusText)
        val format = SimpleDateFormat("d-MMM h:mm", Locale.getDefault())
        // The date is built either way but shown only while a return is pending.
        val date = Date(model.returnFromOfflineTime)
        if (isReturnToOnlineTimePending) {
            parent.findViewById<View>(R.id.settingOfflineDueTimeBlock).visibility = View.VISIBLE
            Applanga.setText(pendingText, str(R.string.offlineCurrentPendingStatusDueFormat, format.format(date)))
        } else {
            parent.findViewById<View>(R.id.settingOfflineDueTimeBlock).visibility = View.GONE
        }
    }
}
