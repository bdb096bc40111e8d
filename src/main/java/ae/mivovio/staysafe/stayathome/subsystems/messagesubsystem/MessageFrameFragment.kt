/*
 * Runs the messages screen over MessagesModel. fetchMessages loads the inbox or outbox list, from
 * the cache only or from the server, and hands it to listAdapter. Model calls run inside
 * coroutine's context, while view changes run in launchUI blocks. Search works in two steps keyed
 * on searchMode and lastSearchTerm: an immediate filter of the cached list, then a server query
 * after typing pauses. The list also refreshes when the back stack returns to this screen, and on
 * a message push while the fragment is resumed.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.consts.CommonConsts.MmisCodes
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNData
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNGenPayload
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PushNotificationCallback
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PushNotificationsRegistrar
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessageDesc
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessagesListMode
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.model.MessagesModel
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.model.userResponse
import ae.mivovio.staysafe.stayathome.ui.screens.CustomArgsFragment
import ae.mivovio.staysafe.stayathome.ui.screens.ScreenBundleData
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import ae.mivovio.staysafe.stayathome.utils.callbacks.GlobalCallbackRegistrar
import ae.mivovio.staysafe.stayathome.utils.coroutines.Cor
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager

import com.applanga.android.Applanga

import kotlinx.coroutines.Job

/**
 * The messages screen: the inbox and outbox lists, searching them, and the doors to the reader and
 * the composer. The reader, the composer and the composer's contact list are added over this
 * screen in the same fragment manager, under the back stack names MESSAGES_READER,
 * MESSAGES_COMPOSER and MESSAGES_CONTACT_LIST.
 */
class MessageFrameFragment : CustomArgsFragment() {

    /**
     * Used by fetchMessages and openMessageFromArguments for model calls. It lives as long as the
     * fragment, across view rebuilds, and is shut down in onDestroy.
     */
    internal var coroutine: Cor = Cor(Cor.singleThreadContext(LOG_TAG))
    /**
     * Created in the first onCreateView and kept when the view is rebuilt. The reader receives
     * this same instance.
     */
    internal var model: MessagesModel? = null
    internal var mode: MessagesListMode = MessagesListMode.INBOX
    /**
     * True while the search block is open. It makes fetchMessages search by lastSearchTerm and
     * show every message kind.
     */
    internal var searchMode = false
    /**
     * Set by preSearch on each text change; fetchMessages reads it only while searchMode is true.
     */
    internal var lastSearchTerm = ""
    internal val listAdapter = MessagesListAdapter()
    internal val searchBoxListener: TextWatcher = OnSearchTermChangedListener()

    /**
     * Null between onDestroyView and the next onCreateView, so each view access checks it first.
     */
    private var holder: Holder? = null
    private val pushListener = OnMessagePush()

