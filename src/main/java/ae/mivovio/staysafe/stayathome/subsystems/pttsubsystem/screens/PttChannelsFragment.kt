/*
 * Shows one list of push-to-talk streams (groups, chats or incidents, chosen by channelMode),
 * loads it through PttModel in a coroutine and hands it to PttChannelsAdapter. Tapping a row opens
 * a PttChannelMessagesFragment in the child container. onCreateView registers with several
 * registrars and keeps their handles, and onDestroyView unregisters with those same handles, so
 * the two must stay paired. Every refresh trigger (over-scroll, placeholder tap, broadcasts,
 * pushes, incident and user events) ends in setupChannels. setupChannels drives the progress bar
 * and placeholder through markBusy. Incident rows page in lazily through fetchMoreIncidents, which
 * BusyFlags guards.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.consts.CommonConsts.MmisCodes
import ae.mivovio.staysafe.stayathome.model.mission.IncidentChangeRegistrar
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNData
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNGenPayload
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PTTPNData
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PushNotificationCallback
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PushNotificationsRegistrar
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttChannelQueryDesc
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttChatDescriptor
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttIncidentDescriptor
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttStream
import ae.mivovio.staysafe.stayathome.ui.buildingblocks.OverScrollingListView
import ae.mivovio.staysafe.stayathome.ui.screens.CustomArgsFragment
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import ae.mivovio.staysafe.stayathome.utils.callbacks.GlobalCallbackRegistrar
import ae.mivovio.staysafe.stayathome.utils.coroutines.Cor
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.strings.neitherNullNorEmpty
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.applanga.android.Applanga

import io.wellanor.wellanorSdk.WellaNorMessage
import io.wellanor.wellanorSdk.WellaNorRecorderEvent
import io.wellanor.wellanorSdk.exceptions.WellaNorRecorderException
import io.wellanor.wellanorSdk.interfaces.WellaNorRecorderEventListener

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Receives push-notification and incident-change callbacks; both act only when channelMode is
 * INCIDENTS.
 */
