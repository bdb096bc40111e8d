/*
 * Shows the messages of one push-to-talk channel, lets the user send text and replay voice
 * messages, and keeps the list in step with live events. onCreateView inflates the layout, builds
 * a Holder, and runs setupTheViews, which reads the channel and avatar from the arguments and
 * wires the header, composer, list and adapter. registerListeners subscribes to push
 * notifications, message broadcasts, user events, mute changes, and player and recorder events,
 * and keeps a handle for each so onDestroyView can unregister them. Message loads go through
 * model.getMessages inside launchUI, and replays pass through playQueue, playQueuedMessage and
 * setPlayState. Notifications for the shown channel are turned off while it is visible and handed
 * back with a null channel on pause and destroy.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.consts.CommonConsts.MmisCodes
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNData
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNGenPayload
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PushNotificationCallback
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PushNotificationsRegistrar
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttChannelDescriptor
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttChatDescriptor
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttIncidentDescriptor
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttStream
import ae.mivovio.staysafe.stayathome.ui.buildingblocks.OverScrollingListView
import ae.mivovio.staysafe.stayathome.ui.notifications.NotificationsWrapper
import ae.mivovio.staysafe.stayathome.ui.screens.CustomArgsFragment
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import ae.mivovio.staysafe.stayathome.utils.callbacks.GlobalCallbackRegistrar
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.fragments.safePopBackStack
import ae.mivovio.staysafe.stayathome.utils.image_cache.ImageCache
import ae.mivovio.staysafe.stayathome.utils.views.ViewUtils
import ae.mivovio.staysafe.stayathome.utils.views.dfs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.applanga.android.Applanga

import io.wellanor.wellanorSdk.WellaNorChannel
import io.wellanor.wellanorSdk.WellaNorClient
import io.wellanor.wellanorSdk.WellaNorMessage
import io.wellanor.wellanorSdk.WellaNorMessagePlayer
import io.wellanor.wellanorSdk.WellaNorRecorderEvent
import io.wellanor.wellanorSdk.exceptions.WellaNorRecorderException
import io.wellanor.wellanorSdk.interfaces.WellaNorPlayerEventListener
import io.wellanor.wellanorSdk.interfaces.WellaNorRecorderEventListener

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Also acts as a push callback, so an incident push that no longer matches an active mission can
 * close this screen.
 */
class PttChannelMessagesFragment : CustomArgsFragment(), PushNotificationCallback {

    /**
     * Set from the "channel" parcelable on every setupTheViews call; broadcast filtering, user
     * events and message loading all compare against or request this channel.
     */
    var channel: WellaNorChannel? = null
    var model: PttModel? = null
    /**
     * When null, startChatEditor adds the editor itself over R.id.ptt_main_layout_overlay through
     * fragmentManager.
     */
    var displayFullScreenCallback : ((fragment: Fragment, tag: String, addToBackstack: Boolean) -> Unit)? = null
    /**
     * When null, setupTheViews builds a new ImageCache(context, 50000) each time an avatar URL is
     * present.
     */
    var iconCache: ImageCache? = null

    /**
     * Lives from onCreateView until onDestroyView nulls it; every view access goes through
     * holder?. so callbacks arriving after destruction do nothing.
     */
    internal var holder: Holder? = null

    /**
     * setupTheViews prefers this bundle over the fragment's own arguments, so it must be set
     * before setupTheViews runs.
     */
    private var reAppliedArgs: Bundle? = null

    /**
     * Returned by the model's listener registrars and passed back to unregister in onDestroyView;
     * they stay empty when the model is null.
     */
    private var playerHandle: String = ""
    private var recorderHandle: String = ""

    /**
     * Looked up by name once at construction; the cast throws if that name is registered with
     * another type.
     */
    private val pushNotificationsRegistrar = GlobalCallbackRegistrar.getInstance().getRegister("PushNotificationRegistrar", PushNotificationsRegistrar::class.java) as PushNotificationsRegistrar

