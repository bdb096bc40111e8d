/*
 * Shows one message and collects the user's reply to it. The message can carry sender details, an
 * expiry notice, an HTML body, an attachment carousel, multiple-choice or open-ended answer
 * widgets, a photo button and a location-share checkbox. The caller must call setMessage, setModel
 * and setMode before the view is created, because onCreateView picks the layout from mode and
 * setupView reads message. In OUTBOX mode the view has two tabs: a report tab with response counts
 * and a download button, and the message itself. While the reply is still possible, onResume
 * starts a 10-second timer that posts to updateLiveData, whose observer re-runs updateView and
 * setupLocationAndPhotoBlock. The send button validates the answers and then submits the reply as
 * a background job.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.location.LocationFacade
import ae.mivovio.staysafe.stayathome.model.lockpattern.LockPatternModel
import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessageDesc
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessageKind
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessageState
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessagesListMode
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.model.MessagesModel
import ae.mivovio.staysafe.stayathome.ui.screens.CustomArgsFragment
import ae.mivovio.staysafe.stayathome.ui.screens.camera_subapp.CameraFragment
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import ae.mivovio.staysafe.stayathome.utils.bitmap.BitmapUtils
import ae.mivovio.staysafe.stayathome.utils.bitmap.isValid
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.exceptions.CaughtException
import ae.mivovio.staysafe.stayathome.utils.image_cache.ImageCache
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.strings.orIfNullOrEmpty
import ae.mivovio.staysafe.stayathome.utils.threading.FuturePromise
import ae.mivovio.staysafe.stayathome.utils.threading.JMCoroutines
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.time.TextCalc
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc
import ae.mivovio.staysafe.stayathome.utils.timer.SafeTimer
import ae.mivovio.staysafe.stayathome.utils.views.asVisibility
import ae.mivovio.staysafe.stayathome.utils.views.children

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager

import com.applanga.android.Applanga
import com.squareup.picasso.Picasso

import java.io.File
import java.util.ArrayList
import java.util.Locale
import java.util.regex.Pattern

import kotlin.coroutines.suspendCoroutine

class MessageReaderFragment : CustomArgsFragment() {
    companion object {
        const val LOG_TAG = "MessageReader"
        const val READ_ONLY_ARGUMENT = "ReadOnly"
        const val LABEL = "MessageReaderFragment"
        /**
         * Returns the choice stored as the tag of the checked button, since setupRadioGroup tags
         * each button with its MultipleChoices. A null group gives null. A group with no children
         * gives a new empty MultipleChoices, so validation passes when a question has no choices.
         * If no button is checked, the id matches no child and the result stays null. An
         * exception, such as a tag that is not a MultipleChoices, is logged and also gives null.
         */
        private fun getRadioChoice(radioGroup: RadioGroup?): MessageDesc.MultipleChoices? {
            var res: MessageDesc.MultipleChoices? = null
            var getId = -1
            if (radioGroup != null && 0 <= radioGroup.childCount) {
                if (0 == radioGroup.childCount)
                    return MessageDesc.MultipleChoices()
                try {
                    getId = radioGroup.checkedRadioButtonId
                    for (i in 0 until radioGroup.childCount) {
                        val child = radioGroup.getChildAt(i)
                        if (child.id == getId) {
                            res = child.tag as MessageDesc.MultipleChoices
                            break
                        }
                    }
                } catch (ex: Exception) {
                    Log.e(
                        LOG_TAG,
                        "id: " + getId + " radioGroup children " + radioGroup.childCount
                    )
                    Log.printStackTrace(ex)
                }
            }
            return res
        }
    }

    /**
     * Set through setMessage. Read by nearly every method here, and changed in attachPhoto when an
     * uploaded photo URL is stored on it.
     */
    private var message: MessageDesc? = null
    private var mode: MessagesListMode? = null
    internal var model: MessagesModel? = null
    /**
     * Stops setupView from building the view twice. It is set once setupView runs and cleared in
     * onDestroyView, so a recreated view is built again.
     */
    private var viewIsSet = false
    /**
     * Created in setupView for the sender avatar, then destroyed and dropped in onDestroyView.
     */
    private var imageCache: ImageCache? = null
    /**
     * Stays null until setupRadioGroup creates the group. After that it is the group
     * getRadioChoice and updateView read from.
     */
    private var radioGroup: RadioGroup? = null
    /**
     * Non-null only after setupOpenQuestionView has bound it. updateView uses that to decide
     * whether to refresh the answer box.
     */
    private var openEndedQuestionTextBox: EditText? = null
    private var galleryAdapter: MessageAttachmentsThumbnailAdapter? = null
    /**
     * Turned on in onCreateView and required by presentLocationCheckOption.
     */
    private var locationBlockEnabled: Boolean = false
    /**
     * Read from the READ_ONLY_ARGUMENT fragment argument in onCreateView, with false as the
     * default.
     */
    private var readOnly: Boolean = false
    /**
     * Makes sure the remote user photo is loaded into the photo button at most once. The periodic
     * updates re-run setupLocationAndPhotoBlock, and this flag stops them from loading it again.
     */
    private var photoButtonWasSet: Boolean = false

    /**
     * Returns this so the setters can be chained when the fragment is built.
     */
    fun setMessage(message: MessageDesc): MessageReaderFragment {
        this.message = message
        return this
    }

    fun setModel(model: MessagesModel): MessageReaderFragment {
        this.model = model
        return this
    }

    fun setMode(mode: MessagesListMode): MessageReaderFragment {
        this.mode = mode
        return this
    }

    override fun onPause() {
        super.onPause()
        // Cancels the periodic refresh scheduled in onResume, so no updates are posted while the
        // fragment is paused.
        refreshTimer.cancelTasks()
    }

    /**
     * Reports the message as read only when the lock pattern is not locked. It then posts one
     * immediate refresh; the observer ignores the posted value. When a reply is still possible, it
     * also schedules a refresh after 10000 ms and then every 10000 ms, which keeps the expiry text
     * and the enabled state current.
     */
    override fun onResume() {
        super.onResume()
        val activity = activity ?: return
        if (!lockModel.isLocked(activity)) {
            markMessageRead()
        }
        updateLiveData.postValue(false)

        if (interactive()) {
            refreshTimer.schedule({
                updateLiveData.postValue(true)
            }, 10000L, 10000L)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        locationBlockEnabled = true
        // OUTBOX uses a tab container. Its two pages are inflated below and added to the switcher.
        val view = if (mode == MessagesListMode.OUTBOX) {    // has tabs
            inflater.inflate(R.layout.switcher_tab_container, container, false)
        } else
            inflater.inflate(R.layout.message_reader_core_layout, container, false)

        if (mode == MessagesListMode.OUTBOX) {
            // The report view is added first and the message content second. Switcher child 0 is
            // the report and child 1 the content, which matches the tab positions created in
            // setupTabSystem.
            val group = tabSystem.initViewSwitcher(view)
            val downloadView = inflater.inflate(R.layout.message_reader_report_view, group, false)
            val readContentView = inflater.inflate(R.layout.message_reader_core_layout, group, false)
            setupCountItems(downloadView, message)
            tabSystem.populate(downloadView, readContentView)
            tabSystem.setupTabSystem(true, view)
            downloadView.findViewById<View>(R.id.messageReaderDownloadButton).setOnClickListener(
                OnDownloadButton(view, message?.id ?: -1L)
            )
        }
        // Read before setupView, because interactive() and setupSendButton depend on it.
        readOnly = arguments?.getBoolean(READ_ONLY_ARGUMENT, false) ?: false
        setupView(view)
        // Both observers are bound to viewLifecycleOwner, so they stop when the view is destroyed.
        // Values posted by the timer or the send button then re-run the refresh on the main
        // thread.
        updateLiveData.observe(viewLifecycleOwner, Observer<Boolean> {
            updateView()
            setupLocationAndPhotoBlock(view)
        })
        spinnerLiveData.observe(viewLifecycleOwner, PhotoLoadingObserver(view))

        return view
    }

    /**
     * Counts the responses by the ordinal of their userMessageStatus, in an array with one slot
     * per MessageState value, so every ordinal fits. For example, statuses READ, READ and
     * USER_REPLIED show opened 2, answered 1, pending 0 and received 0. Only four states are
     * displayed. With no message or null responses, all counters stay 0.
     */
    private fun setupCountItems(master: View, message: MessageDesc?) {
        val pending = master.findViewById<TextView>(R.id.messageSentPendingCount)
        val received = master.findViewById<TextView>(R.id.messageSentReceivedCount)
        val opened = master.findViewById<TextView>(R.id.messageSentOpenedCount)
        val answered = master.findViewById<TextView>(R.id.messageSentAnsweredCount)
        val counters = IntArray(MessageState.values().size)
        counters.fill(0)
        message?.let {
            val responses = it.responses ?: return@let
            responses.map { it.userMessageStatus.ordinal}.forEach { counters[it]++ }
        }
        pending?.let { Applanga.setText(it, counters[MessageState.MESSAGE_SENT.ordinal].toString()) }
        received?.let { Applanga.setText(it, counters[MessageState.MESSAGE_RECEIVED.ordinal].toString()) }
        opened?.let { Applanga.setText(it, counters[MessageState.MESSAGE_READ.ordinal].toString()) }
        answered?.let { Applanga.setText(it, counters[MessageState.USER_REPLIED.ordinal].toString()) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view is still reachable at this point, so the body WebView can be destroyed along
        // with it.
        val theContentView = view
        theContentView?.let {
            val messageBodyView = it.findViewById<WebView>(R.id.messageReaderMessageBody)
            messageBodyView?.destroy()
        }

        // Cleared so that a later onCreateView runs setupView fully again.
        viewIsSet = false
        galleryAdapter?.destroy()
        imageCache?.destroy()
        imageCache = null

        // These widgets belong to the destroyed view. Dropping them makes the next view create and
        // bind its own.
        openEndedQuestionTextBox = null
        radioGroup = null

        // Deletes every cached attachment file recorded by launchViewer. A failed delete is
        // ignored so the rest still get removed.
        openedAttachmentSet.forEach {
            try {
                it.delete()
            } catch (ignored: Exception) {
            }
        }
        // Here the timer is stopped, while onPause only cancels its tasks.
        refreshTimer.stop()
    }

    /**
     * Builds the whole message view once per view instance. It returns early when there is no
     * activity, view or context, or when viewIsSet shows it already ran. When no reply is
     * possible, the root view is disabled, and later steps hide or grey out the answer widgets.
     */
    private fun setupView(master: View?) {
        val activity = activity ?: return
        master ?: return
        val context = master.context ?: return
        if (viewIsSet)
            return
        val isInteractive = interactive()
        if (!isInteractive)
            master.isEnabled = false
        viewIsSet = true
        imageCache = ImageCache(activity, 100 * 1024)

        val attachmentGallery = master.findViewById<ViewPager>(R.id.messageReaderAttachmentCarousel)
        val message = message
        val attachments = message?.attachments
        // The carousel is shown only when there is at least one attachment. Clicks on an item are
        // routed to onItemClicked.
        if (message != null && attachments != null && attachments.isNotEmpty()) {
            attachmentGallery.visibility = View.VISIBLE
            galleryAdapter = MessageAttachmentsThumbnailAdapter()
            galleryAdapter!!.setMessage(master.context, message)
            galleryAdapter!!.onItemClickedListener = { onItemClicked(it) }
            attachmentGallery.adapter = galleryAdapter
        } else {
            attachmentGallery.visibility = View.GONE
        }

        val nameView = master.findViewById<TextView>(R.id.messageReaderComposerName)
        Applanga.setText(nameView, getStr(context, R.string.fromXFormat, message?.creatorDisplayName ?: ""))
        val timeView = master.findViewById<TextView>(R.id.messageReaderTimeComposed)
        // -1 is passed to timeAgo when there is no message.
        Applanga.setText(timeView, TextCalc.timeAgo(context, message?.messageTime ?: -1L))

        setupExpirationText(master)

        val urgencyImageView = master.findViewById<View>(R.id.messageReaderUrgencyIndicator)
        // Only a priority of exactly 0 hides the indicator. A null message gives a null priority,
        // which is not 0, so the indicator stays visible.
        urgencyImageView.visibility = if (message?.priority == 0) View.GONE else View.VISIBLE
        imageCache?.add(message?.creatorPictureUrl) { _, bitmap ->
            if (isAdded) {
                val avatarBitmap = bitmap
                        ?: BitmapFactory.decodeResource(resources, R.drawable.ic_message_contact_person)
                val circledBitmap = BitmapUtils.circledBitmap(
                        avatarBitmap, 0, resources.getDimension(R.dimen.messageContactAvatarDiameter).toInt(),
                        0, 0)
                master.findViewById<ImageView>(R.id.messageReaderComposerAvatar).setImageBitmap(circledBitmap)
            }
        }
        message?.header?.let {
            val headerView = master.findViewById<TextView>(R.id.messageReaderMessageTitle)
            Applanga.setText(headerView, it)
        }

        val bodyView = master.findViewById<WebView>(R.id.messageReaderMessageBody)
        bodyView.webViewClient = MessageViewClient(bodyView)
        // The HTML body is preferred. When it is null or empty, the plain text is used, and an
        // empty string when that is null too.
        val body = message?.messageHtml.orIfNullOrEmpty(message?.message ?: "")
        // '#' is escaped as %23 because the body is passed as data-URL content, where a raw '#'
        // would end the data.
        bodyView.loadData(body.replace("#", "%23"), "text/html; charset=utf-8", "UTF-8")

        message?.let {
            // Only the two question kinds get answer widgets. Every other kind shows just the
            // body.
            when (it.messageKind) {
                MessageKind.MULTIPLE_CHOICE_QUESTION -> setupRadioGroup(master)
                MessageKind.OPEN_ENDED_QUESTION -> setupOpenQuestionView(master)
                else -> {
                }
            }
        }
        master.findViewById<ImageView>(R.id.messageReaderPhotoAttach)
                .setOnClickListener(MessageReaderClickListener(this, master))
        setupLocationAndPhotoBlock(master)
        setupSendButton(master, isInteractive)
        // A location readout is started without sending, and only when the location option will be
        // shown.
        if (presentLocationCheckOption()) {
            val locationFacade = LocationFacade.get(context)
            locationFacade.triggerLocationReadoutWithoutSending()
        }
    }

    /**
     * Chooses the text from TimeCalc.msTo(validity). From 1 ms up to 24 hours, it shows a
     * "response required in" text with the time in seconds; for example, msTo 7,200,000 passes
     * 7200. At 0 or below, including a message with no validity (default 0), it shows the expired
     * text. Above a day the text is empty and the view is hidden.
     */
    private fun setupExpirationText(master: View) {
        val context = master.context
        val textView = master.findViewById<TextView>(R.id.messageReaderExpirationText)
        val validity = message?.validity ?: 0L
        val msTo = TimeCalc.msTo(validity)
        var msg = if (msTo in 1L..(24 * 3600 * 1000)) {
            getStr(R.string.responseRequiredInX, TextCalc.inTime(
                    context, msTo / 1000, getStr(context, R.string.message_expired)))
        } else {
            if (0L >= msTo) getStr(R.string.message_expired) else ""
        }
        Applanga.setText(textView, msg)
        textView.visibility = if (msg.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * The periodic refresh. It does nothing unless the fragment is visible and setupView has run.
     * It updates the send button, the answer box if one was bound, and the expiry text. It also
     * locks the radio buttons once no reply is possible. An IllegalStateException from these calls
     * is swallowed, leaving the view as it was.
     */
    private fun updateView() {
        view?.let {
            if (!isVisible || !viewIsSet)
                return
            try {
                setupSendButton(it, interactive())

                if (openEndedQuestionTextBox != null)
                    setupOpenQuestionView(it)
                setupExpirationText(it)

                radioGroup?.let {
                    it.children
                            ?.filterIsInstance<AppCompatRadioButton>()
                            ?.forEach {
                                setupOneRadioButton(it.context, it)
                            }
                }
            } catch (anE: IllegalStateException) {
            }

        }
    }

    private fun getUserPhotoUrl(message: MessageDesc): String? {
        // The URL on the message takes priority. If it has none, the URL from the current user's
        // own response is used.
        return message.userPhotoUrl ?: findMyResponse(message)?.userPhotoUrl
    }

    private fun View.removePadding() {
        setPadding(0, 0, 0, 0)
    }

    /**
     * Runs from setupView and again on every refresh, so all visibility here is recomputed from
     * the current state. The photo button is shown only when a photo is requested. The location
     * explanation is shown only when the location option is shown and no photo is requested. The
     * "add photo" caption is shown only when a photo is requested and a reply is still possible.
     */
    private fun setupLocationAndPhotoBlock(view: View) {
        val requestUserPhoto = message?.isRequestUserPhoto == true
        val locationStuffVisible = presentLocationCheckOption()
        val photoButton = view.findViewById<ImageView>(R.id.messageReaderPhotoAttach)
        message?.let {
            // A blank URL counts as no photo. spinnerLiveData is set true before Picasso starts
            // loading into the button.
            val url = getUserPhotoUrl(it)?.let { url -> if (url.isBlank()) null else url }
            if (null != url && !photoButtonWasSet) {
                photoButtonWasSet = true
                photoButton.removePadding()
                spinnerLiveData.postValue(true)
                val builder = Picasso.get()
                builder.load(url).into(photoButton,
                        PhotoLoadCallback(photoButton, this, requestUserPhoto))
            }
        }

        photoButton.visibility = requestUserPhoto.asVisibility
        photoButton.isEnabled = interactive()

        val locationExplanation = view.findViewById<TextView>(R.id.messageReaderLocationExplanationText)
        locationExplanation.visibility = (locationStuffVisible && !requestUserPhoto).asVisibility
        val addPhotoCaption = view.findViewById<TextView>(R.id.messageReaderAddPhotoCaption)
        addPhotoCaption.visibility = (requestUserPhoto && interactive()).asVisibility

        val locationShareCheckbox = view.findViewById<CheckBox>(R.id.messageReaderLocationShareCheckbox)
        locationShareCheckbox.visibility = locationStuffVisible.asVisibility

        // Removes the old observer before adding a new one, so each call leaves exactly one
        // keyboard observer, holding the flags from this call.
        keyboardLiveData.removeObservers(viewLifecycleOwner)
        keyboardLiveData.observe(viewLifecycleOwner, LocationBlockObserver(view, requestUserPhoto, locationStuffVisible))
        // When the permission profile does not allow refusing location, the checkbox is forced
        // checked and disabled. The user then always shares location when the option is shown.
        locationShareCheckbox.isEnabled = if (PermissionProfileResolver().isAllowedToRefuseLocationOnMessages()) {
            true
        } else {
            locationShareCheckbox.isChecked = true
            false
        }
    }

    /**
     * A plain MESSAGE kind relabels the button with the platform "OK" string, and readOnly
     * disables it. A replying view gets a new OnSendClicked on every call. Otherwise every child
     * of the send block is made INVISIBLE, which keeps its layout space.
     */
    private fun setupSendButton(master: View?, isInteractive: Boolean) {
        master ?: return
        val sendButton = master.findViewById<View>(R.id.messageReaderSendButton)
        if (sendButton is TextView) {
            if (message?.messageKind == MessageKind.MESSAGE)
                Applanga.setText(sendButton, getStr(android.R.string.ok))
        }
        if (readOnly) sendButton.isEnabled = false
        val sendBlock = master.findViewById<ViewGroup>(R.id.messageReaderSendBlock)
        if (isInteractive)
            sendButton.setOnClickListener(OnSendClicked(master))
        else {
            for (child in 0 until sendBlock.childCount) {
                sendBlock.getChildAt(child).visibility = View.INVISIBLE
            }
        }
    }

    /**
     * A reply is possible only when all three hold: the fragment is not read-only, the user's own
     * response exists and is not yet answered, and TimeCalc.msTo(validity) is positive. A missing
     * own response makes it false. So does an unanswered message whose validity has already
     * passed.
     */
    private fun interactive(): Boolean {
        return !readOnly && (message?.ownResponse?.userMessageStatus?.notAnswered() == true) && TimeCalc.msTo(message?.validity ?: 0L) > 0
    }

    override fun onKeyboardChange(isUp: Boolean) {
        Log.v(LOG_TAG, "Keyboard is ${if (isUp) "UP" else "DOWN"}")
        // LocationBlockObserver, attached in setupLocationAndPhotoBlock, receives this value.
        keyboardLiveData.postValue(isUp)
        super.onKeyboardChange(isUp)
    }

    /**
     * Outbox messages are never reported. For other messages the model must first accept the move
     * to MESSAGE_READ. The report is sent as a background job, and MarkReadDoneListener is called
     * on the main looper. A null model becomes an HttpRetcode carrying a NullPointerException. Any
     * exception in the result is rethrown as CaughtException, so the job ends with an error
     * instead of completing normally.
     */
    private fun markMessageRead() {
        val activity = activity ?: return
        val currMessage = message ?: return
        if (mode == MessagesListMode.OUTBOX)
            return

        if (model?.checkTransitionLegality(currMessage, MessageState.MESSAGE_READ, false) == true) {
            JobManager.submit(Runnable {
                val ret = model?.sendMessageStatusReport(activity, currMessage, MessageState.MESSAGE_READ, null)
                        ?: HttpRetcode(NullPointerException("No model"))
                ret.exception?.let { throw CaughtException(it) }
            }, "ReportMessageRead", MarkReadDoneListener(activity, currMessage), Looper.getMainLooper())
        }
    }

    /**
     * Suspends until the camera fragment quits, then decodes the photo and scales it inside
     * JMCoroutines.withBlocking. A failed decode or an invalid bitmap returns without changes. The
     * scaled photo is shown on a red background as a local preview before the upload. A failed
     * upload shows a toast and keeps the preview. On success the URL is stored on message, which
     * is what checkValidation checks, and the preview is replaced by the uploaded image when it
     * loads as a valid bitmap.
     */
    internal suspend fun attachPhoto(view: View) {
        // The file is named from the user id and the message id, or 0 when there is no message. It
        // is written to the context cache directory.
        val fileName = "" + ConfigurationStore.getInstance().userId + '_' + (message?.id ?: 0L)
        // Suspends until the camera fragment quits. A null file means no photo was taken.
        val photoFile = suspendCoroutine<File?> { cc ->
            val cameraFragment = CameraFragment().setOutputMediaFile(File(requireContext().cacheDir, fileName))
                    .selectCameraFacing(CameraFragment.CameraFacing.Front)
                    .setOnQuitListener(AttachPhotoCameraFragmentCallback(cc))
            // Added to the child fragment manager on the back stack under "Camera", inside the
            // parent container of this fragment.
            childFragmentManager.beginTransaction().add(R.id.messageReaderFragmentParentView, cameraFragment,
                    "Camera").addToBackStack("Camera").commit()
        }
        if (null == photoFile)
            return
        val photo = JMCoroutines.withBlocking {
            try {
                val bitmap = BitmapFactory.decodeFile(photoFile.absolutePath)
                BitmapUtils.autoScaledBitmap(
                        bitmap, 0, 400, 500, true, true)
            } catch (anE: Exception) {
                null
            }
        } ?: return
        if (!photo.isValid) {
            return
        }
        val photoButton = view.findViewById<ImageView>(R.id.messageReaderPhotoAttach)
        photoButton.removePadding()
        photoButton.setBackgroundColor(Color.RED)
        photoButton.setImageBitmap(photo)

        val photoUrl = model?.uploadPhoto(photoFile, fileName)
        if (null == photoUrl) {
            Toast.makeText(activity, R.string.messageReaderAddPhotoFailed,
                    Toast.LENGTH_LONG).show()
            return
        }
        Log.v(LOG_TAG, "uploaded - received $photoUrl")
        message?.userPhotoUrl = photoUrl
        JMCoroutines.withBlocking {
            val builder = Picasso.get()
            builder.load(photoUrl).get()
        }?.let {
            if (it.isValid) {
                photoButton.setImageBitmap(it)
            }
        }
    }

    /**
     * The first call binds the answer box and sets its first visibility by mode. Every call
     * disables the box and greys its text in OUTBOX mode, or in INBOX mode once no reply is
     * possible. For an open-ended question, a valid stored answer that is not blank is written
     * into the box. Because updateView calls this on each refresh, that write is repeated each
     * time.
     */
    private fun setupOpenQuestionView(master: View?) {
        val activity = activity ?: return
        master ?: return
        if (null == openEndedQuestionTextBox) {
            openEndedQuestionTextBox = master.findViewById(R.id.messageReaderEditText)
            if (mode == MessagesListMode.INBOX) {
                openEndedQuestionTextBox?.let {
                    it.visibility =
                            ((it.text?.toString()?.isEmpty() != false) && !interactive()).asVisibility
                }
            }
            if (mode == MessagesListMode.OUTBOX) {
                openEndedQuestionTextBox?.let {
                    it.visibility = View.INVISIBLE
                }
            }
        }
        if (mode == MessagesListMode.OUTBOX || (mode == MessagesListMode.INBOX && !interactive())) {
            openEndedQuestionTextBox?.isEnabled = false
            openEndedQuestionTextBox?.setTextColor(
                    ContextCompat.getColor(activity, R.color.brownish_grey))
        }
        if (message?.messageKind == MessageKind.OPEN_ENDED_QUESTION) {
            val ownResponse = message?.ownResponse ?: MessageDesc.Response()
            if (ownResponse.isValid) {
                if (!ownResponse.answerText.isNullOrBlank()) {
                    openEndedQuestionTextBox?.let {
                        Applanga.setText(it, ownResponse.answerText)
                    }
                }
            }
            // The box stays visible when it holds text or a reply is still possible. When visible,
            // the window is set to resize for the keyboard and to keep the keyboard shown.
            val answerVisible = (openEndedQuestionTextBox?.text?.toString()?.isEmpty() == false) || interactive()
            openEndedQuestionTextBox?.visibility =
                    if (answerVisible) View.VISIBLE else View.GONE
            if (answerVisible) {
                activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                        or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }
        } else
            openEndedQuestionTextBox?.visibility = View.GONE
    }

    /**
     * Creates the group only once and appends it to the content layout. Each choice becomes a
     * radio button tagged with its MultipleChoices, which getRadioChoice later reads back. A valid
     * stored answer checks the button with the same answerId; for example, a stored answerId 3
     * checks the choice whose answerId is 3. Without a valid answer, selectedId is -1, and the 0
     * <= selectedId test stops any match.
     */
    private fun setupRadioGroup(master: View) {
        val context = master.context
        if (null == radioGroup) {
            radioGroup = RadioGroup(context)
            master.findViewById<LinearLayout>(R.id.messageReaderContent).addView(radioGroup)
        }
        val ownAnswer = message?.ownResponse ?: MessageDesc.Response()
        val selectedId = if (ownAnswer.isValid) ownAnswer.answerId else -1L
        for (choice in message?.multipleChoices ?: ArrayList()) {
            val btn = AppCompatRadioButton(context)
            radioGroup?.addView(btn)
            Applanga.setText(btn, choice.answerText)

            btn.tag = choice
            setupOneRadioButton(context, btn)
            if (choice.answerId.toLong() == selectedId && 0 <= selectedId)
                btn.isChecked = true
        }
    }

    /**
     * Leaves the button unchanged while a reply is possible. updateView calls it again on later
     * refreshes, so buttons lock once the reply window closes.
     */
    private fun setupOneRadioButton(context: Context, radioButton: AppCompatRadioButton) {
        // RadioTouchBlocker swallows touches, so a non-interactive choice cannot be changed.
        if (!interactive()) {
            radioButton.isClickable = false
            radioButton.setOnTouchListener(RadioTouchBlocker)
            radioButton.setTextColor(ContextCompat.getColor(context, R.color.brownish_grey))
        }
    }

    /**
     * Runs an integer animation from 255 down to 0 over 1000 ms. Each step is handed to
     * AnimateRogueViewListener for the given view, which may be null.
     */
    private fun animateRogueView(view: View?) {
        val anim = ValueAnimator.ofInt(255, 0)
        anim.duration = 1000
        anim.addUpdateListener(AnimateRogueViewListener(view))
        anim.start()
    }

    /**
     * The checks run in order: open-ended text, then the multiple-choice selection, then the
     * required photo. The first one that fails highlights its view, shows its toast and returns
     * false. A null answer box counts as an empty answer. A null message returns false without any
     * toast.
     */
    private fun checkValidation(message: MessageDesc?, radioGroup: RadioGroup?,
                                openEndedQuestionTextBox: EditText?): Boolean {
        var res = false
        message?.let { msg ->
            if (msg.messageKind == MessageKind.OPEN_ENDED_QUESTION) {
                if (openEndedQuestionTextBox?.text?.toString()?.isEmpty() != false) {
                    animateRogueView(openEndedQuestionTextBox)
                    Toast.makeText(activity, R.string.missingAnswerForOpenEndedQuestion,
                            Toast.LENGTH_LONG).show()
                    return res
                }
            }
            if (msg.messageKind == MessageKind.MULTIPLE_CHOICE_QUESTION) {
                if (null == getRadioChoice(radioGroup)) {
                    animateRogueView(radioGroup)
                    Toast.makeText(activity,
                            R.string.missingAnswerForMultipleChoiceQuestion, Toast.LENGTH_LONG).show()
                    return res
                }
            }
            if (msg.isRequestUserPhoto && msg.userPhotoUrl.isNullOrBlank()) {
                animateRogueView(view?.findViewById<ConstraintLayout>(R.id.messageReaderLocationAndPhotoReplyBlock))
                Toast.makeText(activity, R.string.messageReplyMissingPhoto,
                        Toast.LENGTH_LONG).show()
                return res
            }
            res = true
        }
        return res
    }

    /**
     * The location option needs an interactive, non-read-only reply. The message must also be
     * either a LOCATION_CHECK or one that requests location.
     */
    private fun presentLocationCheckOption(): Boolean {
        return (locationBlockEnabled && interactive()) && !readOnly &&
                (message?.messageKind == MessageKind.LOCATION_CHECK || message?.isRequestLocation == true)
    }

    /**
     * Runs on the main thread. A toast appears only for a non-empty text. The back stack is then
     * popped up to and including the entry named MESSAGES_READER. Exceptions from either step are
     * ignored.
     */
    internal fun closeThisScreen(withMessage: String) {
        JobManager.runMain(Runnable {
            if (withMessage.isNotEmpty()) {
                try {
                    Toast.makeText(activity, withMessage, Toast.LENGTH_LONG).show()
                } catch (ignored: Exception) {
                }
            }
            try {
                fragmentManager?.popBackStack(ScreenNames.MESSAGES_READER.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            } catch (ignored: Exception) {
            }
        })
    }

    /**
     * Has no effect unless the fragment is visible. busy(true) shows an indeterminate spinner and
     * busy(false) hides it.
     */
    internal fun busy(isBusy: Boolean) {
        (view?.takeIf { isVisible }?.findViewById<ProgressBar>(R.id.messageReaderSpinner))?.apply {
            isIndeterminate = isBusy
            visibility = if (isBusy) View.VISIBLE else View.GONE
        }
    }

    /**
     * Takes the text after the last dot of the file name as the extension, because the leading .*
     * is greedy. For example, "report.PDF" gives "pdf" for the MIME lookup. A name with no dot
     * gives an empty extension. The file is recorded in openedAttachmentSet before it exists, so
     * onDestroyView also removes files that are downloaded later. Nothing happens when fileName is
     * null.
     */
    private fun launchViewer(attachment: MessageDesc.Attachment) {
        val activity = activity ?: return
        attachment.fileName?.let { fileName ->
            val p = Pattern.compile(".*\\.(\\w+)")
            val m = p.matcher(fileName)
            val extension: String = (if (m.matches()) m.group(1) else null) ?: ""
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.getDefault()))
            val authority = activity.applicationContext?.packageName + ".attachprovider"
            val attCache = File(activity.cacheDir, "attach")
            attCache.mkdirs()
            // keep only the last path segment so the file stays inside the attachment cache
            val file = File(attCache, File(fileName).name)
            openedAttachmentSet.add(file)

            // A file already in the cache is opened directly through the FileProvider, with read
            // permission granted. Otherwise it is downloaded by LaunchViewerTask, with the spinner
            // shown, but only when a URL is present.
            if (file.exists()) {
                val fileUri = FileProvider.getUriForFile(activity, authority, file)
                val intentCustomTabs = Intent().setAction(Intent.ACTION_VIEW)
                        .setDataAndType(fileUri, mime)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(intentCustomTabs)
                return
            }

            attachment.fileUrl?.let {
                busy(true)
                launchUI(LaunchViewerTask(
                        this@MessageReaderFragment, it, file, activity, authority, mime, attachment
                ))
            }
        }
    }

    /**
     * Blocks the calling thread until LaunchAppForMimeRunnable fills the promise on the main
     * thread. A null result means the app was launched; any exception from the runnable or from
     * waiting is returned instead of thrown. OnDownloadButton.launch calls it and rethrows a
     * non-null result.
     */
    private fun launchAppForMime(uri: Uri, mimeType: String): Exception? {
        // Waits for LaunchAppForMimeRunnable to fill the promise on the main thread. An exception thrown
        // while waiting is returned instead of thrown.
        val res = FuturePromise.create<Exception?>()
        JobManager.runMain(LaunchAppForMimeRunnable(this, uri, mimeType, res))
        return try {
            res.get()
        } catch (ex :Exception) {
            ex
        }
    }

    internal fun launchPlayForMime(mimeType: String) {
        // Builds a store search for the MIME type. If no activity can handle that intent, a short
        // "no app" toast is shown instead.
        val market = Uri.parse("market://search").buildUpon().appendQueryParameter("q", mimeType).build()
        try {
            startActivity(Intent(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(market))
        } catch (ex: Exception) {
            Toast.makeText(activity, R.string.noAppToOpenThisFile, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The click handler for carousel items. Any exception from opening the attachment is logged
     * and not passed on to the adapter.
     */
    private fun onItemClicked(attachment: MessageDesc.Attachment) {
        try {
            launchViewer(attachment)
        } catch (ex: Exception) {
            Log.printStackTrace(ex)
        }
    }

    /**
     * Created on first use, which is in onPause or onResume.
     */
    private val refreshTimer: SafeTimer by lazy {
        RefreshTimerFactory()
    }

    /**
     * Finds the first response whose mobileUserId equals the configured user id, or returns null
     * when none matches.
     */
    private fun findMyResponse(message: MessageDesc): MessageDesc.Response? {
        val myUserId = ConfigurationStore.getInstance().userId
        return message.responses.firstOrNull { it.mobileUserId == myUserId }
    }

    private val tabSystem = TabSystem()
    /**
     * Files opened or downloaded through launchViewer. They are deleted in onDestroyView.
     */
    private val openedAttachmentSet = ArrayList<File>()
    private val lockModel: LockPatternModel by lazy {
        LockModelFactory()
    }
    /**
     * Any value posted here triggers a refresh; the observer ignores the Boolean. onResume posts
     * false, while the timer and the send button post true.
     */
    private val updateLiveData = MutableLiveData<Boolean>()
    private val keyboardLiveData = MutableLiveData<Boolean>()
    /**
     * Internal so that photo-loading helpers can post to it. PhotoLoadingObserver observes it for
     * the view's lifetime.
     */
    internal val spinnerLiveData = MutableLiveData<Boolean>()

    /**
     * Two tabs over a ViewSwitcher with two children: index 0 is the report and index 1 is the
     * message content. selectedIndex starts at 0, so the report shows first.
     */
    inner class TabSystem {
        private val tabViews = ArrayList<TextView>()
        private var viewSwitcher: ViewSwitcher? = null
        var selectedIndex = 0

        fun initViewSwitcher(masterView: View): ViewSwitcher? {
            viewSwitcher = masterView.findViewById(R.id.duetSwitcherContentArea)
            return viewSwitcher
        }

        fun populate(contentView1: View, contentView2: View) {
            viewSwitcher?.addView(contentView1)
            viewSwitcher?.addView(contentView2)
        }

        // firstInit adds the two tab buttons, whose positions 0 and 1 come from the list size when
        // each is added. On every call the selected tab gets a light grey background, and the
        // others get white at alpha 32. With exactly two children, a single showNext is enough to
        // move to the selected child whenever it is not already shown.
        fun setupTabSystem(firstInit: Boolean, masterView: View) {
            if (firstInit) {
                tabViews.add(setupTabButton(masterView, R.id.duetSwitcherButton1,
                        tabViews.size, R.string.messageSentMessagesReportTab))
                tabViews.add(setupTabButton(masterView, R.id.duetSwitcherButton2,
                        tabViews.size, R.string.messageSentMessagesMessageTab))
            }
            for (tabView in tabViews) {
                if (tabViews[selectedIndex] == tabView)
                    tabView.setBackgroundColor(Color.LTGRAY)
                else {
                    tabView.setBackgroundColor(Color.argb(32, 255, 255, 255))
                }
            }
            viewSwitcher?.let {
                if (it.currentView != it.getChildAt(selectedIndex))
                    it.showNext()
            }
        }

        // Sets the caption and teal text colour. The click is handed to
        // TabSystemSetupTabButtonListener together with this tab system and the tab's position.
        private fun setupTabButton(tabContainer: View, id: Int, position: Int, caption: Int): TextView {
            val tabButton = tabContainer.findViewById<View>(id) as TextView
            Applanga.setText(tabButton, this@MessageReaderFragment.getStr(caption))
            tabButton.setTextColor(ContextCompat.getColor(tabContainer.context, R.color.tealish))
            tabButton.setOnClickListener(TabSystemSetupTabButtonListener(this@TabSystem, position, tabContainer))
            return tabButton
        }

    }

    /**
     * Handles a send. It first posts a refresh, then stops on the first failed check from
     * checkValidation. After that it shows the spinner and reads the answers on the main thread.
     * Location is proposed only when the option is shown and its checkbox is checked. The button
     * is disabled before the job is submitted, so a second tap cannot send twice.
     * OnSendClickedOnClickCallback runs on the main looper.
     */
    internal inner class OnSendClicked(private val master: View) : View.OnClickListener {
        internal val fragment: MessageReaderFragment get() = this@MessageReaderFragment

        override fun onClick(v: View) {
            updateLiveData.postValue(true)
            this@MessageReaderFragment
                    .let {
                        if (!it.checkValidation(message, radioGroup, openEndedQuestionTextBox))
                            return
                    }
            busy(true)
            val context = v.context
            val proposeLocation = presentLocationCheckOption() &&
                    (master.findViewById<CheckBox>(R.id.messageReaderLocationShareCheckbox)?.isChecked == true)
            val radioChoice =
                    getRadioChoice(radioGroup)
            val openEndedAnswerText = openEndedQuestionTextBox?.text?.toString()
            v.isEnabled = false
            message?.let {
                JobManager.submit(
                        OnSendClickedOnClickRunnable(this, it, proposeLocation, context, radioChoice,
                                openEndedAnswerText),
                        "SendReplyTask",
                        OnSendClickedOnClickCallback(this, v),
                        Looper.getMainLooper())
            }
        }

        /**
         * May be called from the send job's thread; the failure handling is posted to the main
         * thread.
         */
        internal fun onFailToSend(context: Context) {
            JobManager.runMain(OnSendClickedFailToSendRunnable(context))
        }

    }

    /**
     * Handles the report download for the message id, which is -1 when there is no message. It
     * marks the button busy, then runs the download as a background job whose callback is
     * delivered on the main looper.
     */
    inner class OnDownloadButton(val master: View, val id: Long) : View.OnClickListener {
        internal val fragment: MessageReaderFragment get() = this@MessageReaderFragment
        override fun onClick(v: View) {
            busy(v, true)
            JobManager.submit(OnDownloadButtonOnClickRunnable(this, v),
                    "DownloadReportTask", OnDownloadButtonOnClickCallback(this, v), Looper.getMainLooper())
        }

        /**
         * Posted to the main thread, so the download job can call it from its worker thread.
         */
        internal fun busy(view: View, isBusy: Boolean) {
            JobManager.runMain(OnDownloadButtonBusyRunnable(this, view, isBusy))
        }

        /**
         * Launches a viewer for the downloaded report. A launch failure is rethrown as
         * CaughtException, so it surfaces in the calling job.
         */
        internal fun launch(imageUri: Uri, mimeType: String) {
            launchAppForMime(imageUri, mimeType)?.let {
                throw CaughtException(it)
            }
        }

    }


}
