/*
 * Feeds a RecyclerView with dashboard task cells, each showing an incident or a message. The
 * adapter keeps its own copy of the task list, replaced on the main thread by setTasks, and
 * redraws every cell when the configuration store fires its organisation config update event;
 * destroy must be called to drop that subscription. Each holder binds one task and passes taps,
 * with the position from its last bind, to the listener.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.dashboard

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.dashboard.data_structs.TaskDescriptor
import ae.mivovio.staysafe.stayathome.utils.distance.DistanceUtils
import ae.mivovio.staysafe.stayathome.utils.image_cache.ImageCache
import ae.mivovio.staysafe.stayathome.utils.locale.Localisation
import ae.mivovio.staysafe.stayathome.utils.strings.orIfNullOrEmpty
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.time.TextCalc
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.applanga.android.Applanga

/**
 * The tasks argument only seeds the list; its items are copied in by setTasks.
 */
class SynopsisListAdapter(private val context: Context, private val imageCache: ImageCache, tasks: ArrayList<TaskDescriptor>) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    interface OnListItemSelectedListener
    {
        fun onSelected(index: Int, taskDescriptor: TaskDescriptor?)
    }

    /**
     * Optional; taps do nothing while it is null.
     */
    var itemSelectedListener: OnListItemSelectedListener? = null

    /**
     * Kept as a field because the same object must be passed to unregister in destroy.
     */
    private val orgConfigsCallback = object: Runnable { override fun run() { JobManager.runMain { notifyDataSetChanged() } } }

    private val tasks = ArrayList<TaskDescriptor>()

    /**
     * Read once at construction, so a later unit change shows only in a new adapter.
     */
    private val systemUnit = Localisation.getUnitSystemVerb()

    init {
        ConfigurationStore.getInstance().registrar.register("OrgConfigUpdatedEvent", orgConfigsCallback)
        // Here the argument shadows the property; the copy runs in a job given to
        // JobManager.runMain, so itemCount may be zero until that job runs.
        setTasks(tasks)
    }

    fun destroy() {
        ConfigurationStore.getInstance().registrar.unregister("OrgConfigUpdatedEvent", orgConfigsCallback)
    }

    fun setTasks(tasks: ArrayList<TaskDescriptor>)
    {
        // Clearing, copying and notifying run together on the main thread, so the list the
        // RecyclerView reads is only changed there.
        JobManager.runMain {
            Log.d(LOG_TAG, "set tasks")
            this.tasks.clear()
            this.tasks.addAll(tasks)
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.one_synopsis_cell, parent, false)
        return Holder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        // A position past the end is logged as a should-never-happen error instead of throwing.
        if(position < itemCount && tasks.isNotEmpty()) {
            val holder = holder as Holder
            val data = tasks[position]
            holder.setWithData(data).setIndex(position)
        }
        else
            Log.wtf(LOG_TAG, "Bind view holder $position when size is $itemCount")
    }

    override fun getItemCount(): Int
    {
        return tasks.size
    }

    /** The count of message tasks in the list, for the dashboard's messages badge. */
    fun messagesCount(): Int = tasks.count { it.type == TaskDescriptor.Type.MESSAGE }

    private inner class Holder(parent: View) : RecyclerView.ViewHolder(parent), View.OnClickListener
    {
        private val icon: ImageView
        private val time: TextView
        private val dist: TextView
        private val kind: TextView
        private val details: TextView
        private val ptp: ImageView
        private val caller: TextView

        private var task: TaskDescriptor? = null
        private var index: Int = 0

        // Sets the timestamp text, then the rest by task type; a zero or negative timestamp shows
        // the unknown time string. Returns the holder so setIndex can be chained.
        fun setWithData(taskDescriptor: TaskDescriptor): Holder
        {
            task = taskDescriptor
            val ts = taskDescriptor.timeStamp
            Applanga.setText(time, if(ts > 0)
                TextCalc.timeAgo(time.context, taskDescriptor.timeStamp)
            else
                Applanga.getStringNoDefaultValue(context, R.string.unknownTime))

            // Any other type sets none of these views, so they keep what the recycled cell last
            // showed.
            when (task?.type) {
                TaskDescriptor.Type.INCIDENT -> {
                    // A null icon URI is passed to the cache as null.
                    imageCache.add(taskDescriptor.iconUri?.toString(), icon)
                    // Metres are formatted in the unit system read when the adapter was built.
                    Applanga.setText(dist, DistanceUtils.distanceText(context.resources, Localisation.UnitSystem.fromUnitSystemVerb(systemUnit), taskDescriptor.distanceMeters))
                    Applanga.setText(kind, taskDescriptor.description)
                    ptp.visibility = if (taskDescriptor.hasIncidentWaypoints) View.VISIBLE else View.GONE
                    // A null or empty location name is shown as a single space.
                    Applanga.setText(details, taskDescriptor.locationDisplayName.orIfNullOrEmpty(" "))
                }
                (TaskDescriptor.Type.MESSAGE) -> {
                    icon            .setImageResource(R.drawable.dash_message_icon)
                    Applanga.setText(dist, "")
                    Applanga.setText(kind, taskDescriptor.messageHeader)
                    Applanga.setText(details, taskDescriptor.messageBody)
                    ptp.visibility = View.GONE
                }
                else -> {}
            }

            // When contacts are not to be shown, the caller view keeps its visibility from the
            // layout or a previous bind.
            if(PermissionProfileResolver.shouldDisplayContactsOnDashboards()){
                if (taskDescriptor.callerName.isNullOrBlank()) {
                    caller.visibility =  View.GONE
                }
                else {
                    Applanga.setText(caller, taskDescriptor.callerName)
                    caller.visibility =  View.VISIBLE
                }
            }

            return this
        }

        // The stored index is the position at bind time, so after list changes without a rebind a
        // tap reports that older position.
        fun setIndex(index: Int): Holder
        {
            this.index = index
            return this
        }

        override fun onClick(view: View)
        {
            itemSelectedListener?.onSelected(index, task)
        }

        init {
            // Views are looked up once per holder, and the whole cell is made clickable.
            icon = parent.findViewById(R.id.incidentKindImage)
            time = parent.findViewById(R.id.synopsisListTime)
            dist = parent.findViewById(R.id.synopsisListDist)
            kind = parent.findViewById(R.id.synopsisListItemKind)
            ptp = parent.findViewById(R.id.synopsisCellPointToPointIndicator)
            details = parent.findViewById(R.id.synopsisListItemDetails)
            caller = parent.findViewById(R.id.synopsisListCallerName)

            parent.setOnClickListener(this)
        }
    }

    companion object
    {
        private const val LOG_TAG = "SynopsisAdapter"
    }
}
