/*
 * Builds list rows for push-to-talk channel messages: voice rows get a title, time, duration,
 * play/pause icon and a progress bar, text rows get a title, time and body. Recycled row views
 * carry their holder in the view tag, and voice holders are also kept weakly by message id so
 * playback changes can redraw every live voice row. playingMessage picks the progress bar of the
 * playing row, refreshes icons and restarts the bar's animation, while stoppedPlaying and shutdown
 * cancel it. preProcess orders items newest first by createdAt.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.utils.date.DateHelpers
import ae.mivovio.staysafe.stayathome.utils.regexp.RegExpFind
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc
import ae.mivovio.staysafe.stayathome.utils.views.ViewUtils

import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.TextView

import com.applanga.android.Applanga

import io.wellanor.wellanorSdk.WellaNorClient
import io.wellanor.wellanorSdk.WellaNorMessage

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

class PttChannelMessagesAdapter : ArrayBackedAdapter<WellaNorMessage>() {
    /**
     * Names the one bar view being animated and how long its fill takes.
     */
    data class ProgressAnimationDescriptor(val runningView: View, val durationMillis: Long)

    /**
     * Holds at most one running progress animation; null whenever none runs.
     */
    private var activeProgressDesc: ProgressAnimationDescriptor? = null
    /**
     * Weak references keep recycled holders from pinning views; entries whose holder was collected
     * are pruned in playingMessage.
     */
    private val voiceHolders: MutableMap<String, WeakReference<VoiceHolder>> = mutableMapOf()
    /**
     * Called with the row's message when its play/pause button is tapped; the default does
     * nothing.
     */
    var onLinePlayPauseClicked: (WellaNorMessage) -> Unit = {}

    /**
     * If no live row tracks this message, no new descriptor is made, and startProgressAnimation
     * restarts whichever one is still set. Duration is in seconds, so 2.5 gives a 2500 ms fill.
     */
    fun playingMessage(message: WellaNorMessage) {
        voiceHolders[message.id]?.get()?.progressIndicator?.let { progressBar ->
            setCurrentProgressView(progressBar, (message.duration * 1000).toLong())
        }

        voiceHolders.values.mapNotNull { it.get() }.forEach { holder ->
            setupVoiceMessageLine(holder)
        }

        startProgressAnimation()

        // filter builds a separate key list first, so removing from the map does not disturb the
        // iteration.
        voiceHolders.keys.filter { voiceHolders[it]?.get() == null }.forEach {
            voiceHolders.remove(it)
        }
    }

    fun stoppedPlaying() {
        stopProgressAnimation()
        voiceHolders.values.mapNotNull { it.get() }.forEach { holder ->
            setupVoiceMessageLine(holder)
        }
    }

    private open class Holder(val item: WellaNorMessage)

    private class VoiceHolder(view: View, message: WellaNorMessage) :
        Holder(message) {
        val title: TextView = view.findViewById(R.id.pttMessageTitle)
        val time: TextView = view.findViewById(R.id.pttMessageTime)
        val duration: TextView = view.findViewById(R.id.pttMessageDuration)
        val playPauseButton: ImageView = view.findViewById(R.id.pttMessagePlayPause)
        var progressIndicator: View = view.findViewById<View>(R.id.pttVoiceProgress)
    }

    private class TextHolder(view: View, message: WellaNorMessage) : Holder(message) {
        val title: TextView = view.findViewById(R.id.pttMessageTitle)
        val time: TextView = view.findViewById(R.id.pttMessageTime)
        val body: TextView = view.findViewById(R.id.pttMessageBody)
    }

    /**
     * A recycled view whose last message type matches is reused; otherwise a layout is inflated
     * per type, and unknown types get an empty View with a null tag.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var theView = convertView
        val context = parent?.context!!
        val message = getItem(position)

        val theHolder = theView?.tag as Holder?
        val theMessageId = theHolder?.item?.id
        val messagePlayer = WellaNorClient.getInstance().messagePlayer
        // A recycled row that showed the playing message but now shows another one stops playback,
        // so the bar does not keep filling on an unrelated row.
        if (messagePlayer.isPlaying) {
            val playingMessageId = messagePlayer.activeMessage?.id
            if (theMessageId == playingMessageId && message.id != playingMessageId) {
                messagePlayer.stop()
                stopProgressAnimation()
            }
        }

        if (theView != null) {
            theView.animation = null
            // Drops the old id mapping so later refreshes do not redraw this view for its previous
            // message.
            theMessageId?.let { voiceHolders.remove(it) }
        }

        val theType = theHolder?.item?.type
        if (theView == null || (theType != message.type)) {
            theView = when (message.type) {
                "voice" -> View.inflate(context, R.layout.ptt_channel_message_layout, null)
                "text" -> View.inflate(context, R.layout.ptt_channel_text_message_layout, null)
                else -> View(context)
            }
        }

        // A fresh holder is made every call, looking its child views up again in the reused view.
        val messageHolder: Holder? = when (message.type) {
            "voice" -> setupVoiceMessageLine(VoiceHolder(theView!!, message))
            "text" -> setupTextMessageLine(TextHolder(theView!!, message))
            else -> null
        }
        theView?.tag = messageHolder
        if (messageHolder is VoiceHolder) {
            voiceHolders[message.id] = WeakReference(messageHolder)
        }

        theView?.let { view ->
            ViewUtils.treeScan(view).filterIsInstance(TextView::class.java).forEach {
                it.gravity = ViewUtils.localeGravity()
            }
            view.invalidate()
        }

        return theView!!
    }

    private fun setupVoiceMessageLine(voiceHolder: VoiceHolder): VoiceHolder {
        val message = voiceHolder.item
        // Falls back to the raw user name, then to "---", when userNameToName finds nothing.
        voiceHolder.title.let { Applanga.setText(it, userNameToName(message.user?.name) ?: message.user?.name ?: "---") }
        voiceHolder.time.let {
            val theDate = Date(DateHelpers.iso2msec(message.updatedAt ?: ""))
            // Times not after earliestPlausibleDate show as blank.
            Applanga.setText(it, if (theDate.after(earliestPlausibleDate))
                SimpleDateFormat("dd/MM/yy   HH:mm", Locale.getDefault()).format(theDate)
            else
                ""
            )
        }

        Applanga.setText(
            voiceHolder.duration,
            String.format(
                Locale.getDefault(), "%02d:%02d",
                message.duration.toInt()/60, message.duration.toInt() % 60
            )
        )

        val playPauseButton = voiceHolder.playPauseButton
        val messagePlayer = WellaNorClient.getInstance().messagePlayer

        playPauseButton.setOnClickListener {
            onLinePlayPauseClicked(message)
        }

        val drawableResId = when {
            messagePlayer.isPlaying -> {
                // Shows pause only when the player is playing and its active message equals this
                // row's message.
                if (messagePlayer.activeMessage == message) {
                    R.drawable.ic_ptt_tealish_pause
                } else {
                    R.drawable.ic_ptt_tealish_play
                }
            }
            else -> R.drawable.ic_ptt_tealish_play
        }
        playPauseButton.setImageResource(drawableResId)

        return voiceHolder
    }

    private fun setCurrentProgressView(onView: View, durationMillis: Long) {
        // A different view stops the old animation and hides its bar first. The same view keeps
        // its existing descriptor, duration included.
        if (activeProgressDesc?.runningView != onView) stopProgressAnimation()
        if (activeProgressDesc == null) {
            activeProgressDesc = ProgressAnimationDescriptor(runningView = onView, durationMillis = durationMillis)
        }
    }

    private fun startProgressAnimation() {
        val progressDesc = activeProgressDesc ?: return

        // Scales x from 0 to 1 and keeps y, so the bar grows sideways over the message's length.
        val animation = ScaleAnimation(0f, 1f, 1f, 1f)
        animation.duration = progressDesc.durationMillis
        animation.interpolator = LinearInterpolator()
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
                progressDesc.runningView.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animation?) {
                progressDesc.runningView.visibility = View.INVISIBLE
            }

            override fun onAnimationRepeat(animation: Animation?) { }
        })
        // After the end the view returns to normal scale, and onAnimationEnd hides it.
        animation.fillAfter = false

        progressDesc.runningView.let { view ->
            (view.parent as View?)?.let {
                it.invalidate()
            }

            view.animation = animation
            view.startAnimation(animation)
        }

    }

    /**
     * Cancels the animation, hides the bar and clears the descriptor; it does nothing harmful when
     * none is set.
     */
    private fun stopProgressAnimation() {
        activeProgressDesc?.let { desc ->
            desc.runningView.let { view ->
                (view.parent as View?)?.let {
                    it.invalidate()
                }
                view.animation?.cancel()
                view.visibility = View.INVISIBLE
            }
        }
        activeProgressDesc = null
    }

    private fun setupTextMessageLine(textHolder: TextHolder): TextHolder {
        val message = textHolder.item
        textHolder.title.let { Applanga.setText(it, userNameToName(message.user?.name) ?: message.user?.name ?: "---") }
        textHolder.time.let { Applanga.setText(it, messageTimePresentation(message.createdAt)) }
        Applanga.setText(textHolder.body, message.data.text ?: "")
        return textHolder
    }

    /**
     * Matches only names ending in "|digits". Returns null when RegExpFind finds nothing, and any
     * run of underscores or pipes in the found text becomes one space, e.g. "a__|b" gives "a b".
     */
    private fun userNameToName(name: String?): String? = RegExpFind.find("([\\w\\s|]+)\\|[0-9]+", name)?.let {
        "[_|]+".toRegex().replace(it, " ")
    }

    /**
     * A null time gives "", and an unparseable one uses the current time, so it formats as now.
     * Both branches use the same format, so a diff from one day negative up to 943,488,000,000 ms
     * (10920 days) is formatted, and any other diff gives "-".
     */
    private fun messageTimePresentation(isoTime: String?): String {
        if (isoTime == null) return ""

        val thenDate = DateHelpers.parseIso(isoTime) ?: Date()

        val diff = TimeCalc.msSince(thenDate.time)

        // Within one day either way
        if (-86_400_000L <= diff && 86_400_000L > diff) {
            return SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault()).format(thenDate)
        } else {
            // Older than a day but less than 10920 days
            if (86_400_000L <= diff && 943_488_000_000L > diff) {
                return SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault()).format(thenDate)
            } else {
                return "-"
            }
        }
    }

    override fun preProcess(values: Collection<WellaNorMessage>): Collection<WellaNorMessage> {
        // Compares the createdAt strings, so order is chronological only when they share one ISO
        // layout. Null times sort last.
        return values.sortedByDescending { it.createdAt }
    }

    /**
     * Meant for the owner to call when the list goes away, so no animation is left running.
     */
    fun shutdown() {
        stopProgressAnimation()
    }

    companion object {
        /**
         * Cutoff for voice row times. GregorianCalendar months are zero-based, so the middle
         * argument selects the second month.
         */
        val earliestPlausibleDate: Date = GregorianCalendar(2010, 1, 1).time
    }
}
