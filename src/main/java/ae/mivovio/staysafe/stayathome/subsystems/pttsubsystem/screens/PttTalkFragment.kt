/*
 * Builds and keeps current the push-to-talk bottom bar, which holds a mic button, a pulsing
 * ripple, speaker and bell mute toggles and the channel name. onCreateView inflates the layout,
 * caches its views in Holder, draws the bar once and registers callbacks with the shared PttModel
 * for channel switches, messages, leaving a channel, talking state, mutes, the recorder and the
 * connection. Most of these callbacks lead into setupBottomBar, and onDestroyView unregisters each
 * one by its saved handle. setupBottomBar moves itself onto the UI thread when needed, wires the
 * click and touch listeners only on its first run for a view, and then redraws the widgets from
 * model state. Holding the mic starts talking unless a message is already playing on the current
 * channel, and releasing it stops talking and flashes the bar red if that fails.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoFacade
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttBeepSounds
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttIncidentDescriptor
import ae.mivovio.staysafe.stayathome.ui.screens.CustomArgsFragment
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.views.dfs
import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.applanga.android.Applanga
import com.skyfishjy.library.RippleBackground
import io.wellanor.wellanorSdk.WellaNorClient
import io.wellanor.wellanorSdk.WellaNorMessage
import io.wellanor.wellanorSdk.WellaNorRecorderEvent
import io.wellanor.wellanorSdk.exceptions.WellaNorRecorderException
import io.wellanor.wellanorSdk.interfaces.WellaNorRecorderEventListener
import java.lang.ref.WeakReference

class PttTalkFragment : CustomArgsFragment() {

    companion object {
        private const val LOG_TAG = "PttTalkFrag"
    }

    /**
     * Null until onCreateView runs; every use goes through a null check, so a redraw before the
     * view exists skips the widget updates.
     */
    private var holder: Holder? = null

    /**
     * Shared model instance; every registration below is made on it, and each returned handle is
     * kept for unregistering.
     */
    var model: PttModel = PttModel.getInstance()
    /**
     * Handles returned by the model's registries; onDestroyView passes the same strings back so it
     * removes exactly the callbacks this view added.
     */
    private var regHandle: String = ""
    private var userEventHandle = ""
    private var isFirstSetup = true //Because we setup the layout when a channel is switched
    //and we don't want to update any listeners which are not initialized yet
    private var currentChannelListenerHandle = ""
    private var mutesObserverHandle = ""
    private var recorderListenerHandle = ""
    private var connectionRegistrarHandle = ""

    //Refreshes the bar whenever the talking state changes
    private val talkingStateListener: (fromState: Boolean, toState: Boolean) -> Unit = { oldState, newState ->
        //Maybe speaker has changed so we better setup the layout..
        JobManager.runMain {
            Log.v(LOG_TAG, "Talking state ${model.nowPlaying?.who} $oldState->$newState")
            setupBottomBar()
        }
        Unit
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Reset for each new view, so the next setupBottomBar attaches the mic, bell and speaker
        // listeners to the freshly inflated buttons instead of the old ones.
        isFirstSetup = true

        Log.d(LOG_TAG, "Created")
        val v: View = inflater.inflate(ae.mivovio.staysafe.stayathome.R.layout.ptt_bottom_bar_layout, container, false)
        holder = Holder(v)

        // The first draw runs after holder is set, so it also wires the listeners.
        setupBottomBar()

        // A channel switch changes the name, the mute icons and whether the mic is blocked, so the
        // whole bar is redrawn.
        currentChannelListenerHandle = model.setCurrentChannelListener { new, old ->
            setupBottomBar()
        }

        // Message events can change which messages are playing, and that decides the busy state of
        // the mic.
        regHandle = model.messagesRegistrar().register(EventListener())
        userEventHandle = model.userEventListener.registrar.register { what, channel, user ->
            when (what) {
                // Only this user leaving the channel matters here; joins and leaves by others
                // leave the bar unchanged.
                PttModel.UserEventListener.Type.I_LEFT_CHANNEL -> {
                    setupBottomBar()
                }
                else -> { //do nothing if another user got removed/added
                }
            }

            Unit
        }

        // The model receives only a weak reference. The talkingStateListener field keeps the
        // lambda reachable while the fragment lives, and the same instance is later passed to
        // unregisterTalkState.
        model.registerForTalkingState(WeakReference(talkingStateListener))

        mutesObserverHandle = model.mutes.observer.register {
            setupBottomBar()
        }

        recorderListenerHandle = model.recorderListener.register(VoiceRecorderListener())
        connectionRegistrarHandle = model.connectionRegistrar.register { connected ->
            launchUI {

                v.context?.let { context ->
                    val color = if (connected.connected != false) R.color.pttBottomBarColour else R.color.greyish
                    v.setBackgroundColor(ContextCompat.getColor(context, color))

                    // The toast also fires when an exception is present even though connected is
                    // true, in which case the colour stays normal.
                    if (connected.connected == false || connected.exception != null) {
                        val text = this@PttTalkFragment.getStr(R.string.connectionError)
                        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        return v
    }

    override fun onDestroyView() {
        isFirstSetup = false

        Log.d(LOG_TAG, "Destroyed")
        // Each registration from onCreateView is removed here before the view is torn down, so
        // model callbacks stop redrawing this bar.
        model.recorderListener.unregister(recorderListenerHandle)
        model.mutes.observer.unregister(mutesObserverHandle)
        model.userEventListener.registrar.unregister(userEventHandle)
        model.connectionRegistrar.unregister(connectionRegistrarHandle)
        model.messagesRegistrar().unregister(regHandle)
        model.removeCurrentChannelListener(currentChannelListenerHandle)
        model.unregisterTalkState(talkingStateListener)
        super.onDestroyView()
    }

    private fun getCurrentChannelId() = model.currentChannel.id

    @SuppressLint("ClickableViewAccessibility")
    fun setupBottomBar() {
        // Without an attached activity nothing is drawn. The activity is read before any thread
        // hop and is captured by the touch listener for VideoFacade.
        val currentActivity = activity ?: return

        //Let's update ui on UI thread please!
        if (!JobManager.isMain()) {
            // Re-runs the whole method on the UI thread, which repeats the activity check there.
            launchUI {
                setupBottomBar()
            }
            return
        }

        // Listeners are attached once per inflated view; later calls only redraw.
        if (isFirstSetup) {
            isFirstSetup = false

            holder?.let { holder ->

                holder.bell.setOnClickListener {
                    // Toggles the mute for the current channel and redraws right away so the icon
                    // shows the new state.
                    model.mutes.toggleNotifications(model.currentChannel.id ?: "")
                    setupBottomBar()
                }

                holder.speaker.setOnClickListener {
                    model.mutes.toggleVoice(model.currentChannel.id ?: "")
                    setupBottomBar()
                }

                //Mic & touch

                holder.micButton.setOnTouchListener(View.OnTouchListener { v, event ->
                    launchUI {
                        // The touch work runs inside launchUI, so the listener itself returns
                        // before this block executes.
                        val recorder = WellaNorClient.getInstance().messageRecorder
                        when (event.action) {
                            MotionEvent.ACTION_DOWN -> {

                                // Video audio is switched off while the mic is held and switched
                                // back on at release.
                                VideoFacade.enableAudio(currentActivity, false)

                                getCurrentChannelId()?.let { channelId ->
                                    if (preventTalking(channelId)) {
                                        Log.v(
                                            LOG_TAG,
                                            "Prevented talking on ${getCurrentChannelId()} because it's busy"
                                        )
                                        model.beepPlayer?.play(PttBeepSounds.ToneType.CHANNEL_BUSY)
                                        return@launchUI
                                    }
                                    // Avoids starting a second talk while the recorder is already
                                    // recording.
                                    if (!recorder.isRecording) {
                                        val msg = model.startTalking()
                                        Log.d("PttTalk", "Message: " + msg)
                                    }
                                }
                            }

                            // Release, cancel and scroll all end the talk. A null result from
                            // stopTalking is treated as a failure and triggers the red flash.
                            MotionEvent.ACTION_UP,
                            MotionEvent.ACTION_CANCEL,
                            MotionEvent.ACTION_SCROLL -> {
                                val msg = model.stopTalking()
                                if (msg == null) {
                                    showError()
                                }
                                VideoFacade.enableAudio(currentActivity, true)
                            }
                        }
                    }
                    // Returning false leaves the event unconsumed, so the button's own touch
                    // handling still runs.
                    return@OnTouchListener false
                })
            }
        }

        // With no current channel id, none of the widgets are updated.
        getCurrentChannelId()?.let { channelId ->
            val prevent = preventTalking(channelId)

            holder?.let { holder ->
                holder.micButton.background = if (prevent) {
                    ContextCompat.getDrawable(currentActivity, R.drawable.mic_red_circle)
                } else {
                    ContextCompat.getDrawable(currentActivity, R.drawable.mic_white_ring)
                }
            }

            // A read-only session dims the bar to 0.4 alpha and disables the root and each view
            // that dfs reaches, so the mic and toggles stop responding.
            val isReadOnly = model.isReadOnlySession
            view?.isEnabled = !isReadOnly
            view?.alpha = if (isReadOnly) 0.4f else 1.0f

            view?.dfs {
                it.isEnabled = !isReadOnly
            }

            // The ripple runs and is visible only while this user is speaking; otherwise it stays
            // invisible but keeps its layout space.
            if (model.amISpeaking()) {
                holder?.let { holder ->
                    holder.ripple.startRippleAnimation()
                    holder.ripple.visibility = View.VISIBLE
                }
            } else {
                holder?.let { holder ->
                    holder.ripple.stopRippleAnimation()
                    holder.ripple.visibility = View.INVISIBLE
                }
            }

            // An incident chat shows "(id) name", for example incidentId 42 with name Fire gives
            // "(42) Fire". Another chat shows its name, and a missing name falls back to the group
            // name extracted from the channel name, or "-".
            val chat = model.currentChannel.associatedChat
            holder?.channelName?.let {
                Applanga.setText(
                    it,
                    (if (chat is PttIncidentDescriptor) {
                        "(" + chat.incidentId + ") " + chat.name
                    } else {
                        chat?.name
                    }) ?: PttModel.extractGroupName(model.currentChannel.vlChannel?.name ?: "-")
                )
            }

            holder?.let { holder ->
                holder.speaker.setImageResource(
                    if (model.mutes.get(channelId).voice)
                        R.drawable.ic_speaker_off_white_24dp
                    else
                        R.drawable.ic_speaker_speaking_white_24dp
                )
                holder.bell.setImageResource(
                    if (model.mutes.get(channelId).notifications)
                        R.drawable.ic_bell_outline_white_24dp
                    else
                        R.drawable.ic_bell_white_24dp
                )

                // Master mute dims both toggles to 0.6 and switches the bar to brownish grey,
                // independent of the per-channel mute icons.
                holder.speaker.alpha = if (model.mutes.masterMute) 0.6f else 1.0f
                holder.bell.alpha = if (model.mutes.masterMute) 0.6f else 1.0f
            }
            view?.setBackgroundColor(
                ContextCompat.getColor(
                    currentActivity, if (model.mutes.masterMute)
                        R.color.brownish_grey
                    else
                        R.color.pttBottomBarColour
                )
            )
        }
    }

    /**
     * The channel is busy if any currently played message belongs to it; an empty list means
     * talking is allowed.
     */
    fun preventTalking(currentChannelId: String) = model.currentlyPlayedMessages().any {
        it.channel.id == currentChannelId
    }

    private fun showError() {
        // Flashes red fading to the bar colour over 1000 ms. The next setupBottomBar call replaces
        // this background with a solid colour.
        val drawableArray = arrayOf<Drawable>(
            ColorDrawable(Color.RED),
            ColorDrawable(Color.argb(255, 0, 103, 128))
        )

        val transitionDrawable = TransitionDrawable(drawableArray)

        view?.background = transitionDrawable
        transitionDrawable.startTransition(1000)
    }

    /**
     * Looks up the five bar widgets once per inflated layout, so redraws avoid repeated
     * findViewById calls.
     */
    private data class Holder(
        val micButton: ImageButton,
        val ripple: RippleBackground,
        val speaker: ImageButton,
        val bell: ImageButton,
        val channelName: TextView
    ) {
        constructor(parent: View) :
                this(
                    parent.findViewById(R.id.pttBottomMicButton),
                    parent.findViewById(R.id.pttPulsingHalo),
                    parent.findViewById(R.id.pttBottomBarSpeaker),
                    parent.findViewById(R.id.pttBottomBarBell),
                    parent.findViewById(R.id.pttBottomBarGroupName)
                )
    }

    /**
     * Any non-null message event triggers a redraw; null events are ignored.
     */
    private inner class EventListener : PttModel.BaseMessageEvent() {
        override fun onAnyEvent(wellaNorMessage: WellaNorMessage?) {
            wellaNorMessage?.let {
                setupBottomBar()
            }
        }
    }

    /**
     * Only recording failures reach the user, through the red flash posted to the main thread;
     * upload failures and other recorder events do nothing here.
     */
    inner class VoiceRecorderListener : WellaNorRecorderEventListener {

        override fun onRecordingFailed(exception: WellaNorRecorderException?, message: WellaNorMessage?) {
            JobManager.runMain {
                showError()
            }
        }

        override fun onUploadFailed(exception: WellaNorRecorderException?, message: WellaNorMessage?) {
        }

        override fun onRecorderEvent(event: WellaNorRecorderEvent?, message: WellaNorMessage?) {
        }
    }
}
