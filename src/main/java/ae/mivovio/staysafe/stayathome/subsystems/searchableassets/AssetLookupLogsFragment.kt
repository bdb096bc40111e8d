/*
 * Shows the actions logged for the selected asset, either as a list or as a placeholder message
 * when there are none. On view creation the fragment builds the list from the model's current
 * asset data, then registers a change listener that rebuilds it whenever the item changes, and
 * unregisters that listener in onDestroyView. The nested adapter picks one of two row layouts from
 * each action's type id. It binds formatted time and date, loads icons through the shared image
 * cache, and hides any text field left blank.
 */
package ae.mivovio.staysafe.stayathome.subsystems.searchableassets

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.subsystems.searchableassets.model.AssetAction
import ae.mivovio.staysafe.stayathome.subsystems.searchableassets.model.AssetLookupDetailsItem
import ae.mivovio.staysafe.stayathome.ui.utils.PixCalc
import ae.mivovio.staysafe.stayathome.utils.image_cache.ImageCache
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Asset Lookup screen tab that displays the activities logged for the selected asset.
 */
class AssetLookupLogsFragment : AssetLookupOneTabFragment() {

    /**
     * Handle returned by the change listener's register call and handed back to unregister in
     * onDestroyView; it stays null when the model or its listener is absent.
     */
    private var registrarHandle: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.asset_lookup_logs_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing model or missing asset data falls back to an empty array, so the placeholder
        // is shown instead of the list.
        setupView(view, model?.itemInterface?.assetData?.assetActions ?: arrayOf())

