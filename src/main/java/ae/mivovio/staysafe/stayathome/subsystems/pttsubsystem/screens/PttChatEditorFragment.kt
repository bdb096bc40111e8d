/*
 * A fragment that creates or edits a push-to-talk group: the user enters a name, searches for
 * users through an autocomplete field and collects members in a list sorted by name before saving.
 * Search runs through UserFilter, which calls the model's getUsers on the filter's worker thread.
 * UserSearchAdapter drops the current user and members already added from the results, and picking
 * a result moves it into AddedUserAdapter. Saving validates the form, runs model.addGroup off the
 * main thread and, on success, passes the edited descriptor to onDone and pops the back stack. The
 * save and search busy flags share one progress bar.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttChannelQueryDesc
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttChatDescriptor
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttEditedGroupDescriptor
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttIncidentDescriptor
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttStream
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttUserDescriptor
import ae.mivovio.staysafe.stayathome.ui.screens.CustomArgsFragment
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.image_cache.ImageCache
import ae.mivovio.staysafe.stayathome.utils.threading.JMCoroutines
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

import com.applanga.android.Applanga

class PttChatEditorFragment : CustomArgsFragment() {

    /**
     * The stream being edited. A PttChatDescriptor supplies the existing members, the creator and
     * the groupId, and a PttIncidentDescriptor supplies members from its channel query. Null or
     * any other type is treated as a new group with no members.
     */
    var chat: PttStream? = null
    /**
     * Receives the edited descriptor after a successful save, and null on cancel or when the view
     * is destroyed first. callOnDone replaces it after one call, so the caller hears at most once
     * per assignment.
     */
    var onDone: (PttEditedGroupDescriptor?) -> Unit = {}
    /**
     * Optional; when null, every avatar keeps the default drawable.
     */
    var imageCache: ImageCache? = null
    /**
     * If still null, onCreateView fills it from PttModel.getInstance().chatEditorApi.
     */
    var model: PttModel.GroupEditorApi? = null
    /**
     * True while addGroup runs; it also blocks repeated taps on Save.
     */
    private var busy = false
        set(value) {
            field = value
            showBusy()
        }
    // Set by UserFilter's onBusy, from the filter's worker thread.
    private var searchBusy = false
        set(value) {
            field = value
            showBusy()
        }
    /**
     * Assigned in onCreateView; showBusy and validate need it to be set first.
     */
    private lateinit var holder: Holder

    /**
     * Posted to the main thread. The posted block reads busy and searchBusy when it runs, not the
     * values just set.
     */
    private fun showBusy() {
        JobManager.runMain { holder.busy.visibility = if (busy || searchBusy) View.VISIBLE else View.GONE }
    }

    /**
     * False only for a PttChatDescriptor whose creator is the current user, so incidents are
     * always read-only. It is lazy, so a later change to chat does not update it.
     */
    private val readOnlyMode: Boolean by lazy {
        if (chat is PttChatDescriptor) {
            (chat as PttChatDescriptor).creatorId != ConfigurationStore.getInstance().userId
        } else true
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Returns no view when the fragment is not attached to an activity.
        val act = activity ?: return null
        val model = this.model ?: PttModel.getInstance().chatEditorApi.also {
            this.model = it
        }
        val rootView = inflater.inflate(R.layout.ptt_new_chat_layout, container, false)
        holder = Holder(rootView)
        // The exclusion lambda runs on each publish, so members added since the last search are
        // left out of new results.
        holder.groupMembersAutoComplete.setAdapter(UserSearchAdapter(act, model) {
            holder.membersAdapter.data.map { d -> d.id }.toSet()
        })
        // Filtering starts only once at least three characters are typed.
        holder.groupMembersAutoComplete.threshold = 3
        // position indexes the search adapter's current data. Clearing the text afterwards hides
        // the dropdown for the next search.
        holder.groupMembersAutoComplete.setOnItemClickListener { _, _, position, _ ->
            holder.membersAdapter.add(holder.autoCompleteAdapter.data[position])
            Applanga.setText(holder.groupMembersAutoComplete, "")
        }

        // IME Next moves focus to the member list. Other actions return false and keep their
        // default handling.
        holder.groupMembersAutoComplete.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                v.clearFocus()
                holder.groupMembersList.requestFocus()
                true
            } else false
        }

        // This is called from performFiltering on the filter's worker thread, and showBusy posts
        // the visibility change to the main thread.
        holder.autoCompleteAdapter.filter.onBusy = {
            searchBusy = it
        }

        // This adapter must be installed before Holder.membersAdapter is read, because that getter
        // casts the list's adapter.
        holder.groupMembersList.adapter = AddedUserAdapter(act, imageCache)
        holder.groupMembersList.emptyView = rootView.findViewById(R.id.pttNewChatEmptyListPlaceholder)

        // Null for incidents and new chats, which leaves groupId and creatorId null.
        val chatDescriptor = chat as? PttChatDescriptor

        // A missing channelQueryDesc or member list gives null here, which the check below treats
        // as empty.
        val users: List<PttUserDescriptor>? = if (chat is PttChatDescriptor) (chat as PttChatDescriptor).groupMembers else
            if (chat is PttIncidentDescriptor) (chat as PttIncidentDescriptor).channelQueryDesc?.pttGroupMembers?.map {
                userDescriptor(it)
            } else emptyList()

        // Name, read-only state and buttons are applied for incidents and when there are existing
        // members. A new chat keeps the layout's defaults.
        if (!users.isNullOrEmpty() || chat is PttIncidentDescriptor) {

            // The data setter stores its own copy, sorted by displayName.
            holder.membersAdapter.data = ArrayList(users.orEmpty())
            holder.membersAdapter.creatorId = chatDescriptor?.creatorId

            // An incident shows as name plus id in parentheses, for example "Flood (42)".
            Applanga.setText(holder.groupNameTextView, if (chat is PttIncidentDescriptor)
                (chat as PttIncidentDescriptor).run {
                    "$name ($incidentId)"
                } else chat?.name ?: "")

            holder.groupNameTextView.isEnabled = !readOnlyMode
            holder.groupMembersAutoComplete.visibility = if (readOnlyMode) View.GONE else View.VISIBLE
            holder.membersAdapter.readOnly = readOnlyMode
            rootView.findViewById<View>(R.id.pttChannelChatEditorButtonsContainer).visibility =
                if (readOnlyMode) View.GONE else View.VISIBLE
        }

        // A null groupId goes into the descriptor for a new group.
        val groupId = chatDescriptor?.groupId

        rootView.findViewById<View>(R.id.pttNewChatSaveButton).setOnClickListener { view ->

            if (busy) return@setOnClickListener
            if (!validate()) return@setOnClickListener

            launchUI {
                busy = true
                view.isEnabled = false
                // The block builds the descriptor from the current name text and the adapter's own
                // member list, then calls addGroup off the main thread.
                val (retcode, channelDescriptor) = JMCoroutines.withContext {

                    val descriptor = PttEditedGroupDescriptor(
                        holder.groupNameTextView.text.toString(),
                        groupId,
                        holder.membersAdapter.data
                    )
                    Pair(model.addGroup(descriptor), descriptor)
                }
                // Busy is reset and the button re-enabled whatever the result. On failure the
                // screen stays open and no message is shown.
                busy = false
                view.isEnabled = true

                if (retcode.isSuccess) {

                    conclude(channelDescriptor)
                }
            }
        }

        rootView.findViewById<View>(R.id.pttNewChatCancelButton).setOnClickListener {
            conclude(null)
        }

        return rootView
    }


    /**
     * Null names and a null picture URL become empty strings, and email is always empty. An empty
     * pictureUrl makes AddedUserAdapter show the default avatar.
     */
    private fun userDescriptor(groupMember: PttChannelQueryDesc.GroupMember): PttUserDescriptor =
        PttUserDescriptor().apply {
            username = groupMember.userName ?: ""
            email = ""
            displayName = groupMember.userDisplayName ?: ""
            pictureUrl = groupMember.pictureUrl ?: ""
            lastSeen = groupMember.lastSeen
        }


    /**
     * After conclude, onDone has already been replaced, so this null reaches the caller only when
     * the view goes away without a save or cancel.
     */
    override fun onDestroyView() {
        callOnDone(null)
        super.onDestroyView()
    }

    /**
     * The result is reported before the back stack pops, and the pop later runs onDestroyView,
     * whose null call then does nothing.
     */
    fun conclude(group: PttEditedGroupDescriptor?) {
        callOnDone(group)
        fragmentManager?.popBackStack()
    }

    /**
     * Both errors can appear together, one per line in a single dialog.
     */
    fun validate(): Boolean {

        val errors = ArrayList<String>()

        if (holder.groupNameTextView.text.isNullOrBlank()) {
            errors.add(str(R.string.pttNewChatNoName))
        }

        // The current user does not count, so a list holding only the current user fails with the
        // no-users error.
        val membersCount = holder.membersAdapter.data.filter { it.id != ConfigurationStore.getInstance().userId }

        if (membersCount.isEmpty()) {
            errors.add(str(R.string.pttNewChatNoUsers))
        }

        if (errors.isNotEmpty()) {

            AlertDialog.Builder(activity)
                .setTitle(str(R.string.error))
                .setMessage(errors.joinToString("\n"))
                .show()
            return false
        }
        return true
    }


    /**
     * Queries the model for users matching the typed text and passes the matches to onPublish on
     * the main thread.
     */
    class UserFilter(private val model: PttModel.GroupEditorApi,
                     private val onPublish: (ArrayList<PttUserDescriptor>) -> Unit
                     ) : Filter() {

        /**
         * Wraps the list so publishResults can recognise its own result type in
         * FilterResults.values.
         */
        private data class Data (val data: ArrayList<PttUserDescriptor>) {

            fun toFilterResults() = FilterResults().apply {
                values = this@Data
                count = data.size
            }
        }

        /**
         * Set in publishResults; the search adapter uses it to highlight the matching text.
         */
        var lastSearchTerms = ""

        var onBusy: (Boolean) -> Unit = {  }

        override fun performFiltering(constraint: CharSequence?): FilterResults {


            onBusy(true)
            // A null constraint gives an empty list without querying the model.
            val data = if (constraint != null) ArrayList(model.getUsers(constraint.toString())) else ArrayList()
            onBusy(false)

            return Data(data).toFilterResults()
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {

            lastSearchTerms = constraint?.toString() ?: ""

            // A null or foreign result gives an empty list.
            val data = (results?.values as? Data)?.data ?: ArrayList()
            onPublish(data)
        }
    }

    /**
     * Backs the autocomplete dropdown with filtered search results.
     */
    class UserSearchAdapter(val context: Context, model: PttModel.GroupEditorApi,
                            excludeIds: () -> Set<Long>): BaseAdapter(), Filterable {

        val userId = ConfigurationStore.getInstance().userId
        var data: ArrayList<PttUserDescriptor> = ArrayList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }


        /**
         * Runs on the main thread after each search, leaving out the current user and every id
         * returned by excludeIds.
         */
        private val userFilter = UserFilter(model) { filtered ->
            val excluded = excludeIds()

            data = ArrayList(filtered.filter { it.id != userId && it.id !in excluded })
        }

        /**
         * Finds the first match ignoring case. For example, "ann" in "Joanna" is found at index 2
         * and highlighted from 2 to 5, and text with no match gets no span.
         */
        private fun textWithHighlight(searchTerm: String, displayName: String): SpannableString {

            val idx = displayName.indexOf(searchTerm, 0, true)
            return SpannableString(displayName).apply {
                if (idx >= 0) setSpan(BackgroundColorSpan(0x3053D2A5), idx, idx + searchTerm.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

            // Reuses convertView when given and inflates the row layout otherwise.
            val view = convertView ?: View.inflate(context, R.layout.ptt_new_chat_autocomplete_line, null)
            val labelView = view.findViewById<TextView>(R.id.pttNewChatAutoCompleteLineText)
            val item = getItem(position)
            Applanga.setText(labelView, textWithHighlight(filter.lastSearchTerms, item.displayName))
            return view
        }

        override fun getItem(position: Int): PttUserDescriptor = data[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getCount(): Int = data.size

        override fun getFilter(): UserFilter = userFilter
    }


    /**
     * Shows the chosen members with a circular avatar, a delete button and a manager caption.
     */
    class AddedUserAdapter(val context: Context, val imageCache: ImageCache?): BaseAdapter() {

        /**
         * Stored as the image view's tag so a bitmap that arrives late is applied only if the row
         * still shows that URL.
         */
        private data class TagData(val url: String)

        /**
         * Loaded once in getView on first use and shared by all rows.
         */
        private var defaultDrawable: Drawable? = null

        val userId = ConfigurationStore.getInstance().userId

        var readOnly = false

        var creatorId: Long? = null

        /**
         * Stores a sorted copy, so later changes to the list passed in do not reach the adapter.
         */
        var data: ArrayList<PttUserDescriptor> = ArrayList()
            set(value) {
                // sorted by name
                field = ArrayList(value.sortedBy { it.displayName })
                notifyDataSetChanged()
            }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

            // Takes the context from parent and needs a non-null parent.
            val context = parent?.context!!

            if (defaultDrawable == null) {

                defaultDrawable = ContextCompat.getDrawable(context, R.drawable.ic_message_contact_person)
            }

            val view = convertView ?: View.inflate(context, R.layout.ptt_new_chat_added_user_line, null)
            val item = getItem(position)

            view.findViewById<ImageView>(R.id.pttNewChatUserLineAvatar).let { imageView ->

                imageView.tag = TagData(item.pictureUrl)
                imageView.setImageDrawable(defaultDrawable)

                if (!item.pictureUrl.isBlank()) {

                    imageCache?.add(item.pictureUrl) { url, bitmap ->

                        if (bitmap != null && (imageView.tag as TagData).url == url) {

                            // Center-crops to a square. For example, 300x200 starts at x =
                            // (300-200)/2 = 50 and gives 200x200; 200x300 starts at y = 50.
                            val squareRemapped = if (bitmap.width > bitmap.height)
                                Bitmap.createBitmap(bitmap, (bitmap.width - bitmap.height) / 2, 0, bitmap.height, bitmap.height)
                            else if (bitmap.height > bitmap.width)
                                Bitmap.createBitmap(bitmap, 0, (bitmap.height - bitmap.width) / 2, bitmap.width, bitmap.width) else bitmap

                            val drawable = if (squareRemapped != null) {

                                RoundedBitmapDrawableFactory.create(imageView.resources, squareRemapped).apply {

                                    isCircular = true
                                }
                            } else defaultDrawable

                            imageView.setImageDrawable(drawable)
                        }
                    }
                } else {

                    imageView.setImageDrawable(defaultDrawable)
                }
            }

            view.findViewById<TextView>(R.id.pttNewChatUserLineName).apply {
                Applanga.setText(this, item.displayName)
            }

            view.findViewById<View>(R.id.pttNewChatUserLineDeleteButton).apply {
                // Deleting is hidden in read-only mode and on the current user's row.
                visibility = if (readOnly || (userId == item.id)) View.GONE else View.VISIBLE
                setOnClickListener {
                    // Removes the position bound to this row. Removing keeps the rest of the list
                    // in order, so no re-sort is needed.
                    data.removeAt(position)
                    notifyDataSetChanged()
                }
            }

            view.findViewById<View>(R.id.pttNewChatManagerCaption).apply {
                // Shown only on the creator's row; creatorId is null for new chats and incidents,
                // so then no row shows it.
                visibility = if (item.id == creatorId) View.VISIBLE else View.GONE
            }

            return view
        }

        override fun getItem(position: Int): PttUserDescriptor = data[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getCount(): Int = data.size

        /**
         * Appends and re-sorts in place without checking for duplicates. Only the search adapter's
         * exclusion of existing ids keeps a user from being added twice.
         */
        fun add(element: PttUserDescriptor) {
            data.add(element)
            if (data.size > 1) data.sortBy { it.displayName }
            notifyDataSetChanged()
        }
    }

    /**
     * Looks up the screen's views once per created view.
     */
    private class Holder(view: View) {

        val groupNameTextView = view.findViewById<TextView>(R.id.pttNewChatName)
        val groupMembersAutoComplete = view.findViewById<AutoCompleteTextView>(R.id.pttNewChatMembersAutoComplete)
        val groupMembersList = view.findViewById<ListView>(R.id.pttNewChatMembersList)
        val busy = view.findViewById<ProgressBar>(R.id.pttNewChatBusy)

        /**
         * These getters cast the installed adapters on each read, so they hold only after
         * onCreateView sets both adapters.
         */
        val autoCompleteAdapter: UserSearchAdapter
            get() = groupMembersAutoComplete.adapter as UserSearchAdapter

        val membersAdapter: AddedUserAdapter
            get() = groupMembersList.adapter as AddedUserAdapter

    }

    private fun callOnDone(channelDescriptor: PttEditedGroupDescriptor?) {

        // Replacing the callback after the call keeps later calls, such as the one in
        // onDestroyView, from reaching the caller again.
        onDone(channelDescriptor)
        onDone = { }
    }

}