    /** Back from the reader, the list shows the states that reading and answering left in the cache. */
    private val onBackStackChanged = FragmentManager.OnBackStackChangedListener {
        // fragmentManager is null once the fragment is detached.
        val fm = fragmentManager ?: return@OnBackStackChangedListener
        // Reloads from the cache only when the top entry is named MESSAGES. An empty stack, or any
        // other top entry, does nothing.
        if (fm.backStackEntryCount > 0 && fm.getBackStackEntryAt(fm.backStackEntryCount - 1).name == ScreenNames.MESSAGES.name)
            launchUI { fetchMessages(forceDownload = false) }
    }
    private val pushNotificationsRegistrar: PushNotificationsRegistrar =
        GlobalCallbackRegistrar.getInstance().getRegister(
            "PushNotificationRegistrar",
            PushNotificationsRegistrar::class.java
        ) as PushNotificationsRegistrar

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val master = inflater.inflate(R.layout.message_frame_layout, container, false)
        // Keeps an existing model and creates one only on the first view.
        model = model ?: MessagesModel()
        holder = Holder(master).also { holder ->
            holder.list.adapter = listAdapter
            holder.list.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                openMessage(listAdapter.getItem(position))
            }
            // The mode is set before fetching, because fetchMessages reads mode. Each tab then
            // downloads that mode's list.
            holder.inboxTab.setOnClickListener { launchUI { setState(MessagesListMode.INBOX); fetchMessages(forceDownload = true) } }
            holder.outboxTab.setOnClickListener { launchUI { setState(MessagesListMode.OUTBOX); fetchMessages(forceDownload = true) } }
            holder.searchButton.setOnClickListener { setupSearchBlock(master, true, isFirstInit = false) }
            holder.searchBlock.closeButton.setOnClickListener { setupSearchBlock(master, false, isFirstInit = false) }
            // Only a user allowed to send messages gets the compose button.
            holder.composeButton.visibility =
                if (PermissionProfileResolver().maySendMessages()) View.VISIBLE else View.GONE
            holder.composeButton.setOnClickListener(OnMessageCompose(master))
        }
        // The row's more button opens the delete and pin menu for that row's message.
        listAdapter.onLineMoreButtonClickListener = { message, _ -> showContextMenu(message) }
        // The search block starts hidden; only this call passes isFirstInit = true.
        setupSearchBlock(master, false, isFirstInit = true)
        paintTabs()
        // Added per view and removed in onDestroyView, so each rebuilt view registers the listener
        // once.
        fragmentManager?.addOnBackStackChangedListener(onBackStackChanged)
        return master
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        launchUI {
            // The cached list shows at once; the download then replaces it.
            fetchMessages(forceDownload = false)
            fetchMessages()
            // Runs after both loads, so the message id from the arguments is looked up once the
            // inbox has been loaded.
            openMessageFromArguments(arguments)
        }
    }

    override fun onResume() {
        super.onResume()
        // Pushes are heard only between onResume and onPause.
        pushNotificationsRegistrar.registerPN(pushListener)
    }

    override fun onPause() {
        pushNotificationsRegistrar.unregisterPN(pushListener)
        super.onPause()
    }

    override fun onDestroyView() {
        // Dropping the holder makes later callbacks that touch views find null and return.
        fragmentManager?.removeOnBackStackChangedListener(onBackStackChanged)
        holder = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        coroutine.shutdown()
        super.onDestroy()
    }

    override fun reApplyArguments(args: Bundle?) {
        // New arguments on a screen already shown open their message the same way as at creation.
        launchUI { openMessageFromArguments(args) }
    }

    /**
     * Returning true consumes the back press; false leaves it to the caller.
     */
    override fun back(): Boolean {
        // The back key first closes the search block.
        if (searchMode) {
            view?.let { setupSearchBlock(it, false, isFirstInit = false) }
            return true
        }
        return false
    }

    internal fun setState(mode: MessagesListMode) {
        this.mode = mode
        paintTabs()
    }

    /**
     * The adapter's busy flag and the spinner are switched together.
     */
    internal fun setBusy(busy: Boolean) {
        listAdapter.busy = busy
        holder?.spinner?.visibility = if (busy) View.VISIBLE else View.GONE
    }

    /**
     * Fills the list for the current mode: the server's list, or only the cache when forceDownload
     * is false. While a search term is given, the server is asked for messages holding it.
     */
    internal suspend fun fetchMessages(forceDownload: Boolean = true) {
        // Returns without loading when detached, or before onCreateView has made the model.
        val context = activity ?: return
        val model = model ?: return
        // mode and term are copied before the suspending call, so a tab switch during the load
        // does not change which list this call asks for or shows under.
        val mode = mode
        val term = if (searchMode) lastSearchTerm else ""
        setBusy(true)
        val messages = coroutine.withContext {
            // Without a term, the model refreshes, or reads only the cache when forceDownload is
            // false. With a term, RequestMessagesAction's result is used, or the cache when it
            // returns null, then filtered by the term. For example, term "rent" with no server
            // answer filters the cached inbox to messages matching "rent".
            if (term.isEmpty())
                model.refreshAndGetCachedMessages(context, mode, cacheOnly = !forceDownload)
            else
                (RequestMessagesAction(model, context, mode, term).perform() ?: model.getCachedMessages(context, mode))
                    .filter(SearchTermFilter(term))
        }
        setBusy(false)
        // While searching, every kind is shown through messageKindTautology; otherwise the mode's
        // own kind filter applies. searchMode is read live here, after the load.
        listAdapter.setup(messages, mode, if (searchMode) MessagesModel.messageKindTautology else model.messageKindFilter(mode))
    }

    internal fun setupSearchBlock(view: View, show: Boolean, isFirstInit: Boolean) {
        // Before the view exists, or after it is gone, nothing happens.
        val holder = holder ?: return
        SearchBlockUpdate(this, show, holder.searchBlock, isFirstInit).perform()
    }

    private fun paintTabs() {
        val holder = holder ?: return
        val context = holder.inboxTab.context
        // The selected tab is drawn in tealish and the other in grey.
        val selected = ContextCompat.getColor(context, R.color.tealish)
        holder.inboxTab.setTextColor(if (mode == MessagesListMode.INBOX) selected else Color.GRAY)
        holder.outboxTab.setTextColor(if (mode == MessagesListMode.OUTBOX) selected else Color.GRAY)
    }

    /**
     * Opens the inbox message whose id the arguments carry (ScreenBundleData.MESSAGE_ID_EXTRA).
     * The id is removed, so the message opens once.
     */
    private suspend fun openMessageFromArguments(args: Bundle?) {
        // Null args, a missing id, or an id of 0 or below means there is nothing to open.
        val messageId = args?.getLong(ScreenBundleData.MESSAGE_ID_EXTRA, -1L) ?: -1L
        if (messageId <= 0)
            return
        // The id is removed before anything suspends, so a second call during the load, such as
        // from reApplyArguments, does not open the message again.
        args?.remove(ScreenBundleData.MESSAGE_ID_EXTRA)
        // The message is looked up only among inbox messages, so the outbox view is switched to
        // the inbox and the inbox is downloaded first.
        if (mode != MessagesListMode.INBOX) {
            setState(MessagesListMode.INBOX)
            fetchMessages(forceDownload = true)
        }
        val context = activity ?: return
        // The lookup reads the inbox cache, not listAdapter; an id not found there opens nothing.
        val message = coroutine.withContext { model?.getCachedMessages(context, MessagesListMode.INBOX) }
            ?.firstOrNull { it.id == messageId } ?: return
        openMessage(message)
    }

    private fun openMessage(message: MessageDesc) {
        val model = model ?: return
        val fm = fragmentManager ?: return
        // The reader shares this model and the mode current at the time of the tap.
        val reader = MessageReaderFragment()
            .setMessage(message)
            .setModel(model)
            .setMode(mode)
        // Sent messages are shown, not answered.
        reader.arguments = Bundle().apply { putBoolean(MessageReaderFragment.READ_ONLY_ARGUMENT, mode == MessagesListMode.OUTBOX) }
        reader.setCustomArgs(ScreenNames.MESSAGES_READER.name, interactionListenerRef)
        // The reader is added, not replaced, so the list stays underneath. Popping the
        // MESSAGES_READER entry later triggers onBackStackChanged.
        fm.beginTransaction()
            .add(R.id.messageFrameReaderArena, reader, ScreenNames.MESSAGES_READER.name)
            .addToBackStack(ScreenNames.MESSAGES_READER.name)
            .commit()
    }

    private fun showContextMenu(message: MessageDesc) {
        val activity = activity ?: return
        // The item index maps back through captions[which]: 0 is delete, and 1 is pin or unpin,
        // depending on the message's current pin flag.
        val captions = listOf(
            R.string.deleteMessage,
            if (message.userResponse()?.isPinned == true) R.string.unPinMessage else R.string.pinMessage)
        AlertDialog.Builder(activity)
            .setItems(captions.map { getStr(it) }.toTypedArray()) { _, which ->
                launchUI { ContextItemAction(this@MessageFrameFragment, captions[which], activity, message).perform() }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Opens the composer over the list. When it closes, MessageComposerCallback shows the outbox if
     * a message was sent, and refetches.
     */
    inner class OnMessageCompose(private val master: View) : View.OnClickListener {
        /**
         * Lets the helper actions reach the outer fragment.
         */
        val fragment: MessageFrameFragment get() = this@MessageFrameFragment

        override fun onClick(v: View) {
            // The search block is closed before the composer opens.
            HideSearchBlockAction(this, master)()
            val fm = fragmentManager ?: return
            // MessageComposerCallback runs when the composer fragment is destroyed.
            val composer = MessageComposerFragment().setOnDestroyed(MessageComposerCallback(this))
            composer.setCustomArgs(ScreenNames.MESSAGES_COMPOSER.name, interactionListenerRef)
            fm.beginTransaction()
                .add(R.id.messageFrameComposerArena, composer, ScreenNames.MESSAGES_COMPOSER.name)
                .addToBackStack(ScreenNames.MESSAGES_COMPOSER.name)
                .commit()
        }
    }

    /**
     * A new message (push 120) refreshes the list that is shown.
     */
    inner class OnMessagePush : PushNotificationCallback {
        val fragment: MessageFrameFragment get() = this@MessageFrameFragment

        /**
         * Only MESSAGE_PUSH_CODE triggers a refresh, run through JobManager with the mode current
         * when the push arrives.
         */
        override fun onPush(context: Context, mmisCode: Int, pnData: PNData) {
            val model = model ?: return
            if (mmisCode == MESSAGE_PUSH_CODE)
                JobManager.submit(PushRefreshRunnable(this, model, context, mode))
        }

        /**
         * Generic payloads do not touch this screen.
         */
        override fun onPush(context: Context, pnGenPayload: PNGenPayload) {}
    }

    /**
     * Searches as the user types: the shown list is narrowed at once, and the server is asked once
     * the typing pauses (SearchBoxDebounce).
     */
    inner class OnSearchTermChangedListener : TextWatcher {
        /**
         * The pending debounced search, if any.
         */
        private var searchJob: Job? = null

        override fun afterTextChanged(s: Editable) {
            // Each keystroke cancels the previous keystroke's job, so a job still suspended in
            // SearchBoxDebounce never reaches SearchTermChangedAction.
            searchJob?.cancel()
            searchJob = launchUI {
                SearchBoxDebounce()(s.toString())
                SearchTermChangedAction(this@OnSearchTermChangedListener, s).perform()
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        /**
         * Narrows the cached list locally with no server call, and an empty text shows every
         * cached message. It returns before touching the adapter when detached.
         */
        fun preSearch(text: String) {
            lastSearchTerm = text
            listAdapter.setup(
                model?.getCachedMessages(activity ?: return, mode)?.filter(if (text.isEmpty()) AcceptAllMessages else SearchTermFilter(text)),
                mode,
                MessagesModel.messageKindTautology)
        }

        /**
         * Asks the server for the messages holding lastSearchTerm, which preSearch set to text.
         */
        suspend fun searchMessagesByTerm(text: String) {
            // The block may have been closed while the typing paused.
            if (!searchMode)
                return
            // fetchMessages searches by lastSearchTerm, not by text.
            fetchMessages(forceDownload = true)
        }
    }

    /**
     * Finds each view once for every inflated layout.
     */
    class Holder(view: View) {
        val list: ListView = view.findViewById(R.id.messageFrameList)
        val inboxTab: TextView = view.findViewById(R.id.messageFrameInboxTab)
        val outboxTab: TextView = view.findViewById(R.id.messageFrameOutboxTab)
        val searchButton: View = view.findViewById(R.id.messageFrameSearchButton)
        val composeButton: View = view.findViewById(R.id.messageFrameComposeButton)
        val spinner: ProgressBar = view.findViewById(R.id.messageFrameSpinner)
        val searchBlock = SearchBlockHolder(view)

        class SearchBlockHolder(view: View) {
            val headerContainer: View = view.findViewById(R.id.messageFrameHeader)
            val searchContainer: View = view.findViewById(R.id.messageFrameSearchBlock)
            val searchTermBox: EditText = view.findViewById(R.id.messageFrameSearchBox)
            val closeButton: View = view.findViewById(R.id.messageFrameSearchClose)
        }
    }

    companion object {
        const val LOG_TAG = "MessageFrame"
        /**
         * The push code that announces a new message.
         */
        private const val MESSAGE_PUSH_CODE = MmisCodes.MESSAGE_PUSH
    }
}
