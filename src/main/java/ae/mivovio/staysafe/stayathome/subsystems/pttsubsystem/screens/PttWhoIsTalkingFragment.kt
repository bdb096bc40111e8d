/*
 * A bottom bar that shows who is speaking, and in which group, while a push-to-talk message is
 * playing. On view creation the bar starts hidden and registers a message listener on the shared
 * model. Each event re-checks the model's currently played messages and redraws the bar. The
 * listener is unregistered in `onDestroyView`.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel
import ae.mivovio.staysafe.stayathome.ui.screens.CustomArgsFragment
import ae.mivovio.staysafe.stayathome.utils.regexp.RegExpFind
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.applanga.android.Applanga

import io.wellanor.wellanorSdk.WellaNorMessage

class PttWhoIsTalkingFragment : CustomArgsFragment() {
    private var holder: Holder? = null
    private var isFirstSetup = true
    private var model: PttModel = PttModel.getInstance()
    private var playerListenerHandle = ""
    private var messageListenerHandle = ""

    /**
     * A played message counts as talking when its mode is `NONE` or `LIVE`; a `null` mode does
     * not.
     */
    private val statesConsideredTalking = setOf(
        PttModel.PlaybackMode.NONE,
        PttModel.PlaybackMode.LIVE
    )


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.ptt_event_bottom_bar_layout, container, false)
            ?.also { view ->
                holder = Holder(view)
                setupBottomBar(view, false)
                messageListenerHandle = model.messagesRegistrar()
                    .register(object : PttModel.BaseMessageEvent() {
                        override fun onAnyEvent(message: WellaNorMessage?) {
                            model.currentlyPlayedMessages().firstOrNull().let { playedNow ->
                                if (playedNow != null && model.currentlyPlayedMessages().any { !it.completed }) {
                                    // `isLive` is false when the first message has no id or its
                                    // mode lookup returns `null`.
                                    setupBottomBar(
                                        view,
                                        playedNow.id?.let { model.messageIdPlayingFrom(it) }
                                            ?.let { it in statesConsideredTalking } == true,
                                        message
                                    )
                                } else {
                                    setupBottomBar(view, false)
                                }
                            }
                        }
                    })
            }

    /**
     * Unregistering before `super` stops events from redrawing a view that is being torn down.
     */
    override fun onDestroyView() {
        model.messagesRegistrar().unregister(messageListenerHandle)
        model.playerListener.unregister(playerListenerHandle)
        super.onDestroyView()
    }

    private fun setupBottomBar(v: View, isLive: Boolean = false, message: WellaNorMessage? = null) {
        // Runs on the main thread because listener events may arrive elsewhere. Speaker and group
        // take `nowPlaying` first, then the message, then "N/A".
        JobManager.runMain(Runnable {
            (model.nowPlaying?.who ?: message?.user?.name ?: "N/A").let { fullWho ->
                (model.nowPlaying?.channel ?: message?.channel?.name ?: "N/A").let { whatGroup ->
                    if (!model.amISpeaking() && isLive) {
                        // The bar fills in only when the local user is not speaking, so the user
                        // never sees their own transmission here.
                        holder?.let { holder ->
                            Applanga.setText(
                                holder.whoIsSpeaking,
                                RegExpFind.find("(.*)\\|[0-9]+", fullWho)?.replace("|", " ") ?: "---"
                            )
                            // If the name lookup yields `null`, "---" is shown; any '|' in its
                            // result becomes a space.
                            Applanga.setText(
                                holder.whatGroupIsSpeaking,
                                PttModel.extractGroupName(whatGroup)
                            )
                        }
                        // Since the fallback is "N/A", the bar is hidden here only when a supplied
                        // channel name is blank.
                        v.visibility = if (whatGroup.isBlank()) View.GONE else View.VISIBLE
                    } else {
                        // Not live, or the local user is speaking: the bar is hidden and the text
                        // is left as it was.
                        v.visibility = View.GONE
                    }
                }
            }
            isFirstSetup = false
        })
    }

    /**
     * Caches the two text views found in the inflated bar layout.
     */
    private data class Holder(
        val whoIsSpeaking: TextView,
        val whatGroupIsSpeaking: TextView
    ) {
        constructor(parent: View) : this(
            parent.findViewById<TextView>(R.id.pttBottomBarWhoIsSpeaking),
            parent.findViewById<TextView>(R.id.pttBottomBarWhatGroupIsSpeaking)
        )
    }
}