class PttChannelsFragment : CustomArgsFragment(), PushNotificationCallback,
		IncidentChangeRegistrar.OnIncidentChangeListener {

	companion object {
		const val LOG_TAG = "ChannelFrag"

		// Push notification codes that make the incident channel list refresh
		private val mmisCodesOfInterest = arrayOf(MmisCodes.INCIDENT_CLOSE, MmisCodes.NEW_INCIDENT_REQUEST, MmisCodes.MISSION_USER_CANCELLED, MmisCodes.MISSION_DETAILS_UPDATE)
	}

	/**
	 * Non-null only between onCreateView and onDestroyView; callbacks reach views through holder?.
	 * so they do nothing once it is cleared.
	 */
	internal var holder: Holder? = null
	private var muteObserverHandle: String? = null
	/**
	 * Holds arguments that arrive before the view exists; onViewCreated consumes them in
	 * preference to arguments and then clears them.
	 */
	private var reAppliedArgs: Bundle? = null

	private var volumeDialogue: PttVolumeDialogueKeeper? = null

	val model: PttModel by lazy {
		PttModel.instance
	}

	/**
	 * Read in onCreateView for the title and add-button visibility, so it must be set before the
	 * view is created; it also selects the data source in setupChannels and checkArguments.
	 */
	var channelMode: PttChannelMode = PttChannelMode.GROUP

	/**
	 * The initial values of these handles are replaced by the handles that registration returns in
	 * onCreateView; onDestroyView passes them back to unregister.
	 */
	private var messageListenerHandle = this::class.java.simpleName
	private var recorderListener = "PttChannelFragmentRecorderListener"
	private var streamChangeHandle = "pttChannelStreamUpdate"
	private val broadcastListener = OnBroadcastListener()

	private var userListenerHandle = this::class.java.simpleName

	private val pushNotificationsRegistrar =
			GlobalCallbackRegistrar.getInstance().getRegister("PushNotificationRegistrar",
					PushNotificationsRegistrar::class.java) as PushNotificationsRegistrar

	/**
	 * Pending redraw closures for requestUpdate; only the last closure polled while the queue is
	 * empty redraws.
	 */
	private val updatesQueue = ConcurrentLinkedQueue<() -> Unit>()

	private val busyFlags = BusyFlags()

	/**
	 * Redraws rows when the child back stack changes, for example after a messages screen is
	 * popped.
	 */
	private val onBackstack = FragmentManager.OnBackStackChangedListener {
		holder?.adapter?.notifyDataSetChanged()
	}

	/**
	 * Placeholder states: emptyChannelsFiller for a load that succeeded with no items,
	 * failedChannelsFiller for a failed load, and noFiller to hide the placeholder.
	 */
	private val emptyChannelsFiller by lazy { Filler(str(R.string.pttChannelListNoItems), true) }
	private val failedChannelsFiller by lazy { Filler(str(R.string.pttChannelListEmpty), true) }
	private val noFiller by lazy {
		Filler("", false)
	}

	var displayFullScreenCallback: (Fragment, String, Boolean) -> Unit = { _, _, _ -> }

	/**
	 * When this is null, every coroutine?.withContext call yields null, and the callers then treat
	 * the load as failed or empty.
	 */
	internal val coroutine: Cor?
		get() = PttModel.coroutine

	/**
	 * Without an activity the bundle is only stored, and onViewCreated applies it later.
	 */
	override fun reApplyArguments(args: Bundle?) {
		reAppliedArgs = args
		if (activity != null) {
			launchUI {
				checkArguments(args)
			}
		}
	}

	override fun onCreateView(inflater: LayoutInflater,
	                          container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// With no activity there is no view and none of the registrations below take place.
		val activity = this.activity ?: return null

		val view = inflater.inflate(R.layout.ptt_channel_list, container, false)

		val holder = Holder(view, model)
		this.holder = holder

		holder.listView.adapter = holder.adapter
		holder.adapter.transactionListener = { }
		val streamChangeRegistrar = model.streamChangeRegistrar()
		streamChangeHandle = streamChangeRegistrar.register(this::updateTimeStampOnItemChange)

		// The item is read at click time, before the coroutine launches, so a data change in
		// between cannot shift which row is opened.
		holder.listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
			val item = this@PttChannelsFragment.holder?.adapter?.getItem(position)
			launchUI {
				openChannel(item)
			}
		}

		holder.listView.onItemLongClickListener =
				OnLongClickHandler()

		holder.listView.overScrollMode = View.OVER_SCROLL_ALWAYS

		// Over-scrolling past the end forces a fresh fetch instead of a cached one.
		holder.listView.onOverScroll = {
			launchUI {
				setupChannels(true)
			}
		}

		holder.placeholderText.setOnClickListener {
			launchUI {
				setupChannels(true)
			}
		}

		// Toggles the volume dialog: creates it when absent or no longer alive, otherwise
		// dismisses it and drops the reference.
		holder.volumeSettings.setOnClickListener {
			val handler = volumeDialogue

			if (handler == null || !handler.isAlive()) {
				volumeDialogue = PttVolumeDialogueKeeper(activity, model)
			} else {
				volumeDialogue?.dismiss()
				volumeDialogue = null
			}
		}

		messageListenerHandle = model.messagesRegistrar().register(PttChannelsMessageListener(this))

		// The start or finish of a recording bumps that channel's timestamp and schedules a
		// redraw; recording and upload failures leave the list alone.
		recorderListener = model.recorderListener.register(object : WellaNorRecorderEventListener {
			override fun onRecorderEvent(event: WellaNorRecorderEvent?,
			                             message: WellaNorMessage?) {
				if (event == WellaNorRecorderEvent.START || event == WellaNorRecorderEvent.FINISH) {
					findDescAndSetTimeToNow(message?.channelId)
					requestUpdate()
				}
			}

			override fun onRecordingFailed(exception: WellaNorRecorderException?,
			                               message: WellaNorMessage?) {
				// Do nothing.
			}

			override fun onUploadFailed(exception: WellaNorRecorderException?,
			                            message: WellaNorMessage?) {
				// Do nothing.
			}
		})

		subsystemFragmentManager.addOnBackStackChangedListener(onBackstack)

		muteObserverHandle = model.mutes.observer.register {
			this@PttChannelsFragment.holder?.adapter?.notifyDataSetChanged()
			setupVolumeSettingsButton()
		}

		// Visible only in CHAT mode; the editor is added to the back stack under its screen name,
		// so onDestroyView can pop it by that name.
		holder.addChannelButton.apply {
			visibility = if (channelMode == PttChannelMode.CHAT) View.VISIBLE else View.GONE
			setOnClickListener {
				this@PttChannelsFragment.subsystemFragmentManager
						.beginTransaction()
						.add(R.id.pttChannelFragmentChildContainer,
								PttChatEditorFragment(),
								ScreenNames.PTT_CHAT_GROUP_EDITOR.name)
						.addToBackStack(ScreenNames.PTT_CHAT_GROUP_EDITOR.name)
						.commit()
			}
		}

		// A user event triggers an unforced reload.
		userListenerHandle = model.userEventListener.registrar.register { _, _, _ ->
			launchUI {
				setupChannels(false)
			}
		}

		setupVolumeSettingsButton()

		// The title text follows channelMode; the view is cast safely, so a non-TextView is left
		// untouched.
		view.findViewById<View>(R.id.pttChannelGroupsTitle)?.apply {
			(this as? TextView)?.apply {
				Applanga.setText(this, when (channelMode) {
					PttChannelMode.GROUP -> str(R.string.pttGroups)
					PttChannelMode.CHAT -> str(R.string.pttChats)
					PttChannelMode.INCIDENTS -> str(R.string.incidents)
				})
			}
		}

		pushNotificationsRegistrar.register("GenericPn", this)

		model.broadcastReceiverRegistrar.register(broadcastListener)

		IncidentChangeRegistrar.register(this)

		return view
	}

	/**
	 * Clearing the queue first means any redraw already posted finds nothing to poll.
	 */
	override fun onDestroyView() {
		updatesQueue.clear()
		try {
			subsystemFragmentManager.removeOnBackStackChangedListener(onBackstack)
			// POP_BACK_STACK_INCLUSIVE pops the named entry and everything above it. Failures are
			// ignored so teardown continues.
			subsystemFragmentManager.popBackStack(ScreenNames.PTT_CHAT_GROUP_EDITOR.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
			subsystemFragmentManager.popBackStack(ScreenNames.PTT_MESSAGES.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
		} catch (e: Exception) {
		}

		// Mirrors the registrations in onCreateView; each handle stored there is released here.
		IncidentChangeRegistrar.remove(this)
		model.broadcastReceiverRegistrar.unregister(broadcastListener)
		pushNotificationsRegistrar.unregister("GenericPn", this)
		model.userEventListener.registrar.unregister(userListenerHandle)
		model.recorderListener.unregister(recorderListener)
		model.messagesRegistrar().unregister(messageListenerHandle)
		model.streamChangeRegistrar().unregister(streamChangeHandle)

		muteObserverHandle?.let {
			model.mutes.observer.unregister(it)
		}

		// Detaches the adapter from the list and the model. Resetting busyFlags keeps a fetch that
		// was interrupted from blocking the next view's paging.
		holder?.shutdown()
		busyFlags.reset()
		holder = null
		super.onDestroyView()
	}

	/**
	 * A null id does nothing; otherwise every adapter item whose channel id matches gets
	 * TouchStreamAction.
	 */
	internal fun findDescAndSetTimeToNow(channelId: String?) {
		channelId?.let {
			holder?.adapter?.bulkAction(ChannelIdMatcher(channelId), TouchStreamAction)
		}
	}

	/**
	 * Opens a channel named by a notification: the "Arguments" parcelable's channelId wins over a
	 * valid invitation bundle's pttChannelId. With neither present, or no matching stream, nothing
	 * opens.
	 */
	protected suspend fun checkArguments(args: Bundle?) {
		val pnArgs = args?.getParcelable<PttNotificationArguments>("Arguments")
		val invitationPnArgs = args?.getBundle("PttInvitationExtra")?.let {
			PTTPNData(it).takeIf { invitationArgs ->
				invitationArgs.isValid
			}
		}

		val idToLookFor = pnArgs?.channelId ?: invitationPnArgs?.pttChannelId
		idToLookFor ?: return

		val stream = when (channelMode) {
			PttChannelMode.GROUP ->
				model.findChannelByID(idToLookFor)

			PttChannelMode.CHAT ->
				model.findChatByID(idToLookFor)

			PttChannelMode.INCIDENTS ->
				findIncidentChannelWithId(idToLookFor)
		}

		stream?.let {
			openChannel(it)
		}
	}

	/**
	 * Searches only the items returned by a query from position 0 without forcing a refresh;
	 * returns null on no match or a null coroutine.
	 */
	protected suspend fun findIncidentChannelWithId(pttChannelId: String): PttIncidentDescriptor? =
			coroutine?.withContext {
				model.incidentApi.queryIncidentDescriptors(0, false).items.find {
					it.pttChannelId == pttChannelId
				}
			}

	/**
	 * Builds a map from vlChannelId to each changed stream (for a duplicate id the later item
	 * wins) and copies modifiedTimeStamp onto the matching adapter items before scheduling a
	 * redraw.
	 */
	private fun updateTimeStampOnItemChange(items: List<PttStream>) {
		val changedItems = items.associate { it.vlChannelId to it }
		holder?.adapter?.update(
				{ item -> changedItems.containsKey(item.vlChannelId) },
				{ item ->
					changedItems[item.vlChannelId]?.let { changed ->
						item.modifiedTimeStamp = changed.modifiedTimeStamp
					}
				})
		requestUpdate()
	}

	/**
	 * Opens non-incident streams, invalid incidents and incidents that already carry a channelDesc
	 * directly. Any other incident first needs a channel query descriptor fetched from the
	 * incident API.
	 */
	internal suspend fun openChannel(channel: PttStream?) {
		val activity = this.activity ?: return
		if (!isActive) return

		channel ?: return

		if (channel !is PttIncidentDescriptor ||
				!channel.isValid() ||
				channel.channelDesc != null) {
			openChannelInternal(channel)
			return
		}

		markBusy(true)

		val channelDesc = coroutine?.withContext {
			model.incidentApi.getChannelQueryDescForIncidentId(channel.incidentId)
		}

		// The filler choice matters only when the list is empty; otherwise the placeholder stays
		// hidden.
		val filler =
				if (holder?.adapter?.isEmpty() == true) {
					when (channelDesc?.isValid()) {
						true -> emptyChannelsFiller
						else -> failedChannelsFiller
					}
				} else {
					noFiller
				}

		markBusy(false, filler)

		// A null or invalid descriptor shows an error dialog; two known error types map to
		// specific messages, and all others are logged and get a generic one.
		if (channelDesc == null || !channelDesc.isValid()) {
			val errorStr = when (channelDesc?.errorId) {
				PttChannelQueryDesc.GroupCreateErrorType.IncidentEmptyActiveInIncident ->
					getStr(R.string.pttChannelIncidentNoActiveUsersInIncident)
				PttChannelQueryDesc.GroupCreateErrorType.IncidentNotAvailableForPtt ->
					getStr(R.string.pttChannelIncidentIsNotActive)
				else -> {
					Log.w(LOG_TAG, "Error ${channelDesc?.errorId} " +
							"when trying to open channel ${channel.name} " +
							"for incident ${channel.incidentId}")
					getStr(R.string.pttChannelIncidentErrorOpeningChannel)
				}
			}

			// Rechecked because the suspend call above may outlast the fragment, and showing a
			// dialog then would use a stale activity.
			if (!isActive) return

			AlertDialog.Builder(activity)
					.setMessage(errorStr)
					.setPositiveButton(
							getStr(android.R.string.ok),
							DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
					.show()
		} else {
			channel.channelQueryDesc = channelDesc

			val vlChannelId = channelDesc.pttChannelId
			// An empty channel id stops here, after busy has already been cleared, so the UI is
			// not left spinning.
			if (vlChannelId.isNullOrEmpty()) {
				return
			}

			model.mutePlaceHolderApi.fillPlaceholderForChannel(channel, vlChannelId)

			// Busy is shown around the chat lookup, which fills in the incident's stream before it
			// opens.
			markBusy(true, noFiller)
			model.incidentApi.findIncidentChatById(vlChannelId, channel)
			markBusy(false, filler)

			openChannelInternal(channel)
		}
	}

	/**
	 * Each call enqueues a closure and posts a poll after 100 ms, and a closure redraws only if
	 * the queue is empty when it runs. Example: three calls within 100 ms enqueue A, B and C.
	 * Polling A leaves B and C, so it skips; polling B leaves C, so it skips; polling C leaves the
	 * queue empty, so it calls reApplyData once.
	 */
	internal fun requestUpdate() {
		updatesQueue.add {
			if (updatesQueue.isEmpty()) {
				holder?.adapter?.reApplyData()
			}
		}
		// The queue may have been cleared by onDestroyView before this runs
		JobManager.postMain({ updatesQueue.poll()?.invoke() }, 100)
	}

	/**
	 * Records the current channel, then reuses a messages fragment already in the hierarchy by
	 * reapplying arguments; otherwise it adds a new one to the back stack.
	 */
	private fun openChannelInternal(channel: PttStream) {
		model.currentChannel = PttModel.CurrentChannel(channel)

		val existingFragment = (subsystemFragmentManager
				.findFragmentByTag(ScreenNames.PTT_MESSAGES.name) as? PttChannelMessagesFragment)
				?.takeIf { it.isInHierarchy() }

		val fragment = existingFragment ?: PttChannelMessagesFragment()

		fragment.apply {
			displayFullScreenCallback = this@PttChannelsFragment.displayFullScreenCallback
			model = this@PttChannelsFragment.model
			iconCache = this@PttChannelsFragment.holder?.adapter?.imageCache

			val args = Bundle().apply {
				putParcelable("channel", channel.channelDesc)
				putString("avatarUrl", channel.avatarUrl)
			}
			try {
				if (existingFragment != null) {
					reApplyArguments(args)
				} else {
					arguments = args
					// When the messages fragment is destroyed, the list reloads without forcing,
					// so changes made in the chat show up.
					lifecycle.addObserver(LifecycleEventObserver { _, event ->
						if (event == Lifecycle.Event.ON_DESTROY) {
							launchUI {
								this@PttChannelsFragment.setupChannels(false)
							}
						}
					})
					this@PttChannelsFragment.subsystemFragmentManager
							.beginTransaction()
							.add(R.id.pttChannelFragmentChildContainer,
									this,
									ScreenNames.PTT_MESSAGES.name)
							.addToBackStack(ScreenNames.PTT_MESSAGES.name)
							.commit()
				}
			} catch (e: Exception) {
				// do nothing
			}
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// Loads the list before handling arguments, then clears both bundles so the same
		// notification does not reopen its channel on a later view creation.
		launchUI {
			setupChannels(true)
			checkArguments(reAppliedArgs ?: arguments)
			arguments?.clear()
			reAppliedArgs?.clear()
		}
	}

	override fun onResume() {
		super.onResume()
		holder?.adapter?.notifyDataSetChanged()
	}

	/**
	 * Each mode picks a filler from its result: items present hides the placeholder, a valid but
	 * empty load shows the empty caption, and anything else shows the failure caption.
	 */
	internal suspend fun setupChannels(forceRefresh: Boolean) {
		if (!isActive) return

		Log.v(LOG_TAG, "Requesting to setupChannels. " +
				"${if (forceRefresh) "FORCED" else "unforced"}")

		markBusy(true)
		holder?.placeholderText?.visibility = View.GONE

		when (channelMode) {
			PttChannelMode.GROUP -> {
				val channelsResult = coroutine?.withContext {
					model.getGroupChannels(forceRefresh)
				}

				// In GROUP mode a null result shows the empty caption rather than the failure one,
				// unlike the other modes.
				val filler = when {
					channelsResult == null -> emptyChannelsFiller

					channelsResult.data.isNotEmpty() -> noFiller

					channelsResult.fetchSource ==
							PttModel.ChannelFetchSource.ERROR -> failedChannelsFiller

					else -> emptyChannelsFiller
				}

				val data = channelsResult?.data

				markBusy(false, filler)
				// A null result leaves the adapter's current data in place.
				if (data != null) {
					holder?.adapter?.setData(data)
				}
			}

			PttChannelMode.INCIDENTS -> {
				val data = coroutine?.withContext {
					model.incidentApi.queryIncidentDescriptors(forceQuery = forceRefresh)
				}
				val filler = when {
					data == null -> failedChannelsFiller

					!data.isEmpty -> noFiller

					data.everUpdated -> emptyChannelsFiller

					else -> failedChannelsFiller
				}
				markBusy(false, filler)

				// The adapter calls this with an index past its loaded items, and more incidents
				// are then fetched from that index.
				holder?.adapter?.onInvalidIndex = this::fetchMoreIncidents
				holder?.adapter?.setData(data?.items ?: listOf())
			}

			PttChannelMode.CHAT -> {
				val data = coroutine?.withContext {
					model.adHocGroupsApi.queryGroups(PttModel.GroupType.CUSTOM, forceRefresh)
				}

				val filler = when {
					data == null -> failedChannelsFiller

					data.data.isNotEmpty() -> noFiller

					data.fetchSource.isValid() -> emptyChannelsFiller

					else -> failedChannelsFiller
				}
				markBusy(false, filler)

				holder?.adapter?.setData(data?.data ?: listOf())
			}
		}
	}

	/**
	 * compareAndSet lets only one page fetch run at a time; further calls return at once until the
	 * flag is cleared at the end.
	 */
	private fun fetchMoreIncidents(startPosition: Int) {
		if (!busyFlags.markBusy(PttChannelMode.INCIDENTS)) {
			return
		}

		launchUI {
			markBusy(true)
			val nextItems = coroutine?.withContext {
				model.incidentApi.queryIncidentDescriptors(startPosition)
			}
			// Merges the fetched page into the adapter starting at startPosition; a null result
			// leaves the list unchanged.
			nextItems?.let { holder?.adapter?.patch(startPosition, it.items) }
			markBusy(false, when {
				nextItems == null -> failedChannelsFiller

				!nextItems.isEmpty -> noFiller

				nextItems.everUpdated -> emptyChannelsFiller

				else -> failedChannelsFiller
			})
			busyFlags.set(PttChannelMode.INCIDENTS, false)
		}
	}

	/**
	 * Default filler: hidden while busy, the failure caption when done. The placeholder is
	 * disabled while busy, so tapping it cannot start a second refresh. All changes are posted to
	 * the UI thread.
	 */
	internal fun markBusy(isBusy: Boolean, filler:
	Filler = if (isBusy) noFiller else failedChannelsFiller) {
		launchUI {
			holder?.apply {
				progressBar.visibility = if (isBusy) View.VISIBLE else View.GONE
				placeholderText.apply {
					visibility = if (filler.show) View.VISIBLE else View.GONE
					Applanga.setText(this, filler.caption)
					isEnabled = !isBusy
				}
			}
		}
	}

	/**
	 * Red icon while master mute is on, teal otherwise; called at creation and on every mute
	 * change.
	 */
	private fun setupVolumeSettingsButton() {
		holder?.volumeSettings?.setImageResource(
				if (model.mutes.masterMute) {
					R.drawable.ic_mixer_slides_red
				} else {
					R.drawable.ic_mixer_slides_tealish
				}
		)
	}

	/**
	 * Finds the list's views and builds its adapter; findViewById of the list view is asserted
	 * non-null, so a layout without that id throws.
	 */
	class Holder(view: View, model: PttModel) {
		val listView =
				view.findViewById<OverScrollingListView>(R.id.pttChannelList)!!
		val adapter: PttChannelsAdapter<PttStream> = PttChannelsAdapter<PttStream>().apply {
			this.model = model
			this.rebuildSpeakerSet()
		}
		val placeholderText: Button = view.findViewById(R.id.pttChannelEmptyListRefresh)
		val progressBar: ProgressBar = view.findViewById(R.id.pttChannelProgressBar)
		var volumeSettings: ImageButton = view.findViewById(R.id.pttChannelMuteSettings)
		val addChannelButton: Button = view.findViewById(R.id.pttChannelAddButton)
		val childContainer: View = view.findViewById(R.id.pttChannelFragmentChildContainer)
		/**
		 * Breaks the links from the list and adapter back to the model so they stop acting after
		 * the view is destroyed.
		 */
		fun shutdown() {
			listView.adapter = null
			adapter.transactionListener = { }
			adapter.model = null
		}
	}

	/**
	 * Generic payloads are ignored; only coded pushes can refresh the list.
	 */
	override fun onPush(context: Context, pnGenPayload: PNGenPayload) {
	}

	/**
	 * In INCIDENTS mode, a push whose code is of interest invalidates that incident's cached entry
	 * and reloads without forcing.
	 */
	override fun onPush(context: Context, mmisCode: Int, pnData: PNData) {
		if (channelMode != PttChannelMode.INCIDENTS) {
			return
		}
		if (mmisCode in mmisCodesOfInterest) {
			PttModel.instance.incidentApi.invalidateCacheForIncidentId(pnData.incidentId)
			launchUI {
				setupChannels(false)
			}
		}
	}

	/**
	 * Invalidates the changed incident's cache entry before reloading, so the unforced reload does
	 * not serve stale data.
	 */
	override fun onIncidentChange(eventType: IncidentChangeRegistrar.Event,
	                              incidentId: Long,
	                              statusId: Int) {
		// Changes with status ids 101 and 100 don't refresh the list
		if (channelMode == PttChannelMode.INCIDENTS &&
				statusId != 101 &&
				statusId != 100) {
			PttModel.instance.incidentApi.invalidateCacheForIncidentId(incidentId)
			launchUI {
				setupChannels(false)
			}
		}
	}

	/**
	 * The secondary constructor maps a null caption to an empty string, and a null or empty
	 * caption is hidden.
	 */
	data class Filler(val caption: String, val show: Boolean) {
		constructor(caption: String?) : this(caption ?: "", caption.neitherNullNorEmpty())
	}

	/**
	 * Any broadcast delivered through the model's registrar triggers an unforced reload.
	 */
	inner class OnBroadcastListener : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			launchUI {
				setupChannels(false)
			}
		}
	}

	/**
	 * Offers deletion only for chat groups the current user created, and returns true to consume
	 * the press; every other item returns false so the press passes on.
	 */
	inner class OnLongClickHandler : AdapterView.OnItemLongClickListener {
		override fun onItemLongClick(parent: AdapterView<*>?,
		                             view: View?,
		                             position: Int,
		                             id: Long): Boolean {
			val activity = this@PttChannelsFragment.activity ?: return false
			val deleteGroup = arrayOf(getStr(activity, R.string.pttChannelChatDeleteGroup))
			val context = activity

			holder?.adapter?.getItem(position)?.let { item ->
				if (item is PttChatDescriptor &&
						item.creatorId == ConfigurationStore.instance.userId) {
					AlertDialog.Builder(context)
							.setItems(deleteGroup, DialogInterface.OnClickListener { _, _ ->
								showWarningMenu(activity, item)
							})
							.show()
					return true
				}
			}
			return false
		}

		/**
		 * Asks for confirmation, naming the group, before deleting; cancel only dismisses.
		 */
		fun showWarningMenu(context: Context, item: PttStream) {
			AlertDialog.Builder(context)
					.setTitle(R.string.warning)
					.setMessage(str(
							R.string.pttChannelChatAreYouSureYouWantToDeleteGroup, item.name))
					.setPositiveButton(str(R.string.pttChannelChatDeleteGroup),
							DialogInterface.OnClickListener { _, _ -> deleteGroup(context, item) })
					.setNegativeButton(str(R.string.cancel),
							DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
					.show()
		}

		/**
		 * The list reloads with forcing after the delete call returns, so the removed group drops
		 * out.
		 */
		fun deleteGroup(context: Context, pttStream: PttStream) {
			launchUI {
				coroutine?.withContext {
					model.adHocGroupsApi.deleteGroup(pttStream)
				}
				setupChannels(true)
			}
		}
	}

	/**
	 * One AtomicBoolean per PttChannelMode, all created up front, so every lookup finds an entry.
	 */
	private class BusyFlags {
		private val busyMap = ConcurrentHashMap<PttChannelMode, AtomicBoolean>()

		init {
			for (mode in PttChannelMode.values()) {
				busyMap[mode] = AtomicBoolean(false)
			}
		}

		fun reset() {
			for (mode in PttChannelMode.values()) {
				busyMap[mode]?.set(false)
			}
		}

		/**
		 * Returns true only for the caller that flips the flag from false to true; a mode already
		 * busy returns false.
		 */
		fun markBusy(mode: PttChannelMode): Boolean =
				busyMap[mode]?.compareAndSet(false, true) ?: false

		fun set(mode: PttChannelMode, newValue: Boolean): Unit? =
				busyMap[mode]?.set(newValue)
	}
}