    /**
     * At most one dialogue is kept: a click dismisses the previous one before creating the next.
     */
    private var volumeDialogue: PttVolumeDialogueKeeper? = null
    private var muteObserverHandle: String? = null
    /**
     * Makes sure only one fetchOlderMessages runs at a time: onOverScroll sets it through
     * compareAndSet and fetchOlderMessages clears it when done.
     */
    val busyFetchingSomeMore = AtomicBoolean(false)

    /**
     * The play/pause handler clears it before adding, so it holds at most one message, which
     * playQueuedMessage takes out.
     */
    private val playQueue = ConcurrentLinkedQueue<WellaNorMessage>()

    /**
     * Lets a caller reuse an existing view with a new bundle. It returns when no view exists yet,
     * and logs and returns on a null bundle. Otherwise it restores the model and holder if
     * missing, stores the bundle, and reruns setup, the message load and the notification mute, in
     * that order, so each step sees the new channel.
     */
    override fun reApplyArguments(args: Bundle?) {
        val view = getView() ?: return
        if (args == null) {
            Log.w(LOG_TAG, "Cannot reapply when the view=$view && bundle=$args. The caller ought to check that")
            return
        }
        model = model ?: PttModel.getInstance().also{ 
            Log.w(LOG_TAG, "Recovering the model. Something is not right here")
        }
        // An existing holder keeps its adapter data until refreshLatestMessages replaces it.
        holder = holder ?: Holder(view)

        Log.v(LOG_TAG, "Reapplying arguments for {${args.keySet()?.joinToString(", ")}}")
        reAppliedArgs = args

        setupTheViews()
        refreshLatestMessages()
        model?.turnOffNotificationsForChannel(channel?.id)
    }

