/*
 * Shows a list of message descriptors as either incoming (inbox) or outgoing (outbox) rows in a
 * BaseAdapter. setup stores the full list and builds the displayed list from it on the main
 * thread, keeping only the kinds the given filter accepts; later changes to messageKindFilter
 * refilter that stored list. getView lazily creates a shared arrow drawable and an avatar image
 * cache, picks the row builder for the current mode, and tags each row with that mode so a
 * recycled row is reused only for the same mode. Default avatar bitmaps are rounded once and kept
 * in a sparse array until the mode changes.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessageDesc
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessageKind
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessageState
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessagesListMode
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.model.MessagesModel
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.model.userResponse
import ae.mivovio.staysafe.stayathome.ui.utils.PixCalc
import ae.mivovio.staysafe.stayathome.utils.bitmap.BitmapUtils
import ae.mivovio.staysafe.stayathome.utils.image_cache.ImageCache
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import ae.mivovio.staysafe.stayathome.utils.strings.orIfNullOrEmpty
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.time.TextCalc
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.applanga.android.Applanga

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.max
import kotlin.math.min
import kotlin.properties.Delegates

class MessagesListAdapter : BaseAdapter() {
    /**
     * Filtered list that getCount, getItem and getItemId index into; positions always refer to
     * this list, not the unfiltered one.
     */
    private val messages = arrayListOf<MessageDesc>()
    /**
     * Full list from the last setup, kept so a new messageKindFilter can be reapplied without
     * fresh data.
     */
    private val unfilteredMessages = arrayListOf<MessageDesc>()
    /**
     * Starts as NONE, for which getView returns an empty plain View until setup sets INBOX or
     * OUTBOX.
     */
    private var listType: MessagesListMode = MessagesListMode.NONE

    /**
     * Only a real change triggers a redraw, so setting the same value repeatedly does nothing;
     * rows read it to disable and dim their "more" button.
     */
    var busy by Delegates.observable(false) { _, oldVal, newVal ->
        if (oldVal != newVal) {
            notifyDataSetChanged()
        }
    }
    /**
     * Keyed by drawable resource id, with key 0 holding the plain circle for outbox kinds that
     * have no icon; Android resource ids are never 0, so that key cannot clash.
     */
    private val defaultBitmaps = SparseArray<Bitmap>()
    /**
     * Created by the first getView and then reused for every later row.
     */
    private var avatarCache: ImageCache? = null
    /**
     * Inflated once with 16dp square bounds; shown before the reply time of replied inbox rows and
     * before the read count of outbox rows that have reads.
     */
    private var doubleArrowDrawable: Drawable? = null

    /**
     * No-op by default; called with the row's own message and the tapped button.
     */
    var onLineMoreButtonClickListener: (MessageDesc, View) -> Unit = { _, _ -> }

    /**
     * Defaults to accepting every kind. Setting it refilters unfilteredMessages into messages on
     * the main thread, converting each message's kind name with AppMessageKind.valueOf. setup
     * takes its own filter argument and does not change this property.
     */
    var messageKindFilter: ((AppMessageKind) -> Boolean) by Delegates.observable({ _ -> true }) { _, _, newValue ->

        JobManager.runMain {
            messages.clear()
            messages.addAll(unfilteredMessages.filter {
                newValue(AppMessageKind.valueOf(it.messageKind))
            })

            try {
                notifyDataSetChanged()
            } catch (exp: Exception) {

            }
        }
    }

    /**
     * With null itemData nothing happens, so the old list, mode and bitmaps stay. All list changes
     * are posted to the main thread through JobManager.runMain.
     */
    fun setup(
        itemData: Collection<MessageDesc>?,
        listType: MessagesListMode,
        messageKindFilter: ((AppMessageKind) -> Boolean)?
    ) {
        itemData?.let { list ->
            JobManager.runMain {
                unfilteredMessages.clear()
                unfilteredMessages.addAll(list)
                messages.clear()
                // A null filter argument makes every comparison null == true, which is false, so
                // the displayed list ends up empty while unfilteredMessages still holds
                // everything.
                messages.addAll(unfilteredMessages.filter { messageKindFilter?.invoke(AppMessageKind.valueOf(it.messageKind)) == true })
                if (this.listType != listType) {
                    // Cached rounded defaults are dropped only on a mode change, so the next rows
                    // rebuild them for the new mode.
                    defaultBitmaps.clear()
                }
                this.listType = listType
                notifyDataSetChanged()
            }
        }
    }

    override fun getCount(): Int = messages.size

    override fun getItem(position: Int): MessageDesc = messages[position]

    /**
     * Row ids are message ids, so they follow the message rather than its position.
     */
    override fun getItemId(position: Int): Long = getItem(position).id

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        // Returns null when the parent's context is not an Activity; no row is built in that case.
        val context: Context = parent.context as? Activity ?: return null

        val item = getItem(position)

        doubleArrowDrawable = doubleArrowDrawable ?: inflateDoubleArrowDrawable(context)
        // Returns the existing cache when there is one, so only the first call constructs it.
        avatarCache = initTheImageCacheIfNeeded(context)

        return when (listType) {
            MessagesListMode.INBOX -> inflateIncoming(item, convertView, context)
            MessagesListMode.OUTBOX -> inflateOutgoing(item, convertView, context)
            else -> View(parent.context)
        }.also {
            // The mode is stored under a resource-keyed tag, a slot separate from the plain tag
            // that holds the avatar URL; the row builders read this keyed tag to decide reuse.
            it.setTag(R.string.messageTypeInternal, listType)
        }
    }

    private fun inflateDoubleArrowDrawable(context: Context): Drawable? {
        return ContextCompat.getDrawable(context, R.drawable.ic_dual_back_arrow)?.also {
            // Bounds must be set because setCompoundDrawablesRelative draws with the drawable's
            // own bounds rather than its intrinsic size.
            val sizePx = PixCalc.dpToPixels(context, 16)
            it.setBounds(0, 0, sizePx, sizePx)
        }
    }

    private fun inflateIncoming(
        item: MessageDesc,
        _convertView: View?,
        context: Context
    ): View {
        // A recycled view is reused only if tagged INBOX; an outbox row or NONE placeholder gets a
        // fresh incoming layout instead.
        val convertView: View = _convertView?.takeIf {
            it.getTag(R.string.messageTypeInternal) == MessagesListMode.INBOX
        } ?: View.inflate(context, R.layout.messages_incoming_list_line, null)

        // Subject
        convertView.findViewById<TextView>(R.id.messageListIncomingText).also { textView ->
            Applanga.setText(
                textView,
                item.header.orIfNullOrEmpty(getStr(context, R.string.noSubjectMessageTitle))
            )

            // "More..." menu button
            convertView.findViewById<ImageView>(R.id.messageLineMoreButton).also {
                // While busy the button cannot be tapped and is drawn at 30% opacity.
                it.isEnabled = !busy
                it.alpha = if (busy) 0.3f else 1.0f

                // The listener is replaced on each bind, so a recycled row reports its current
                // message, not the one it showed before.
                it.setOnClickListener { view ->
                    onLineMoreButtonClickListener(item, view)
                }
            }

            // Own response to the message
            item.markOwnResponse(ConfigurationStore.instance.userId).let { ownResponse ->
                val userMessageStatus = ownResponse.userMessageStatus

                // Make text bold if not answered yet
                textView.setTypeface(null, if (userMessageStatus.notAnswered()) Typeface.BOLD else Typeface.NORMAL)

                // Composed time
                convertView.findViewById<TextView>(R.id.messageListIncomingComposedTime).also {
                    setupTimeAgoText(item.messageTime, it)
                }

                // "Expires in" text
                convertView.findViewById<TextView>(R.id.messageListIncomingExpirationText).also {
                    // Both values are assigned in each branch below and applied together
                    // afterwards.
                    val text: String
                    val color: Int

                    // Status colour and text of the expires-in
                    if (userMessageStatus == MessageState.USER_REPLIED) {
                        // A replied message shows the reply time as day/month and 24-hour time in
                        // the device locale instead of an expiry.
                        val dateFormat = SimpleDateFormat("dd/MM HH:mm", Locale.getDefault())
                        val dateString = dateFormat.format(Date(ownResponse.userMessageStatusTime))

                        text = dateString
                        color = ContextCompat.getColor(context, R.color.brownish_grey)

                        // Clearing or setting the start drawable in both branches matters because
                        // a recycled row may still carry the arrow from a previous message.
                        it.setCompoundDrawablesRelative(doubleArrowDrawable, null, null, null)
                    } else {
                        val expiryInSeconds = TimeCalc.secTo(item.validity)
                        // The millisecond value is compared with 86_400_000, one day: 3600 s
                        // becomes 3_600_000 ms, below a day, so light red; 200_000 s becomes
                        // 200_000_000 ms, so tealish. Negative values are light red and read as
                        // expired.
                        val expiryInMs = expiryInSeconds * 1000L
                        color = ContextCompat.getColor(
                            context,
                            if (expiryInMs >= 86_400_000) R.color.tealish else R.color.light_red
                        )

                        text = if (expiryInSeconds < 0L) {
                            getStr(context, R.string.message_expired)
                        } else {
                            getStr(
                                context,
                                R.string.dueInFormat,
                                TextCalc.inTime(context, expiryInSeconds, getStr(context, R.string.message_expired))
                            )
                        }

                        it.setCompoundDrawablesRelative(null, null, null, null)
                    }

                    Applanga.setText(it, text)
                    it.setTextColor(color)
                }
            }

            // Indicators
            convertView.findViewById<View>(R.id.messageListIncomingIndicatorsUrgent)
                .also {
                    // Any non-zero priority counts as urgent.
                    it.visibility = if (item.priority != 0) View.VISIBLE else View.GONE
                }

            convertView.findViewById<View>(R.id.messageListIncomingIndicatorsAttach)
                .also {
                    it.visibility = if (item.attachments.size > 0) View.VISIBLE else View.GONE
                }

            convertView.findViewById<View>(R.id.messageListPinIndicator)
                .also {
                    // Hidden both when the user has no response and when the response is not
                    // pinned.
                    val ownResponse = item.userResponse()
                    if (ownResponse == null || !ownResponse.isPinned) {
                        it.visibility = View.GONE
                    } else {
                        it.visibility = View.VISIBLE
                    }
                }

            // Avatar
            val creatorUrl = item.creatorPictureUrl
            convertView.findViewById<ImageView>(R.id.messageListIncomingAvatar).also {
                // The default person bitmap is shown first so a recycled row never keeps the
                // previous avatar while the new one loads.
                val personDefault = cacheDefaultRoundedBitmap(context, R.drawable.ic_message_contact_person)
                it.setImageBitmap(personDefault)
                // The URL is written to the tag even when it is null or blank, so a late load for
                // an older URL no longer matches this view.
                it.tag = creatorUrl

                if (!creatorUrl.isNullOrBlank()) {
                    it.tag = creatorUrl
                    // The cache callback may arrive after the row was rebound; the image is
                    // applied only if the view's tag still equals the loaded URI.
                    avatarCache?.add(creatorUrl) { uri, avatar ->
                        if (avatar != null && imageStillMatchesUri(it, uri)) {
                            roundAvatarWithBitmap(it, avatar)
                        }
                    }
                }
            }
        }

        return convertView
    }

    /**
     * Each resource is decoded and rounded at most once until defaultBitmaps is cleared; later
     * calls return the cached bitmap.
     */
    private fun cacheDefaultRoundedBitmap(context: Context, resource: Int): Bitmap? {
        if (defaultBitmaps.get(resource) == null) {
            defaultBitmaps.put(
                resource,
                roundedResourceBitmap(
                    context,
                    resource,
                    PixCalc.dpToPixels(context, 4)
                )
            )
        }
        return defaultBitmaps.get(resource)
    }

    private fun roundedResourceBitmap(context: Context, resourceId: Int, extraPadding: Int): Bitmap {
        val bitmap = BitmapUtils.decodeResource(context, resourceId)
        // Half the difference between the sides is added as padding on the shorter axis: a 120x80
        // bitmap gives dx = 20 and Point(0, 20), so vertical padding is the avatar padding plus 20
        // plus extraPadding, while horizontal padding gets no dx.
        val dx = (max(bitmap.width, bitmap.height) - min(bitmap.width, bitmap.height)) / 2
        val padding = if (bitmap.width > bitmap.height) {
            Point(0, dx)
        } else {
            Point(dx, 0)
        }

        return BitmapUtils.circledBitmap(
            bitmap,
            ContextCompat.getColor(context, R.color.white_four),
            context.resources.getDimension(R.dimen.messageContactAvatarDiameter).toInt(),
            context.resources.getDimension(R.dimen.messageListAvatarPadding).toInt() +
                    padding.x + extraPadding,
            context.resources.getDimension(R.dimen.messageListAvatarPadding).toInt() +
                    padding.y + extraPadding
        )
    }

    private fun inflateOutgoing(
        item: MessageDesc,
        _convertView: View?,
        context: Context
    ): View {
        val resources = context.resources
        // Same reuse rule as the inbox builder, but only views tagged OUTBOX are reused.
        val convertView: View = _convertView?.takeIf {
            it.getTag(R.string.messageTypeInternal) == MessagesListMode.OUTBOX
        } ?: View.inflate(context, R.layout.messages_outgoing_list_line, null)

        // Subject
        convertView.findViewById<TextView>(R.id.messageListOutgoingText).also { textView ->
            Applanga.setText(
                textView,
                item.header.orIfNullOrEmpty(getStr(context, R.string.noSubjectMessageTitle))
            )

            // Did anyone respond
            textView.setTypeface(
                null,
                if (MessagesModel.countResponses(item.responses) > 0) {
                    Typeface.BOLD
                } else {
                    Typeface.NORMAL
                }
            )

            // Sent time
            val messageComposedTime = item.messageTime
            convertView.findViewById<TextView>(R.id.messageListOutgoingSentTime).also {
                setupTimeAgoText(messageComposedTime, it)
            }

            // Read count
            convertView.findViewById<TextView>(R.id.messageListOutgoingReadCount).also {
                // Filled into the "read of recipients" format with the message's recipient count,
                // for example 3 of 10.
                val readCount = MessagesModel.countResponses(item.responses)
                Applanga.setText(
                    it,
                    getStr(
                        context,
                        R.string.messages_read_of_recipients_format,
                        readCount,
                        item.recipientCount
                    )
                )

                // The arrow appears only when at least one response was counted.
                val readsDrawable = if (readCount > 0) doubleArrowDrawable else null
                it.setCompoundDrawablesRelative(readsDrawable, null, null, null)
            }

            // Indicators
            convertView.findViewById<View>(R.id.messageListOutgoingIndicatorsUrgent)
                .also {
                    it.visibility = if (item.priority != 0) View.VISIBLE else View.GONE
                }

            convertView.findViewById<View>(R.id.messageListOutgoingIndicatorsAttach)
                .also {
                    it.visibility = if (item.attachments.size > 0) View.VISIBLE else View.GONE
                }

            val avatar = convertView.findViewById<ImageView>(R.id.messageListOutgoingAvatar)
            // A null kind is treated as NONE and so falls through to the plain circle.
            val messageKind = item.messageKind ?: MessageKind.NONE
            // Branch order matters: a kind matching both OPEN_ENDED_QUESTION and isMessage() gets
            // the question mark, since the first match wins.
            val imageId = when {
                messageKind == MessageKind.OPEN_ENDED_QUESTION -> {
                    cacheDefaultRoundedBitmap(
                        context,
                        R.drawable.ic_message_question_mark
                    )
                }
                messageKind.isMessage() -> {
                    cacheDefaultRoundedBitmap(context, R.drawable.ic_message_megaphone)
                }
                messageKind == MessageKind.MULTIPLE_CHOICE_QUESTION -> {
                    cacheDefaultRoundedBitmap(context, R.drawable.ic_message_multiple_choice)
                }
                else -> {
                    // The plain circle is built once, stored under key 0 and reused for every
                    // later unrecognised kind.
                    defaultBitmaps.get(0) ?: BitmapUtils.circleOfColour(
                        resources.getDimension(R.dimen.messageContactAvatarDiameter).toInt(),
                        resources.getDimension(R.dimen.messageContactAvatarDiameter).toInt(),
                        ContextCompat.getColor(context, R.color.white_four)
                    ).also {
                        defaultBitmaps.put(0, it)
                    }
                }
            }
            avatar.setImageBitmap(imageId)
        }

        return convertView
    }

    private fun imageStillMatchesUri(
        it: ImageView,
        uri: String
    ) = try {
        // Compares the view's plain tag with the loaded URI; any error during the check yields
        // false, so the image is just skipped.
        it.tag == uri
    } catch (e: Throwable) {
        false
    }

    private fun initTheImageCacheIfNeeded(
        context: Context
    ): ImageCache {
        // Returns the existing cache, or a new one constructed with 512_000, which getView then
        // stores.
        return avatarCache ?: ImageCache(context, 512_000)
    }

    private fun roundAvatarWithBitmap(imgView: ImageView, bitmap: Bitmap) {
        // Loaded avatars use separate X and Y padding dimensions, unlike the defaults, which use
        // the list avatar padding.
        BitmapUtils.roundAvatar(
            imgView,
            bitmap,
            ContextCompat.getColor(imgView.context, R.color.white_four),
            imgView.resources.getDimension(R.dimen.messageContactAvatarDiameter).toInt(),
            imgView.resources.getDimension(R.dimen.messageContactAvatarXPadding).toInt(),
            imgView.resources.getDimension(R.dimen.messageContactAvatarYPadding).toInt()
        )
    }

    private fun setupTimeAgoText(messageComposedTime: Long, composedTimeTextView: TextView) {
        val context = composedTimeTextView.context
        // Whole days since composition, truncated: 90_000_000 ms ago gives 1, and 3_600_000 ms ago
        // gives 0.
        val diff = TimeCalc.msSince(messageComposedTime) / 86_400_000
        // Times this close to the epoch are treated as unset and shown as "---" in a faint
        // 40-alpha black.
        if (messageComposedTime < 31_449_600_000L) {
            // Earlier than 364 days after 01/01/1970
            Applanga.setText(composedTimeTextView, "---")
            @Suppress("MagicNumber")
            composedTimeTextView.setTextColor(Color.argb(40, 0, 0, 0))
        } else if (diff >= 1L) {
            Applanga.setText(
                composedTimeTextView,
                TextCalc.timeAgo(context, messageComposedTime)
            )
            composedTimeTextView.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.greyish
                )
            )
        } else {
            Applanga.setText(
                composedTimeTextView,
                TextCalc.timeAgo(context, messageComposedTime)
            )
            composedTimeTextView.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.brownish_grey
                )
            )
        }
    }
}
