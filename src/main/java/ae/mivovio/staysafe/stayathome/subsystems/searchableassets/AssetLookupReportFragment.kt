/*
 * Shows a form for reporting an asset, with its avatar and name, a location prefilled from the
 * device's best fix and turned into an address, a time prefilled with now, and a free-text
 * description. setupView wires the views once after inflation and keeps the chosen values in
 * pickedTime and pickedAddress. The send button packs those values into an AssetDataLogReportItem
 * and runs the report as a background job through the model's item interface. busy toggles the
 * spinner around that job, and the done callback either closes the screen with a success toast or
 * shows a connection error toast.
 */
package ae.mivovio.staysafe.stayathome.subsystems.searchableassets

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.location.LocationFacade
import ae.mivovio.staysafe.stayathome.subsystems.searchableassets.model.AssetDataLogReportItem
import ae.mivovio.staysafe.stayathome.subsystems.searchableassets.model.AssetLookupDetailsItem
import ae.mivovio.staysafe.stayathome.subsystems.searchableassets.model.AssetLookupModel
import ae.mivovio.staysafe.stayathome.ui.buildingblocks.datetimepickers.DateAndTimePickers
import ae.mivovio.staysafe.stayathome.ui.screens.CustomArgsFragment
import ae.mivovio.staysafe.stayathome.ui.utils.KeyboardUtils
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.exceptions.CaughtException
import ae.mivovio.staysafe.stayathome.utils.location.AddressLine
import ae.mivovio.staysafe.stayathome.utils.location.LocationResolver
import ae.mivovio.staysafe.stayathome.utils.location.presentAsFixedPoint
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.graphics.drawable.Drawable
import android.location.Address
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.applanga.android.Applanga

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class AssetLookupReportFragment : CustomArgsFragment() {

    private lateinit var holder: Holder
    var assetAvatarDrawable: Drawable? = null
    var model: AssetLookupModel? = null
    private lateinit var locationResolver: LocationResolver

    /**
     * Read lazily on first access, so if model is still null at that moment this stays null for
     * the life of the fragment.
     */
    internal val assetData: AssetLookupDetailsItem? by lazy {
        model?.itemInterface?.assetData
    }
    /**
     * Evaluated once per fragment instance, and it gates both the time picker and the location
     * field.
     */
    internal val canModifyTimeAndData: Boolean by lazy {
        PermissionProfileResolver().isAllowedToModifyTimeOrLocationAssetLogUpdate()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // If the layout root is not a ViewGroup, this returns null and setupView never runs. Setup
        // is launched as a coroutine because it suspends while waiting for a location.
        return (inflater.inflate(R.layout.asset_lookup_report_layout, container, false) as? ViewGroup)?.also { viewGroup ->
            launchUI {
                setupView(true, viewGroup)
            }
        }
    }

    /**
     * Returns false when there is no activity or the model has no asset data, and returns true
     * otherwise. With isFirstInit false it wires nothing and returns true. holder is assigned only
     * after these checks, so busy must not run before setup succeeds.
     */
    internal suspend fun setupView(isFirstInit: Boolean, view: ViewGroup): Boolean {
        val activity = this.activity ?: return false
        if (!isFirstInit) {
            return true
        }

        locationResolver = LocationResolver(activity)
        val assetData = model?.itemInterface?.assetData ?: return false
        holder = Holder(view)

        holder.assetAvatar.setImageDrawable(assetAvatarDrawable)
        Applanga.setText(holder.assetName, assetData.displayName)

        withContext(Dispatchers.Default) {
            // Waits off the main thread with 3_000 as the limit. If the result is null, the
            // location field stays empty and pickedAddress stays null.
            LocationFacade.get(activity).bestLocation(3_000)
        }?.also { location ->
            val address = suspendCoroutine<Address?> { continuation ->
                locationResolver.resolve(location) { resolved -> continuation.resume(resolved) }
            } ?: with(Address(Locale.getDefault())) {
                // When geocoding returns no address, a fallback Address is built at the fix's
                // coordinates, with the fixed-point text as its only line.
                latitude = location.latitude
                longitude = location.longitude
                setAddressLine(0, location.presentAsFixedPoint())
                return@with this
            }
            Applanga.setText(holder.locationSpec, AddressLine(address).asString())
            pickedAddress = address
        }

        val pickers = DateAndTimePickers(activity)
        val now = GregorianCalendar()
        // The time defaults to now, so a report sent without opening the picker still carries a
        // timestamp.
        pickedTime = now
        Applanga.setText(holder.timeSpec, pickers.format(now))
        holder.timeSpec.setOnClickListener {
            // Without the permission, clicks are ignored and the default time stays.
            if (canModifyTimeAndData) {
                pickers.startDateAndTimePicker { calendar ->
                    Applanga.setText(holder.timeSpec, pickers.format(calendar))
                    pickedTime = calendar
                }
            }
        }

        holder.locationSpec.let {
            it.isEnabled = canModifyTimeAndData
            // Suggestions appear after 3 typed characters. Only choosing a suggestion replaces
            // pickedAddress, so free text that is typed but not chosen is not sent.
            it.threshold = 3
            it.setAdapter(holder.adapter)
            it.setOnItemClickListener { _, _, position, _ ->
                val address = holder.adapter.getItem(position)
                Applanga.setText(holder.locationSpec, address.asString())
                pickedAddress = address.address
            }
        }

        holder.sendButton.setOnClickListener {
            busy(true)
            // The values are captured at click time, so edits made while the job runs do not
            // change what is sent.
            val item = AssetDataLogReportItem(
                    pickedAddress,
                    pickedTime?.timeInMillis,
                    holder.assetReport.text.toString()
            )
            JobManager.submit(
                    Runnable {
                        // This runs on the job's thread, and any exception thrown here reaches
                        // OnDone as a failure.
                        val reportedAsset = this@AssetLookupReportFragment.assetData
                        model?.itemInterface?.reportAsset(reportedAsset, item)?.also { reportRetcode ->
                            // A successful report must also make the asset's details fetchable again
                            if (reportRetcode.isSuccess && model?.itemInterface?.getAssetDetailsForAssetId(reportedAsset?.assetId?.toLong()) == null) {
                                throw CaughtException("ReportFailure")
                            } else if (!reportRetcode.isSuccess) {
                                // A failure code rethrows its own exception wrapped when it has
                                // one, and a generic failure otherwise.
                                reportRetcode.exception?.also { e ->
                                    throw CaughtException(e)
                                } ?: throw CaughtException("ReportFailure")
                            }
                        } ?: throw CaughtException("ReportFailure")
                    },
                    "Report asset",
                    JobManager.OnDone { exception ->
                        busy(false)
                        // OnDone is delivered on the main looper passed below, so it may touch
                        // views. A null exception means the report succeeded.
                        if (null == exception) {
                            Toast.makeText(activity, R.string.sent_successfully, Toast.LENGTH_LONG).show()
                            KeyboardUtils.hideKeyboard(activity)
                            fragmentManager?.popBackStack()
                        } else {
                            Toast.makeText(activity, R.string.connectionError, Toast.LENGTH_LONG).show()
                        }
                    },
                    Looper.getMainLooper()
            )
        }
        return true
    }

    /**
     * pickedAddress is null when no fix was found and no suggestion was chosen, and it is passed
     * to the report item as is.
     */
    internal var pickedTime: Calendar? = null
    internal var pickedAddress: Address? = null


    internal fun busy(busy: Boolean) {
        holder.busyView.visibility = if (busy) View.VISIBLE else View.GONE
        // INVISIBLE keeps the button's space in the layout, so the spinner swap does not shift
        // other views.
        holder.sendButton.visibility = if (busy) View.INVISIBLE else View.VISIBLE
        holder.sendButton.isEnabled = !busy
    }

    /**
     * Each lookup asserts with !! that the id exists in the inflated layout, so a missing view
     * throws when Holder is built. The adapter supplies the location suggestions.
     */
    private class Holder(view: View) {
        val assetAvatar = view.findViewById<ImageView>(R.id.assetLookupReportAssetAvatar)!!
        val assetName = view.findViewById<TextView>(R.id.assetLookupReportAssetName)!!
        val locationSpec = view.findViewById<AutoCompleteTextView>(R.id.assetLookupReportLocationName)!!
        val timeSpec = view.findViewById<TextView>(R.id.assetLookupReportTimeName)!!
        val assetReport = view.findViewById<EditText>(R.id.assetLookupReportDescription)!!
        val busyView = view.findViewById<ProgressBar>(R.id.assetLookupReportBusySpinner)!!
        val sendButton = view.findViewById<ImageButton>(R.id.assetLookupReportSaveButton)!!
        val adapter = GeoCoderAutoCompleteAdapter(view.context)
    }
}