    /**
     * Adds a broadcast message to the list only when its channel id equals this fragment's channel
     * id. Two null ids also count as equal.
     */
    private val messageBroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.hasExtra("message") == true) {
                val bundle: Bundle? = intent.extras
                // The safe cast turns an extra of any other type into null, which is then ignored.
                val message =  bundle?.get("message") as? WellaNorMessage
                if (message != null ) {
                    val channel = message.channel
                    val channelMatches = channel?.id == this@PttChannelMessagesFragment.channel?.id
                    if (channelMatches) {
                        this@PttChannelMessagesFragment.holder?.adapter?.insertItem(message)
                    }
                }
            }
        }

    }

    /**
     * Copies the original arguments into reAppliedArgs so setup and reApplyArguments share one
     * source. Listeners are registered only here, never in reApplyArguments, so each is registered
     * once per view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        reAppliedArgs = arguments

        model = model ?: PttModel.getInstance()

        val view = inflater.inflate(R.layout.ptt_channel_message_fragment_layout, container, false)!!
        holder = Holder(view)

        setupTheViews()
        registerListeners()

        return view
    }


    /**
     * Every registration keeps the handle that onDestroyView needs to undo it.
     */
    private fun registerListeners() {

        pushNotificationsRegistrar.registerPN(this)
        model?.broadcastReceiverRegistrar?.register(messageBroadcastReceiver)
        val userEventRegistrar = model?.userEventListener?.registrar
        var userEventHandle: String? = null
        if(model != null && userEventRegistrar != null)
        {
            // Leaving this channel pops the PTT_MESSAGES entry, but only when isOnTop() reports
            // true.
            userEventHandle = userEventRegistrar.register {event, channel, _ ->
                when(event) {
                    PttModel.UserEventListener.Type.I_LEFT_CHANNEL -> {
                        val userWeLeft = channel?.id ?: ""
                        val onChannel = userWeLeft == this.channel?.id
                        if (onChannel && isOnTop()) {
                            subsystemFragmentManager.safePopBackStack(ScreenNames.PTT_MESSAGES.name, 1)
                        }
                    }
                    else -> {}
                }
            }
        }
        // Stays null when the model or its registrar is missing, and unregister then receives
        // null.
        userEventRegistrarHandle = userEventHandle

        // Any mute change repaints the volume button so its icon matches masterMute.
        val mutesObserverReg = model?.mutes?.observer?.register {
            setupVolumeButton()
        }
        muteObserverHandle = mutesObserverReg

        setPlayerEventListener()
        setRecorderEventListener()
    }


    /**
     * Returns early when the fragment is not attached to an activity, leaving channel unchanged.
     * It is safe to call again: the listeners and texts are simply set again.
     */
    private fun setupTheViews() {

        val context = activity ?: return
        val arguments = reAppliedArgs?: arguments
        holder?.let {
            it.listView
                    .adapter = it.adapter as ListAdapter
        }

        channel = arguments?.getParcelable("channel") as WellaNorChannel?

        NotificationsWrapper(context)
                .removeVLMessage(channel?.id)


        val avatarUrl = arguments?.getString("avatarUrl")
        val setupDefaultGroupImage: (ImageView?) -> Unit = { icon ->
            icon?.setImageResource(R.drawable.ic_ptt_group_default)
        }
        // A missing or empty URL shows the default group icon, and the image cache is not used.
        if(avatarUrl.isNullOrEmpty())
            setupDefaultGroupImage(holder?.headerHolder?.icon)
        else
            holder?.headerHolder?.icon?.let { iconView ->
                (iconCache ?: ImageCache(context, 50000)).add(avatarUrl, iconView)
            }

        // Header texts come from the model's currentChannel, not from the channel in the
        // arguments.
        val streamDescriptor = model?.currentChannel?.associatedChat

        // For an incident named "Fire" with incidentId 42 the header reads "Fire (42)"; any other
        // descriptor shows its name, or null if there is none.
        holder?.headerHolder?.name?.let { nameView ->
            Applanga.setText(nameView, when(streamDescriptor) {
                is PttIncidentDescriptor -> streamDescriptor.let { it.name + " (" + it.incidentId + ")" }
                else -> streamDescriptor?.name
            })
            nameView.gravity = ViewUtils.localeGravity()
        }

        // The line is shown only for incidents with a non-empty location. Otherwise it is emptied,
        // so a reused view keeps no old text.
        holder?.headerHolder?.secondaryLine?.let { secondaryLine ->
            when(streamDescriptor) {
                is PttIncidentDescriptor -> streamDescriptor.let { descriptor ->
                    if (descriptor.locationDisplayName.isNotEmpty()) {
                        secondaryLine.visibility = View.VISIBLE
                        Applanga.setText(secondaryLine, descriptor.locationDisplayName)
                    } else {
                        secondaryLine.visibility = View.GONE
                        Applanga.setText(secondaryLine, "")
                    }
                }
                else -> {
                    secondaryLine.visibility = View.GONE
                    Applanga.setText(secondaryLine, "")
                }
            }
        }

        holder?.newMessageButton?.setOnClickListener {
            sendText()
        }

        // Only the DONE action sends; returning false for other actions leaves them to default
        // handling.
        holder?.newMessageBox?.setOnEditorActionListener { v, actionId, event ->

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                sendText()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        // Reaching the top of the list loads older messages
        holder?.listView?.apply {
            // compareAndSet succeeds only when no fetch is running, so overscroll events repeated
            // during a load are dropped.
            onOverScroll = {
                if (busyFetchingSomeMore.compareAndSet(false, true)) {
                    fetchOlderMessages()
                }
            }
        }

        holder?.adapter?.apply {
            // If the player is idle or busy with another message, the queue is reset to the tapped
            // message. Then a playing player is stopped and an idle one plays the queue. Example:
            // tapping B while A plays queues B and stops A, and nothing here starts B. Tapping A
            // while A plays leaves the queue alone and only stops.
            onLinePlayPauseClicked = { message ->
                val client = WellaNorClient.getInstance()
                val player = client.messagePlayer
                player.apply {
                    val playing = isPlaying
                    // activeMessage is read only when playing is true, because the ||
                    // short-circuits.
                    if (!playing || activeMessage.id != message.id) {
                        playQueue.clear()
                        playQueue.add(message)
                    }
                    if (playing) {
                        stop()
                    } else {
                        playQueuedMessage(player)
                    }
                }
            }
        }

        setupVolumeButton()

        holder?.volumesButton?.setOnClickListener {
            volumeDialogue?.dismiss()
            // model!! throws if the model is null.
            volumeDialogue = PttVolumeDialogueKeeper(context, model!!)
        }

        // A read-only session dims the composer to 0.4 alpha and disables its views through dfs.
        val isReadOnly = model?.isReadOnlySession?: false

        holder?.newMessageBox?.let { new -> Applanga.setHint(new, str(R.string.pttMessageHintYourMessage)) }

        holder?.composerBox?.alpha = if(isReadOnly) 0.4f else 1.0f

        holder?.composerBox?.let { view ->
            view.dfs { it.isEnabled = !isReadOnly }
        }

        refreshTopBar(streamDescriptor)
    }

    /**
     * Sets the top-bar buttons by descriptor type. Channel or null: all hidden, and the name is
     * reset to the channel's name, which for null is skipped. Chat: edit button shown, writable
     * marker only when creatorId equals the configured userId, count from groupMembers. Incident:
     * edit button shown, marker hidden, count from pttGroupMembersCount.
     */
    private fun refreshTopBar(streamDescriptor: PttStream?) {
        val channel = streamDescriptor?.channelDesc
        when(streamDescriptor) {
            is PttChannelDescriptor, null -> {
                holder?.channelEditButton?.visibility = View.GONE
                holder?.channelEditableButton?.visibility = View.GONE
                holder?.channelMembersCount?.visibility = View.GONE
                launchUI {
                    channel?.name?.let { channelName ->
                        holder?.headerHolder?.name?.let { nameView -> Applanga.setText(nameView, channelName) }
                    }
                }
            }
            is PttChatDescriptor -> {
                holder?.channelEditButton?.visibility = View.VISIBLE
                holder?.channelEditButton?.setOnClickListener {
                    startChatEditor(streamDescriptor)
                }
                holder?.channelEditableButton?.visibility =
                    if(streamDescriptor.creatorId == ConfigurationStore.getInstance().userId)
                        View.VISIBLE
                    else
                        View.GONE
                holder?.channelEditableButton?.setOnClickListener {
                    startChatEditor(streamDescriptor)
                }
                holder?.channelMembersCount?.visibility = View.VISIBLE
                holder?.channelMembersCount?.let { Applanga.setText(it, streamDescriptor.groupMembers.size.toString()) }
            }
            is PttIncidentDescriptor -> {
                holder?.channelEditButton?.visibility = View.VISIBLE
                holder?.channelEditButton?.setOnClickListener {
                    startChatEditor(streamDescriptor)
                }
                holder?.channelEditableButton?.visibility = View.GONE
                holder?.channelMembersCount?.visibility = View.VISIBLE
                holder?.channelMembersCount?.let { Applanga.setText(it, streamDescriptor.pttGroupMembersCount.toString()) }
            }
            else -> {}
        }
    }

    /**
     * Opens the editor for the given stream. Its onDone pushes any returned members into the
     * current channel and then repaints the top bar from the updated descriptor.
     */
    private fun startChatEditor(streamDescriptor: PttStream?) {
        PttChatEditorFragment().apply {
            imageCache = iconCache
            model = this@PttChannelMessagesFragment.model?.chatEditorApi
            chat = streamDescriptor
            onDone = {
                this@PttChannelMessagesFragment.model?.currentChannel?.updateMembersIfAny(it?.members)
                refreshTopBar(this@PttChannelMessagesFragment.model?.currentChannel?.associatedChat)
            }
            // let on the nullable callback picks between the caller's full-screen display and a
            // plain overlay transaction, both tagged PTT_CHAT_GROUP_EDITOR.
            this@PttChannelMessagesFragment.displayFullScreenCallback.let {
                if (it == null)
                    this@PttChannelMessagesFragment.fragmentManager
                            ?.beginTransaction()
                            ?.add(R.id.ptt_main_layout_overlay, this, ScreenNames.PTT_CHAT_GROUP_EDITOR.name)
                            ?.addToBackStack(ScreenNames.PTT_CHAT_GROUP_EDITOR.name)
                            ?.commit()
                else
                    it(this, ScreenNames.PTT_CHAT_GROUP_EDITOR.name, true)
            }
        }
    }


    /**
     * Runs after onCreateView has set the channel, so the first load and the notification mute
     * target the right channel.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        refreshLatestMessages()
        model?.turnOffNotificationsForChannel(channel?.id)
    }

    override fun onResume() {
        super.onResume()
        model?.turnOffNotificationsForChannel(channel?.id)
    }

    /**
     * Also stops any replay, so audio does not keep playing while the screen is hidden.
     */
    override fun onPause() {
        super.onPause()
        // Sets us up for receiving notifications
        model?.turnOffNotificationsForChannel(null)
        model?.stopReplaying()
    }

    /**
     * Undoes each registration by its stored handle, then detaches the adapter through
     * holder.shutdown and drops the holder before calling super.
     */
    override fun onDestroyView() {

        pushNotificationsRegistrar.unregisterPN(this)
        model?.turnOffNotificationsForChannel(null)

        muteObserverHandle?.let {
            model?.mutes?.observer?.unregister(it)
        }

        volumeDialogue?.dismiss()

        model?.let { model ->
            model.stopReplaying()
            // Adapter shutdown and the broadcast, player and recorder unregistering happen only
            // when a model exists.
            holder?.adapter?.shutdown()
            model.broadcastReceiverRegistrar.unregister(messageBroadcastReceiver)
            model.playerListener.unregister(playerHandle)
            model.recorderListener.unregister(recorderHandle)
        }

        model?.userEventListener?.registrar?.unregister(userEventRegistrarHandle)

        holder?.shutdown()
        holder = null

        super.onDestroyView()
    }

    /**
     * For the four codes in mmisCodesOfInterest, it checks the push's incidentId against the
     * incidents of missions that are active in incident status. Example: with only incident 7
     * active, a push for incident 9 pops this screen and resets currentChannel. With no active
     * missions, any of these pushes closes it.
     */
    override fun onPush(context: Context, mmisCode: Int, pnData: PNData) {
        if (mmisCode in mmisCodesOfInterest) {
            val activeMissions = ConfigurationStore.getInstance().userDetails.activeMissions.filter {
                it.isActiveInIncidentStatus
            }
            val incidentIDs = activeMissions.map { it.incidentId }
            if (pnData.incidentId !in incidentIDs) {
                subsystemFragmentManager.safePopBackStack(ScreenNames.PTT_MESSAGES.name, 1)
                model?.currentChannel = PttModel.CurrentChannel()
            }
        }
    }

    /**
     * General payloads are ignored by this screen.
     */
    override fun onPush(context: Context, pnGenPayload: PNGenPayload) {}

    /**
     * Red only when masterMute is true; a null model or mutes object gives the teal icon.
     */
    private fun setupVolumeButton() {

        val volumesButtonTintColor = if (model?.mutes?.masterMute == true) {
            R.drawable.ic_mixer_slides_red
        } else {
            R.drawable.ic_mixer_slides_tealish
        }

        holder?.volumesButton?.setImageResource(volumesButtonTintColor)
    }


    /**
     * Replaces the adapter's whole data set with the result of getMessages(channel, null, 100).
     * With quiet set, the spinner is neither shown nor hidden.
     */
    fun refreshLatestMessages(quiet: Boolean = false) {

        if(!quiet) {
            busy(true)
        }

        launchUI {

            val messagesResult = model?.getMessages(channel, null, 100)

            if(!quiet) {
                busy(false)
            }

            messagesResult?.messages?.let {
                holder?.adapter?.setData(it)
            }
        }
    }


    /**
     * Requests with the "__Earliest__" marker and also replaces the whole data set. The flag is
     * cleared even when the model is null, so a later overscroll can fetch again.
     */
    fun fetchOlderMessages() {

        busy(true)

        launchUI {

            val messagesResult = model?.getMessages(channel, "__Earliest__")

            messagesResult?.messages?.let {
                holder?.adapter?.setData(it)
            }
            busyFetchingSomeMore.set(false)
            busy(false)
        }

    }


    /**
     * The listener gets this fragment, so player events can reach setPlayState and
     * playQueuedMessage.
     */
    private fun setPlayerEventListener() {
        val listener = PttChannelPlayerEventListener(this)
        playerHandle = model?.playerListener?.register(listener) ?: ""
    }


    /**
     * A blank box returns before the spinner appears. onDone hides the spinner either way and
     * clears the box only on success, on the UI side.
     */
    private fun sendText() {

        if(holder?.newMessageBox?.text?.isBlank() == true)
            return

        busy(true)

        val onDone: (Boolean) -> Unit = { success ->
            busy(false)
            if (success) {
                launchUI {
                    holder?.newMessageBox?.text?.clear()
                }
            }
        }

        holder?.newMessageBox?.text?.toString()?.takeIf { !it.isBlank() }?.let {
            model?.sendTextMessage(it, onDone) }
    }



    /**
     * Takes the queued message and marks it REPLAYED on the PttModel singleton before checking the
     * model. It plays with a 3000L timeout only when this fragment's model exists and
     * amISpeaking() is false, so a message taken while the user speaks is dropped from the queue.
     */
    fun playQueuedMessage(messagePlayer: WellaNorMessagePlayer) {
        playQueue.poll()?.let {
            PttModel.getInstance().markPlaybackMode(it.id, PttModel.PlaybackMode.REPLAYED)
            model?.apply {
                if (!amISpeaking()) {
                    messagePlayer.apply {
                        setTimeout(3000L)
                        playMessage(it)
                    }
                }
            }
        }
    }


    /**
     * getAndSet tells the adapter about a start or stop only on a real change in state, while
     * notifyDataSetChanged runs on every call.
     */
    fun setPlayState(message: WellaNorMessage, playing: Boolean) {
        launchUI {

            val old = playingState.getAndSet(playing)

            if (old != playing) {
                if(playing) {
                    holder?.adapter?.playingMessage(message)
                }
                else {
                    holder?.adapter?.stoppedPlaying()
                }
            }

            holder?.adapter?.notifyDataSetChanged()
        }
    }



    /**
     * Changes to the spinner's visibility go through launchUI, like all other view updates in this
     * class.
     */
    fun busy(busy: Boolean) {
        launchUI {
            holder?.busySpinner?.visibility = if (busy) View.VISIBLE else View.GONE
        }
    }



    /**
     * Last play state passed to setPlayState; it starts false, so the first true call marks a
     * message as playing.
     */
    private val playingState = AtomicBoolean(false)


    /**
     * START shows the new recording in the list at once, and UPLOAD_FINISH reloads the latest
     * messages with the spinner. Events for a null message or a message without an id are ignored.
     */
    private fun setRecorderEventListener() {

        val listener = object : WellaNorRecorderEventListener {

            override fun onRecorderEvent(event: WellaNorRecorderEvent?, message: WellaNorMessage?) {

                message?.apply {
                    id?.let { id ->

                        when (event) {

                            WellaNorRecorderEvent.START -> {
                                Log.d(LOG_TAG, "Recorder: started recording $id")
                                this@PttChannelMessagesFragment.holder?.adapter?.insertItem(message)
                            }

                            WellaNorRecorderEvent.FINISH -> {
                                Log.d(LOG_TAG, "Recorder: finished recording $id")
                            }

                            WellaNorRecorderEvent.UPLOAD_START -> {
                                Log.d(LOG_TAG, "Recorder: started uploading $id")

                            }

                            WellaNorRecorderEvent.UPLOAD_FINISH -> {
                                Log.d(LOG_TAG, "Recorder: finished uploading $id")
                                this@PttChannelMessagesFragment.refreshLatestMessages()
                            }

                            WellaNorRecorderEvent.ERROR -> {
                                // $this here is the message, because the block runs inside
                                // message.apply.
                                Log.w(LOG_TAG, "Recorder: Failed $this")
                            }

                            else -> Log.d(LOG_TAG, "Recorder: unexpected event $id")
                        }

                    }
                }
            }
            override fun onRecordingFailed(exception: WellaNorRecorderException?, message: WellaNorMessage?) {
                Log.d(LOG_TAG, "Recorder: recording failed ${message?.id} on $exception")
            }

            override fun onUploadFailed(exception: WellaNorRecorderException?, message: WellaNorMessage?) {
                Log.d(LOG_TAG, "Recorder: uploading failed ${message?.id}")
            }
        }

        recorderHandle = model?.recorderListener?.register(listener) ?: ""
    }




    companion object {

        private const val LOG_TAG = "PttMsgFrag"
        /**
         * Only pushes with these codes lead onPush to check the incident against active missions.
         */
        private val mmisCodesOfInterest: Array<Int> = arrayOf(MmisCodes.INCIDENT_CLOSE, MmisCodes.NEW_INCIDENT_REQUEST, MmisCodes.MISSION_USER_CANCELLED, MmisCodes.MISSION_DETAILS_UPDATE)

    }



    /**
     * Finds each view once per inflated layout. A new Holder also brings a new, empty adapter, and
     * shutdown detaches it from the list.
     */
    internal class Holder(view: View) {
        val listView: OverScrollingListView = view.findViewById(R.id.pttChannelMessageList)
        val adapter: PttChannelMessagesAdapter = PttChannelMessagesAdapter()
        val composerBox: View = view.findViewById(R.id.pttMessageComposeBar)
        val newMessageBox: EditText = view.findViewById(R.id.pttNewMessageTextBox)
        val newMessageButton: View = view.findViewById<View>(R.id.pttNewMessageSendButton)
        val headerHolder: IncidentHolder = IncidentHolder(view)
        val busySpinner: ProgressBar = view.findViewById(R.id.pttChannelMessageBusy)
        val volumesButton: ImageButton = view.findViewById(R.id.pttChannelMuteSettings)
        val channelEditButton: ImageButton = view.findViewById(R.id.pttChannelChatSettings)
        val channelEditableButton: ImageButton = view.findViewById(R.id.pttChannelChatWritable)
        val channelMembersCount: TextView = view.findViewById(R.id.pttChannelChatMemberCount)

        fun shutdown() {
            listView.adapter = null
        }
    }

    internal abstract class HeaderHolder

    /**
     * Header views that setupTheViews fills with the icon, name and location line.
     */
    internal class IncidentHolder(view: View): HeaderHolder() {
        val icon: ImageView = view.findViewById(R.id.pttMessagesChannelIcon)
        val name: TextView = view.findViewById(R.id.pttMessagesChannelName)
        val secondaryLine: TextView = view.findViewById(R.id.pttMessagesChannelSecondaryLine)
    }
    
    /**
     * Starts as "" but registerListeners always overwrites it, with null when no registrar is
     * available.
     */
    private var userEventRegistrarHandle: String? = ""
}
