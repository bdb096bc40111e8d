/*
 * Builds the on-call settings panel, with a mobility dropdown and a unit picker, each shown only
 * when PermissionProfileResolver allows it. onCreateView arms a one-shot flag, then sets up both
 * controls and asks the shared MusScreensModel to refresh its available units. Picking a mobility
 * or a unit marks the screen busy, runs the matching model update on model.cor, and clears busy
 * when it finishes. A newer pick cancels the earlier job. The image cache and the unit listener
 * flag belong to the current view and are reset in onDestroyView, so a recreated view sets them up
 * again.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.dashboard.statesettingfragments

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.UnitDescriptor
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.mobile_user_state.MusScreensModel
import ae.mivovio.staysafe.stayathome.ui.utils.KeyboardUtils
import ae.mivovio.staysafe.stayathome.ui.utils.spinner.DropdownAdapter
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.coroutines.safeCancel
import ae.mivovio.staysafe.stayathome.utils.image_cache.ImageCache

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast

import androidx.constraintlayout.widget.Group

import com.applanga.android.Applanga

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Job

class OnCallSettingsFragment : MusSubFragment() {

    companion object {
        private const val UNIT_CHOICE_TAG = "UnitChoiceTag"
    }

    /**
     * Resolved on first use from the host activity, so it must not be read before the fragment is
     * attached.
     */
    internal val model by lazy { MusScreensModel.getInstance(activity!!) }

    /**
     * Guards attaching the unit button's click listener. The listener closes over the view it was
     * built for, so the flag must reset with that view.
     */
    internal val unitBulkConfigured = AtomicBoolean(false)
    // set before the spinner is built so its first selection callback is ignored
    private var doNotCallMobilityListener = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.curtain_on_call_settings_fragment, container, false)
        // Must be set before setupMobilitySpinner, which may call setSelection and so fire the
        // listener.
        doNotCallMobilityListener = true
        setupMobilitySpinner(v)
        setupUnitSpinner(v)
        // Runs without waiting, so the unit button may first show a unit found before this refresh
        // completes.
        launchUI { model.refreshAvailableUnits() }
        MusScreensModel.bootLog("${javaClass.simpleName} onCreateView")
        return v
    }

    private var imageCache: ImageCache? = null
    /**
     * The cache is rebuilt lazily on the next setupMobilitySpinner, and clearing the flag lets the
     * next view get its own click listener.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        imageCache?.destroy()
        imageCache = null
        unitBulkConfigured.set(false)
    }

    /**
     * When the user lacks unit visibility, the whole unitSetupBlock group is hidden and no
     * listener is attached.
     */
    private fun setupUnitSpinner(parent: View?) {
        if(parent ==null) return
        MusScreensModel.bootLog("${javaClass.simpleName} setupUnitSpinner")
        launchUI {
            MusScreensModel.bootLog("${javaClass.simpleName} setupUnitSpinner launchUI")
            val group = parent.findViewById<Group>(R.id.unitSetupBlock)
            if(!PermissionProfileResolver().isAllowedToSeeUnits()) { group.visibility = View.GONE; return@launchUI }
            group.visibility = View.VISIBLE
            val button = parent.findViewById<Button>(R.id.onCallUnitBar)
            // This placeholder with ids -1 stands for no unit. It is the button caption when the
            // model has no current unit, and it is always the first row of the picker.
            val noneUnit = UnitDescriptor(-1L, -1L, str(R.string.noneUnit))
            val currentUnit = model.currentUnit() ?: noneUnit
            Applanga.setText(button, currentUnit.unitName)
            // The click listener is attached only once per created view, even if this setup
            // runs again.
            if(unitBulkConfigured.compareAndSet(false, true)) button.setOnClickListener {
                // A new list is built on every click, so it reflects model.availableUnits as they
                // are at that moment.
                val listFragment = MusListFragment<MusUnitDescriptor>()

                listFragment.addItem(MusUnitDescriptor(noneUnit))
                // Full units stay listed but are disabled and annotated. Tapping one shows a toast
                // instead of applying it.
                model.availableUnits.forEach { listFragment.addItem(MusUnitDescriptor(it, if(it.isFull) str(R.string.unitFull) else "", !it.isFull)) }
                // currentUnit is the value captured when this setup ran, not re-read at click
                // time.
                listFragment.setCurrentItem(MusUnitDescriptor(currentUnit))
                listFragment.listFragmentListener = object : MusListFragment.ListFragmentListener<MusUnitDescriptor> {

                    private var applyJob: Job? = null

                    // The caption is updated at once while the model change runs in the
                    // background, and busy(false) comes from applyUnit's job.
                    override fun onItemSelected(fragment: MusListFragment<*>, position: Int, item: MusUnitDescriptor) {
                        if (item.isEnabled) {
                            busy(true)
                            applyUnit(item.unitId)
                            Applanga.setText(button, item.caption)
                            dismiss(fragment)
                        } else Toast.makeText(activity, str(R.string.unitIsFullAndCannotBeJoined), Toast.LENGTH_LONG).show()
                    }

                    override fun dismiss(listFragment: MusListFragment<*>) {
                        KeyboardUtils.hideKeyboard(activity)
                        interaction.dismissOverlayFragment()
                        val listFragmentContainerView = parent.findViewById<View>(R.id.onCallListFragmentContainer)
                        listFragmentContainerView.visibility = View.GONE
                    }

                    // Cancelling the earlier job means only the latest selection's completion
                    // clears busy. Without the cancel, an older job could clear busy while a newer
                    // setUnit is still running.
                    private fun applyUnit(unitId: Long) {
                        applyJob?.safeCancel()
                        applyJob = launchUI {
                            model.cor.withContext { model.setUnit(unitId) }
                            busy(false)
                        }
                    }
                }

                // The container is made visible before the overlay is attached, and dismiss hides
                // it again.
                val listFragmentContainerView = parent.findViewById<View>(R.id.onCallListFragmentContainer)
                listFragmentContainerView.visibility = View.VISIBLE
                interaction.setOverlayFragment(listFragment, UNIT_CHOICE_TAG, true)
            }
        }
    }

    /**
     * Checks permissions before launching, so a denied user never reaches the adapter code. Both
     * mobility change and responder role are required.
     */
    internal fun setupMobilitySpinner(parent: View?) {
        if(parent ==null) return
        MusScreensModel.bootLog("${javaClass.simpleName} setupMobilitySpinner")
        val pr = PermissionProfileResolver()
        if(pr.isAllowedToChangeMobility() && pr.isResponderRoleEnabled()) parent.findViewById<Group>(R.id.mobilitySetupBlock).visibility = View.VISIBLE
        else { parent.findViewById<Group>(R.id.mobilitySetupBlock).visibility = View.GONE; return }
        launchUI {
            MusScreensModel.bootLog("${javaClass.simpleName} setupMobilitySpinner launchUI")
            val spinner = parent.findViewById<Spinner?>(R.id.onCallMobilitySpinner) ?: return@launchUI
            // Created once per view and reused by later rebuilds until onDestroyView destroys it.
            val imgCache = imageCache ?: (imageCache?:ImageCache(parent.context, 100 * 1024)).also { imageCache = it }
            // An adapter already on the spinner is reused, so the icon cache and the selection
            // listener are attached only the first time.
            val adapter = spinner.adapter as? MobilityAdapter ?: MobilityAdapter(parent.context).also { a ->
                spinner.adapter = a.setIconImageCache(imgCache)
                spinner.onItemSelectedListener = OnMobilitySelectedListener()
            }
            // Stored so OnMobilitySelectedListener can map a position back to its descriptor.
            mobilityAdapter = adapter
            val dataSet = model.mobilityDescriptors
            adapter.setDataSet(dataSet)
            // Example: descriptors with ids 3, 7, 9 and current id 7 select index 1. If the
            // current id is 5, indexOfFirst gives -1 and the selection is left unchanged.
            var currentIndex = dataSet.indexOfFirst { it.mobilityId == model.currentMobilityId }
            if (currentIndex >= 0) spinner.setSelection(currentIndex)
        }
    }

    /**
     * Supplies the dropdown with each descriptor's description as caption and iconUrl as icon.
     */
    class MobilityAdapter(context: Context) : DropdownAdapter<MusScreensModel.MobilityDescriptor>(context) {
        override fun getMainCaption(item: MusScreensModel.MobilityDescriptor): String = item.description
        override fun getIconUri(item: MusScreensModel.MobilityDescriptor): String = item.iconUrl
    }

    inner class OnMobilitySelectedListener : AdapterView.OnItemSelectedListener {
        var processJob: Job? = null
        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            // Swallows exactly one callback after onCreateView, the one caused by the initial
            // selection, and then re-enables handling.
            if(doNotCallMobilityListener) { doNotCallMobilityListener = false; return }
            mobilityAdapter?.also { adapter ->
                adapter.getItem(position)?.also { descriptor ->
                    processJob?.safeCancel()
                    // An earlier job still running is cancelled first, so only the latest choice
                    // finishes the rebuild and clears busy.
                    processJob = launchUI {
                        busy(true)
                        model.cor.withContext { model.updateMobility(descriptor) }
                        // Skipped when the fragment's view is already gone.
                        this@OnCallSettingsFragment.view?.also { setupMobilitySpinner(it) }  // just rebuild the view based on the current model status
                        busy(false)
                    }
                }
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>) {
        }
    }

    private var mobilityAdapter: MobilityAdapter? = null

    /**
     * Wraps a UnitDescriptor for the list. A missing unit name becomes an empty caption, and by
     * default only units that are not full are enabled.
     */
    private class MusUnitDescriptor(unit: UnitDescriptor, endAnnotation: String = "", isEnabled: Boolean = !unit.isFull):
        MusListFragment.MusListDataItem(caption = unit.unitName ?: "", endAnnotation, isEnabled) {

        val unitId = unit.unitId
    }
}