        // setupView touches views, so each change notification is posted to the main thread
        // through JobManager.postMain rather than run in the callback directly.
        registrarHandle =
                model?.itemInterface?.changeListener?.register { item: AssetLookupDetailsItem? ->
                    JobManager.postMain {
                        setupView(view, item?.assetActions ?: arrayOf())
                    }
                }
    }

    override fun onDestroyView() {
        // Uses the handle saved in onViewCreated, so registration and unregistration pair up
        // across each view lifetime.
        model?.itemInterface?.changeListener?.unregister(registrarHandle)
        super.onDestroyView()
    }

    /**
     * Use the UI components in the given view to show what's in the given array.
     */
    private fun setupView(
        view: View,
        data: Array<AssetAction>
    ) {
        val recycler = view.findViewById<RecyclerView>(R.id.assetLookupLogList)
        val placeholder = view.findViewById<TextView>(R.id.assetLookupLogPlaceholder)

        // With no actions the list is hidden and the placeholder shows the localized no-activity
        // text.
        if (data.isEmpty()) {
            recycler.visibility = View.GONE
            placeholder.visibility = View.VISIBLE
            placeholder.setText(getStr(R.string.assetLookupLogNoActivityForAsset))

        } else {
            placeholder.visibility = View.GONE
            recycler.visibility = View.VISIBLE

            // Every call installs a fresh layout manager and adapter, so a data change rebuilds
            // the whole list rather than updating rows in place.
            recycler.setHasFixedSize(false)
            recycler.layoutManager = LinearLayoutManager(view.context)
            recycler.adapter = LogAdapter(view.context, data, imageCache)
        }
    }

    /**
     * Wraps the log list RecyclerView looked up from a given view.
     */
    data class Holder(
        val recycler: RecyclerView
    ) {
        constructor(
            view: View
        ): this(
            view.findViewById<RecyclerView>(R.id.assetLookupLogList))
    }

    class LogAdapter(
        val context: Context,
        val data: Array<AssetAction>,
        val imageCache: ImageCache?
    ) : RecyclerView.Adapter<LogAdapter.ViewHolder>() {

        companion object {
            /**
             * View type ids returned by getItemViewType and tested in onCreateViewHolder:
             * INCIDENT_KIND is 0 and TEXT_KIND is 1.
             */
            private const val INCIDENT_KIND = 0
            private const val TEXT_KIND = INCIDENT_KIND + 1

            // Action type ids in this range are shown as incidents
            private const val ASSET_LOOKUP_ACTION_TYPE_MIN_INCIDENT = 1
            private const val ASSET_LOOKUP_ACTION_TYPE_MAX_INCIDENT = 7
        }

        /**
         * Both formatters use the device's default locale; time is 24-hour, so an action at 2:05
         * pm shows as 14:05, and the date uses a two-digit year.
         */
        private val timeFormatter = SimpleDateFormat("HH:mm", Locale.getDefault())
        private val dateFormatter = SimpleDateFormat("dd/MM/yy", Locale.getDefault())
        /**
         * Lazy, so PixCalc is created only when the first incident icon arrives; 20 dp is
         * converted to pixels and used as a square bound.
         */
        private val incidentIconSize by lazy { PixCalc(context).dpIntLambda(20) }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Any viewType other than INCIDENT_KIND gets the text layout and a TextItem holder.
            val inflated = View.inflate(parent.context!!, if (viewType == INCIDENT_KIND)
                R.layout.asset_lookup_log_incident_type
            else
                R.layout.asset_lookup_log_text_type, null) as ViewGroup

            return if (viewType == INCIDENT_KIND)
                Incident(inflated)
            else
                TextItem(inflated)
        }

        abstract class ViewHolder(
            val view: ViewGroup
        ) : RecyclerView.ViewHolder(view) {

            /**
             * Each subclass lists its own text views so onBindViewHolder can hide blank ones
             * without knowing the row kind.
             */
            abstract val textViews: List<TextView>
            val avatarView: ImageView = view.findViewById(R.id.assetLookupLogItemAvatar)
            /**
             * Set on bind for incident rows only; the asynchronous icon callback compares against
             * it to detect a recycled holder.
             */
            var data: AssetAction? = null
        }

        class Incident(
            view: ViewGroup) : ViewHolder(view) {

            /**
             * The drawable goes at the start of the title text; setCompoundDrawablesRelative uses
             * the drawable's existing bounds, so they must be set before assignment.
             */
            var incidentDrawable: Drawable? = null
                set(value) {
                    field = value

                    titleView.setCompoundDrawablesRelative(value, null, null, null)
                }

            val titleView: TextView = view.findViewById(R.id.assetLookupLogIncidentTitle)
            val addressView: TextView = view.findViewById(R.id.assetLookupLogIncidentAddress)
            val descriptionView: TextView = view.findViewById(R.id.assetLookupLogIncidentDescription)
            val dateView: TextView = view.findViewById(R.id.assetLookupLogIncidentDate)
            val timeView: TextView = view.findViewById(R.id.assetLookupLogIncidentTime)
            override val textViews = listOf(titleView, addressView, descriptionView, dateView, timeView)
        }

        class TextItem(
            view: ViewGroup) : ViewHolder(view) {

            val titleView: TextView = view.findViewById(R.id.assetLookupLogTextTitle)
            val addressView: TextView = view.findViewById(R.id.assetLookupLogTextAddress)
            val dateView: TextView = view.findViewById(R.id.assetLookupLogTextDate)
            val timeView: TextView = view.findViewById(R.id.assetLookupLogTextTime)
            override val textViews = listOf(titleView, addressView, dateView, timeView)
        }

        override fun getItemCount(): Int = data.size
        /**
         * Type ids 1 through 7 inclusive are incidents: 7 yields INCIDENT_KIND, while 0 or 8
         * yields TEXT_KIND.
         */
        override fun getItemViewType(position: Int): Int {
            val actionTypeId = data[position].actionTypeId
            return if (actionTypeId >= ASSET_LOOKUP_ACTION_TYPE_MIN_INCIDENT
                    && actionTypeId <= ASSET_LOOKUP_ACTION_TYPE_MAX_INCIDENT)
                INCIDENT_KIND
            else
                TEXT_KIND
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = data[position]

            val time = timeFormatter.format(item.actionTime)
            val date = dateFormatter.format(item.actionTime)

            // The avatar icon is requested for both row kinds.
            imageCache?.add(item.actionIconUrl, holder.avatarView)

            if (holder is Incident) {
                holder.data = item

                holder.titleView.setText(item.incidentKindDesc)
                // The cache callback may arrive after the holder has been rebound; if the holder's
                // current icon URL differs from this item's, the result is dropped so a stale icon
                // is not shown.
                imageCache?.add(item.incidentKindIconUrl) { _, bitmap ->
                    if (holder.data?.incidentKindIconUrl != item.incidentKindIconUrl)
                        return@add

                    // A null bitmap clears any icon left over from a previous binding of this
                    // holder.
                    holder.incidentDrawable = if (bitmap != null) {
                        BitmapDrawable(holder.titleView.context.resources, bitmap).apply {
                            setBounds(Rect(0, 0, incidentIconSize, incidentIconSize))
                        }
                    } else
                        null
                }

                holder.addressView.setText(item.street)
                holder.descriptionView.setText(item.actionDescription)
                holder.timeView.setText(time)
                holder.dateView.setText(date)
            } else if (holder is TextItem) {
                // Text rows use the action's comments as their title, not an incident description.
                holder.titleView.setText(item.comments)
                holder.addressView.setText(item.street)
                holder.timeView.setText(time)
                holder.dateView.setText(date)
            }

            // This runs on every bind, so fields hidden for one item become visible again when the
            // holder is reused for an item whose text is present.
            for (tv in holder.textViews)
                tv.visibility = if (tv.text.isNullOrBlank())
                    View.GONE
                else
                    View.VISIBLE
        }
    }
}
