/*
 * Shows the chat log for an SOS incident and lets the user send text lines into it. onCreateView
 * builds the Holder, shows the spinner and subscribes to PanicModel state changes. If an incident
 * id is already known it initialises the LogChatProvider and registers refreshRunnable; otherwise
 * PanicStateListener does this when sosWithIncidentId arrives. The provider runs refreshRunnable,
 * which refreshes ChatListAdapter (snapshot plus acknowledgement) and hides the spinner.
 * onDestroyView undoes the subscription and registration and disconnects the provider, while
 * sendMessage is guarded by busySending so only one send runs at a time.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.log_chat.ChatLine
import ae.mivovio.staysafe.stayathome.model.log_chat.ChatSource
import ae.mivovio.staysafe.stayathome.model.log_chat.LogChatProvider
import ae.mivovio.staysafe.stayathome.model.panic.BasePanicStateListener
import ae.mivovio.staysafe.stayathome.model.panic.PanicModel
import ae.mivovio.staysafe.stayathome.utils.bitmap.BitmapUtils
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.image_cache.ImageCache
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.applanga.android.Applanga

import java.text.SimpleDateFormat
import java.util.Date
import java.util.EnumSet
import java.util.Locale

class LogChatFragment : CustomArgsFragment() {
    // Disables the send button while a message is being sent
    private var busySending = false
        set(value) {
            // The setter reaches into holder, so it may only be assigned after onCreateView has
            // created the Holder; sendMessage is only reachable from those views.
            field = value
            holder.sendButton.setEnabled(!value)
        }

    // -----------------------------------------------------------------------------------
    // Fields:
    // -----------------------------------------------------------------------------------
    internal var model: LogChatProvider = LogChatProvider()
    /**
     * Assigned only in onCreateView and only when an activity exists; any access before that
     * throws.
     */
    private lateinit var holder: Holder

    private val stateChangeListener = PanicStateListener()

    // -----------------------------------------------------------------------------------
    // Properties:
    // -----------------------------------------------------------------------------------
    private val busy: Boolean
        get() = holder.busySpinner.visibility == View.VISIBLE

    /**
     * The spinner is changed only while activityIsActive() reports true; the busy getter reads
     * that same visibility back.
     */
    internal fun setBusy(value: Boolean) {
        if (activityIsActive()) {
            holder.busySpinner.isIndeterminate = value
            holder.busySpinner.visibility = if (value) View.VISIBLE else View.GONE
        }
    }

    /**
     * -1 means no incident yet; the provider is only initialised for ids greater than zero.
     */
    private var incidentId: Long = -1L

    // -----------------------------------------------------------------------------------
    // Overrides:
    // -----------------------------------------------------------------------------------
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {

        val activity = activity
        if (activity != null) {
            val topView: View = inflater.inflate(R.layout.log_chat_layout, container, false)

            holder = Holder(topView)
            setBusy(true)

            val panicModel = PanicModel.getInstance(activity)
            panicModel?.addOnStateChange(stateChangeListener)
            // A null sosIncidentId becomes -1, so a null, zero or negative id skips the init below
            // and leaves it to PanicStateListener.
            incidentId = panicModel?.sosIncidentId ?: -1
            if (incidentId > 0) {
                model.init(incidentId)
                model.register(refreshRunnable)
            }

            // Handle IME 'ENTER':
            holder.editText.setOnEditorActionListener(EditTextListener())
            val listView = topView.findViewById<View>(R.id.panicStateChatList) as ListView
            listView.adapter = adapter
            // ALWAYS_SCROLL keeps the list pinned to the newest line whenever the adapter reports
            // new data.
            listView.transcriptMode = ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL

            holder.sendButton.setOnClickListener { sendMessage(holder.editText) }

            return topView
        }

        // Without an activity no view is built and holder stays uninitialised.
        return null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        val panicModel = PanicModel.getInstance(activity)
        // Removing the listener stops late sosWithIncidentId calls from initialising and
        // registering the provider after the view is gone.
        panicModel?.removeOnStateChange(stateChangeListener)
        model.unregister(refreshRunnable)
        model.disconnect()
    }

    private fun sendMessage(v: TextView) {
        launchUI {
            // A tap or IME action that arrives while a send is in flight is dropped rather than
            // queued.
            if (busySending) return@launchUI

            val text = v.text
            val textString = text?.toString() ?: ""
            // Whitespace-only input such as "   " is cleared from the field and never sent.
            if (textString.isBlank()) {
                Applanga.setText(v, "")
                return@launchUI
            }

            busySending = true
            val success = model.sendText(textString)
            // The field is cleared only when sendText reports success, so a failed message stays
            // in place for another try.
            if (success) {
                Applanga.setText(v, "")
            }
            busySending = false
        }
    }

    private val adapter by lazy {
        // Lazy, so the adapter is first built in onCreateView after the activity null check; the
        // !! would throw if it were first read without an activity.
        activity!!.let { ChatListAdapter(it, model, ::activityIsActive) }
    }

    override fun onResume() {
        super.onResume()
        // Picks up and acknowledges lines that arrived while the fragment was not resumed.
        adapter.notifyDataSetChanged()
    }

    private val refreshRunnable: Runnable = Runnable {
        // The provider may call this from any thread, so the adapter work is handed to
        // JobManager.runMain; the activity check guards against a callback after the screen has
        // gone.
        JobManager.runMain {
            if (activityIsActive()) {
                adapter.notifyDataSetChanged()
                setBusy(false)
            }
        }
    }

    fun toggleBackgroundColour(colour1: Int, colour2: Int) {
        view?.let {
            // Only a ColorDrawable equal to colour1 flips to colour2; any other background,
            // including none, becomes colour1, so two calls from a plain background give colour1
            // then colour2.
            view?.setBackgroundColor(if ((view?.background as? ColorDrawable)?.color == colour1)
                colour2 else colour1)
        }
    }

    fun setBackgroundTouchListener(listener: (View) -> Unit) {
        view?.setOnClickListener { listener(it) }
    }

    fun relinquishFocus() {
        if (activityIsActive()) {
            holder.editText.clearFocus()
        }
    }

    /**
     * The casts throw at construction if the layout ids name other widget types; sendButton is
     * kept as a plain View because only enabling and clicks are needed.
     */
    private class Holder(topView: View) {
        val editText = topView.findViewById<View>(R.id.panicStateEditText) as EditText
        val sendButton = topView.findViewById<View>(R.id.panicStateSendButton)
        val busySpinner = topView.findViewById<View>(R.id.panicStateFragmentBusySpinner) as ProgressBar
    }

    internal class ChatListAdapter(
        private val activity: Activity,
        private val model: LogChatProvider,
        private val activityIsActive: () -> Boolean) : BaseAdapter() {
        /**
         * A copied snapshot, so getCount and getView see one consistent set of lines between
         * refreshes.
         */
        private var data: Array<ChatLine> = arrayOf()
        /**
         * Lines from these sources are never treated as the user's own, even if their userId
         * matches.
         */
        private val otherSources = EnumSet.of(ChatSource.SYSTEM, ChatSource.DISPATCHER, ChatSource.DISPATCHER_FLASH)
        private val userDetails = ConfigurationStore.getInstance().userDetails
        private val ownUserId: Long = userDetails.userId
        private val avatarCache = ImageCache(activity, 128 * 1024)

        override fun notifyDataSetChanged() {
            // Every refresh takes a new snapshot and acknowledges new messages, so showing the
            // list marks them as seen.
            data = model.snapshotChatLines()
            model.ackNewMessages()
            super.notifyDataSetChanged()
        }

        init {
            data = model.snapshotChatLines()
        }

        override fun getCount(): Int = data.size

        override fun getItem(position: Int): ChatLine = data[position]

        /**
         * Ids are positions, so they are not stable across snapshots.
         */
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val line = getItem(position)
            // For example a RESPONDER line whose userId equals ownUserId is "Mine"; a DISPATCHER
            // line with the same id is "Their".
            val isOwnMessage = !otherSources.contains(line.source) && line.userId == ownUserId
            val typeString = if (isOwnMessage) "Mine" else "Their"

            // A recycled row is reused only when its tag equals the needed type string; a null
            // convertView or tag compares against "" and always inflates a fresh row of the right
            // side.
            val viewToInflateOrNull = if (typeString != (convertView?.tag?:"")) {
                activity.layoutInflater.inflate(
                    if (isOwnMessage) R.layout.one_panic_chat_list_row_mine
                    else R.layout.one_panic_chat_list_row_their, parent, false
                ) as RelativeLayout
            } else {
                convertView as RelativeLayout
            }

            viewToInflateOrNull.let {
                val textView = viewToInflateOrNull.findViewById<View>(R.id.panicStateChatLineText) as TextView
                val dateView = viewToInflateOrNull.findViewById<View>(R.id.panicStateChatLineDate) as TextView

                val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
                val date = line.date
                // Times show as hours and minutes in the device locale; a line with no date shows
                // the current time.
                val timeStr = sdf.format(date ?: Date())
                Applanga.setText(dateView, timeStr)

                var formatted: String = line.message ?: ""
                // The greedy regex removes the first and last quote on a line, so "\"hi\"" becomes
                // hi and a "b" c "d" becomes a b" c "d; then each literal backslash-n pair becomes
                // a real line break.
                formatted = formatted.replace("\"(.*)\"".toRegex(), "$1")
                formatted = formatted.replace("\\n", "\n")
                Applanga.setText(textView, formatted)

                // Set icon on left or right...
                fun populateUserBitmap(userBitmap: Bitmap?, insertMargin: Boolean) {
                    if (activityIsActive() && userBitmap != null) {
                        // Fallback drawables get a margin of one tenth of panicStateTopBarSize (a
                        // 50 px size gives 5 px), and the bitmap is masked into a white circle of
                        // that size.
                        val margin = if (insertMargin) activity.resources.getDimension(R.dimen.panicStateTopBarSize).toInt() / 10 else 0
                        val circularBitmap = BitmapUtils.circleOfColour(
                            activity.resources.getDimension(R.dimen.panicStateTopBarSize).toInt(),
                            activity.resources.getDimension(R.dimen.panicStateTopBarSize).toInt(), 0xFFFFFFFF.toInt()
                        )
                        val roundedImage = BitmapUtils.mask(userBitmap, 0xFFFFFFFF.toInt(), margin, margin, circularBitmap)
                        val iconView = it.findViewById<View>(R.id.panicStateChatLineIcon) as ImageView
                        iconView.setImageBitmap(roundedImage)
                    }
                }

                if (isOwnMessage) {
                    // A bitmap returned here is used at once; the callback sets the same row's
                    // icon when a bitmap is delivered later.
                    val ownBitmap = avatarCache.add(userDetails.pictureUrl, object : ImageCache.OnBitmapReady {
                        override fun onBitmapReady(uri: String, bitmap: Bitmap?) {
                            if (bitmap != null) {
                                populateUserBitmap(bitmap, false)
                            }
                        }
                    })

                    if (ownBitmap != null) {
                        populateUserBitmap(ownBitmap, false)
                    } else {
                        // Until the user's own picture is available the default user drawable is
                        // shown, with a margin.
                        val userBitmap = BitmapFactory.decodeResource(activity.resources, R.drawable.user_male)
                        populateUserBitmap(userBitmap, true)
                    }
                } else {
                    val userBitmap = BitmapFactory.decodeResource(activity.resources,
                        if (line.source != ChatSource.RESPONDER) R.drawable.police else R.drawable.user_male)
                    populateUserBitmap(userBitmap, true)
                }
            }

            return viewToInflateOrNull
        }
    }

    private inner class EditTextListener : TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
            // IME_NULL covers an Enter key from a hardware keyboard; returning false leaves the
            // default editor handling in place.
            if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_NULL) {
                sendMessage(v)
            }
            return false
        }
    }

    private inner class PanicStateListener : BasePanicStateListener() {
        override fun sosWithIncidentId(incidentId: Long) {
            // The id is recorded even if the provider is already set up, but init and register run
            // only from NOT_INITIALISED, so a repeated callback does not register refreshRunnable
            // twice.
            this@LogChatFragment.incidentId = incidentId
            if (model.state == LogChatProvider.State.NOT_INITIALISED) {
                model.init(incidentId)
                model.register(refreshRunnable)
            }
        }
    }
}
