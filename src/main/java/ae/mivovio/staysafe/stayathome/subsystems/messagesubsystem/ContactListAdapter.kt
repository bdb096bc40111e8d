/*
 * Serves a list view from filteredData, which is filled either directly by setData or by
 * ListFilter. ListFilter asks the listener for candidates and keeps only those matching the search
 * text. Both paths replace the list through JobManager.runMain. getView binds one row per item and
 * loads avatars through ImageCache by callback. It tags each avatar view with its pending job so
 * that a recycled row can drop the job. Call destroy when the adapter is finished with so the
 * cache is released.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessageContactDescriptor
import ae.mivovio.staysafe.stayathome.utils.bitmap.BitmapUtils
import ae.mivovio.staysafe.stayathome.utils.image_cache.ImageCache
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.applanga.android.Applanga
import java.util.concurrent.ConcurrentHashMap

/**
 * Adapter to populate contact list in a list view.
 *
 *
 * This adapter handles both loading image assets
 * and filtering through contacts.
 *
 *
 * Contact data request is issued through a listener.
 * This listener is responsible to provide all the data
 * and simply let this adapter filter them out.
 */
class ContactListAdapter(private val context: Context) : BaseAdapter(), Filterable {

    /**
     * Without a listener, every filter pass produces an empty list.
     */
    private var dataRequestListener: OnRequestForDataListener? = null
    /**
     * When set, rows use the verbose layout and always show searchValue as the label.
     */
    private var verboseResults = false
    fun destroy() {
        imageCache.destroy()
    }

    /**
     * Defaults to a no-op and is invoked only when the X button is shown.
     */
    var onUserRemoveClickListener: (MessageContactDescriptor) -> Unit  = { _ -> }

    /**
     * Changed only inside JobManager.runMain, which setData and publishResults both use.
     */
    private val filteredData = ArrayList<MessageContactDescriptor>()
    /**
     * Avatars are requested from this cache, with their size capped by the maxAvatarSize
     * dimension.
     */
    private val imageCache = ImageCache(context, 1048576).setLargestVertex(context.resources.getDimension(R.dimen.maxAvatarSize).toInt())
    private var showXButton = true
    private val filter: Filter = ListFilter()

    /**
     * This setter and the two below return the adapter so calls can be chained.
     */
    fun setDataRequestListener(dataRequestListener: OnRequestForDataListener): ContactListAdapter = this.apply {
        this.dataRequestListener = dataRequestListener
    }

    fun showXButton(show: Boolean): ContactListAdapter = this.apply {
        showXButton = show
    }

    fun setVerboseResults(verboseResults: Boolean): ContactListAdapter = this.apply {
        this.verboseResults = verboseResults
    }

    /**
     * Shows the collection exactly as given, without applying the current filter text.
     */
    fun setData(data: Collection<MessageContactDescriptor>) {
        JobManager.runMain {
            filteredData.clear()
            filteredData.addAll(data)
            notifyDataSetChanged()
        }
    }


    override fun getCount(): Int = filteredData.size


    override fun getItem(position: Int): MessageContactDescriptor = filteredData[position]


    /**
     * Ids are positions, so they change whenever the list contents change.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * putIfAbsent gives each new URI the current map size as its number, so the first URI seen
     * gets 0 and the second gets 1. A repeated URI keeps its first number.
     */
    private val ids = ConcurrentHashMap<String, Int>()

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        val convView = convertView ?: View.inflate(
            context, 
            if (verboseResults) R.layout.message_contacts_verbose_line_layout
            else R.layout.message_contacts_line_layout,
            null
        )

        // Get bitmap from cache or from asset.
        val avatar = convView.findViewById<ImageView>(R.id.messageContactListAvatar)
        // A recycled row may still carry the job for its previous item. Removing that job keeps a
        // late bitmap from painting the old avatar into this row.
        avatar.tag?.also {
            imageCache.removeByBitmapDescriptor(it as ImageCache.BitmapJobDescriptor)
        }

        val item = getItem(position)

        if (item.iconUri.isNotEmpty()) {

            // Numeric id per icon URI, used for logging requests.
            ids.putIfAbsent(item.iconUri, ids.size)
            Log.d("ContactListAdapter", "Req: ${ids[item.iconUri]} --> ${item.searchValue}")

            // The callback keeps this row's avatar view, so the bitmap lands in the view that was
            // bound when the request was made.
            val imageCacheCallback = object: ImageCache.OnBitmapReady {
                    override fun onBitmapReady(name: String, bitmap: Bitmap?) {
                        Log.d("ContactListAdapter", "put: ${ids[item.iconUri]} --> ${item.searchValue}")
                        populateUserBitmap(avatar, bitmap)
                    }
            }

            // Remember the pending job so it can be cancelled when the view is recycled.
            avatar.tag = ImageCache.BitmapJobDescriptor(imageCacheCallback)

            // Add job.
            imageCache.add(item.iconUri, imageCacheCallback)
        }
        else {

            // With no icon URI, users and groups get a placeholder drawable and any other type
            // hides the avatar.
            if (item.type == MessageContactDescriptor.Type.USER) {
                avatar.setImageResource(R.drawable.ic_message_contact_person)
            }
            else if (item.type == MessageContactDescriptor.Type.GROUP) {
                avatar.setImageResource(R.drawable.ic_message_contact_group)
            }
            else {
                avatar.visibility = View.INVISIBLE
            }
        }

        // Set user name.
        Applanga.setText(convView.findViewById<TextView>(R.id.messageContactListName),
                    if (verboseResults) {
                        item.searchValue
                    }
                    else {
                        // In compact mode only a user with a non-empty name shows that name. A
                        // group, or a user named "", shows searchValue instead.
                        if (item.type != MessageContactDescriptor.Type.USER || item.name.isEmpty()) {
                            item.searchValue
                        }
                        else item.name
                    })

        // Set delete icon button.
        convView.findViewById<View>(R.id.messageContactListDeleteUserButton).let { btn ->
            btn.visibility = if (showXButton) View.VISIBLE else View.GONE

            // The click handler captures the item bound here, so the callback receives that item.
            if (showXButton) {
                btn.setOnClickListener { onUserRemoveClickListener(item) }
            }
        }

        return convView
    }


    /**
     * Populate user bitmap.
     */
    private fun populateUserBitmap(imageView: ImageView, userBitmap: Bitmap?) {

        // A null bitmap is only logged, and the view keeps whatever image it already had.
        if (userBitmap != null) {
            val resources = context.resources

            // To ensure a circular avatar.
            val maxSize = resources
                    .getDimension(R.dimen.messageContactAvatarDiameter).toInt()
            val avatarBackgroundColour = ContextCompat.getColor(context, R.color.white_four)

            // Masks the bitmap with a white circle the size of the avatar diameter over the
            // background colour, inset by the X and Y padding.
            imageView.setImageBitmap(BitmapUtils.mask(
                    userBitmap,
                    avatarBackgroundColour,
                    resources.getDimension(R.dimen.messageContactAvatarXPadding).toInt(),
                    resources.getDimension(R.dimen.messageContactAvatarYPadding).toInt(),
                    BitmapUtils.circleOfColour(maxSize, maxSize, Color.WHITE)
            ))
        }
        else {
            Log.d(LOG_TAG, "Bit map is empty")
        }
    }


    /**
     * Return list filter used for filtering.
     *
     */
    override fun getFilter(): Filter = filter


    /**
     * Interface to be implemented by user in case they
     * want to filter for data to be received.
     *
     */
    interface OnRequestForDataListener {
        /**
         * Returns the candidates for the search text, or null. The adapter then does its own
         * matching on searchValue.
         */
        fun requestForData(searchTerms: String): List<MessageContactDescriptor>?
    }


    /**
     * List filter subclass.
     *
     */
    inner class ListFilter : Filter() {
        override fun performFiltering(charSequence: CharSequence?): FilterResults {

            // A null constraint yields an empty list, which clears the displayed contacts.
            val listenerResults = if(null == charSequence) listOf<MessageContactDescriptor>()
            else {
                val searchTerms = charSequence.toString()
                // Matching is a case-insensitive substring test on searchValue, so "ann" matches
                // "Joanne". A null listener or null result yields an empty list.
                dataRequestListener?.requestForData(searchTerms)?.filter {
                    it.searchValue.contains(searchTerms, true)
                } ?: listOf()
            }

            return FilterResults().also {
                it.values = listenerResults
                it.count = listenerResults.size
            }
        }


        override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults) {

            JobManager.runMain {

                (filterResults.values as? List<*>)?.mapNotNull {
                    it as? MessageContactDescriptor
                }?.let { filteredContacts ->
                    filteredData.apply {
                        clear()
                        addAll(filteredContacts)
                    }
                    notifyDataSetChanged()
                }
            }
        }
    }

    companion object {
        const val LOG_TAG = "ContactListAdapter"
    }
}
