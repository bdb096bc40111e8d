/*
 * Builds the screen for composing and sending an outgoing message: subject, recipients picked in a
 * contact list, a rich-text body, a message kind (plain, open-ended or multiple choice), and
 * priority and location toggles. onCreateView checks the send permission, creates a fresh
 * MessagesModel and wires the top bar, form and send button. The model is the shared state: the
 * contact list writes selected contacts into it, the answer rows write answer text into it, and
 * sending reads it back. A send runs on a background job and reports on the main looper, and
 * onDestroyView hands the sent flag to the setOnDestroyed callback.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessageContactDescriptor
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.model.MessagesModel
import ae.mivovio.staysafe.stayathome.ui.buildingblocks.richtext.RTERichTextEditorEngine
import ae.mivovio.staysafe.stayathome.ui.buildingblocks.richtext.RichTextEditorEngine
import ae.mivovio.staysafe.stayathome.ui.buildingblocks.richtext.RichTextEditorToolbarFragment
import ae.mivovio.staysafe.stayathome.ui.screens.CustomArgsFragment
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import ae.mivovio.staysafe.stayathome.ui.utils.KeyboardUtils
import ae.mivovio.staysafe.stayathome.ui.utils.PixCalc
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
import android.view.animation.DecelerateInterpolator
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.widget.Toast.LENGTH_LONG

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE

import com.applanga.android.Applanga

import io.intercom.android.sdk.commons.utilities.ScreenUtils

import jp.wasabeef.richeditor.RichEditor

class MessageComposerFragment : CustomArgsFragment() {
    /**
     * Called from onDestroyView with messageWasSent, so the caller learns whether the message
     * actually went out. The no-op default means nothing is reported if setOnDestroyed was never
     * called.
     */
    private var onDestroyed: (Boolean) -> Unit = {} //A callback for when this guy goes away
    /**
     * Set to true only in the successful branch of the send callback, and reset to false right
     * after onDestroyed has been told, so a reused instance starts unsent again.
     */
    private var messageWasSent = false

    /**
     * Created in onCreateView only after the send permission check passes, so null marks the
     * permission-denied placeholder. onViewCreated uses that to skip editor setup, and most
     * handlers here do nothing when it is null.
     */
    private var model: MessagesModel? = null
    private var subjectEditText: EditText? = null
    private var recipientsText: TextView? = null
    /**
     * Changed only by OnModeGroupButtonListener. It is read by validation, by the mode button
     * colours and by the send job through mode.messageKind.
     */
    private var mode: AppMessageKind = AppMessageKind.MESSAGE

    /**
     * Toggle controllers whose status flag is read at send time: priority becomes 1 or 0, and
     * location becomes requestLocation.
     */
    private var priorityHandler: InteractiveButtonController? = null
    private var locationHandler: InteractiveButtonController? = null

    /**
     * Filled on the first setupMultipleAnswers call; once non-null, the adapter and the add button
     * are already wired and are not created again.
     */
    private var multipleAnswersList: LinearLayout? = null
    private var multipleAnswerAdapter: MultipleAnswerAdapter? = null

    private var contentEditorToolbarFragment: RichTextEditorToolbarFragment? = null

    /**
     * Built in setupComposerEditor and destroyed in onDestroyView. Its html and text are both
     * checked by validateMessage and both copied into the outgoing message.
     */
    private var editor: RichTextEditorEngine? = null
    private var scrollView: ScrollView? = null

    /**
     * Feeds the multiple-choice answer rows. It is not attached to a ListView: its redraw callback
     * rebuilds a LinearLayout from scratch, and each row is an EditText whose watcher writes edits
     * back to the model by position.
     */
    class MultipleAnswerAdapter : BaseAdapter() {
        internal var model: MessagesModel? = null
        /**
         * Runs in place of the base change notification, so the owner of the adapter decides how
         * rows are rebuilt. The default does nothing.
         */
        var redraw: (ListAdapter) -> Unit = {}
        /**
         * Its result is returned from each row's touch listener; false lets the EditText handle
         * the touch as usual.
         */
        var onTouchAlsoCall: (View, MotionEvent) -> Boolean = { _, _ -> false }
        /**
         * Row index that takes focus when getView builds it. The add button sets it to the last
         * row.
         */
        var requestFocusForPosition: Int? = null

        fun setModel(model: MessagesModel?): MultipleAnswerAdapter {
            this.model = model
            return this
        }

        /**
         * Never fewer than MIN_NUM_ANSWERS_TO_DISPLAY rows, so empty padding rows show even when
         * the model has no answers. For example, 0 or 1 answers give 2 rows and 3 answers give 3;
         * with no model the count is also 2.
         */
        override fun getCount(): Int = Math.max(model?.multipleAnswersCount() ?: MIN_NUM_ANSWERS_TO_DISPLAY, MIN_NUM_ANSWERS_TO_DISPLAY)

        /**
         * Padding rows past the stored answers read as empty strings instead of indexing out of
         * range. For example, with 1 stored answer, position 1 returns "".
         */
        override fun getItem(position: Int): String = model?.takeIf { position in 0 until it.multipleAnswersCount() }?.multipleAnswerAt(position) ?: ""

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val context = parent.context
            // redraw always passes a null convertView, so each rebuild inflates a new row with a
            // new watcher. The convertView branch only reuses the watcher kept in the tag.
            val view = convertView ?: View.inflate(context, R.layout.message_composer_multi_choice_row, null)

            val text = view?.findViewById<EditText>(R.id.messageComposerChoiceText)
            // Listeners are added only to freshly inflated rows, so a reused row never collects a
            // second watcher. The watcher is stored in the view tag so later binds can find it and
            // move it to the new position.
            if (text != null && convertView == null) {
                val watcher = MultipleChoiceTextWatcher().also {
                    text.addTextChangedListener(it)
                    text.setTag(R.id.messageComposerChoiceText, it)
                }
                text.setOnTouchListener { v, event ->
                    onTouchAlsoCall(v, event)
                }
            }
            // Hint numbers answers from 1, so position 0 reads as answer 1.
            text?.let { Applanga.setHint(it, context.getStr(R.string.messageComposerAnswerFormat, position + 1)) }

            // The watcher's position is updated before the text is written below, so any
            // afterTextChanged fired by that write targets this row's index rather than a stale
            // one.
            val watcher = text?.getTag(R.id.messageComposerChoiceText) as? MultipleChoiceTextWatcher
            watcher?.setPosition(position)
            text?.isFocusable = true
            val remove = view.findViewById<View>(R.id.messageComposerChoiceRemove)
            remove.isFocusable = false
            text?.let { Applanga.setText(it, getItem(position)) }
            remove.setOnClickListener {
                // Removal only happens when the model already holds at least
                // MIN_NUM_ANSWERS_TO_DISPLAY answers; with fewer, a click on the remove control
                // does nothing. The index removed is the position captured when this listener was
                // set.
                if ((model?.multipleAnswersCount() ?: 0) >= MIN_NUM_ANSWERS_TO_DISPLAY) {
                    model?.removeMultipleAnswer(position)
                    notifyDataSetChanged()
                }
            }

            // Only the row whose position matches asks for focus, for example the row just added
            // by the add button.
            requestFocusForPosition?.takeIf { it == position }?.also { text?.requestFocus() }
            return view
        }

        /**
         * Does not call the base implementation, so registered DataSetObservers are not told of
         * changes; only the redraw callback runs.
         */
        override fun notifyDataSetChanged() {
            redraw(this)
        }

        /**
         * Writes each finished edit into the model at the row's current position, which getView
         * moves whenever the row is rebound.
         */
        private inner class MultipleChoiceTextWatcher : TextWatcher {

            private var position = 0

            override fun afterTextChanged(s: Editable) {
                model?.updateMultipleAnswer(position, s.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            fun setPosition(position: Int): MultipleChoiceTextWatcher {
                this.position = position
                return this
            }
        }
    }

    /**
     * With no send permission, this pops the back stack inclusively up to the entry with this name
     * and returns a bare View, leaving model null. It returns null only when there is no activity.
     * commitToSlideScreen here is paired with relinquishSlide in onDestroyView.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        activity?.apply {
            KeyboardUtils.commitToSlideScreen(this)

            if (!PermissionProfileResolver().maySendMessages()) {
                this@MessageComposerFragment.fragmentManager?.also { it.popBackStack(name, POP_BACK_STACK_INCLUSIVE) }
                return View(this)
            }

            model = MessagesModel()
            // Made visible here and set back to GONE through the view's parent in onDestroyView.
            container?.visibility = View.VISIBLE
            val master = inflater.inflate(R.layout.message_composer_layout, container, false)
            scrollView = master.findViewById<ScrollView>(R.id.messageComposerScroller)

            setupTopBar(master, true)
            // setupComposerForm also runs setupComposerEditor once, before onViewCreated calls it
            // again.
            setupComposerForm(master)
            setupBottomBar(master)

            return master
        }
        return null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupComposerEditor only does work while contentEditorToolbarFragment is still null. The
        // model check skips it entirely for the permission-denied placeholder view.
        if (model != null) setupComposerEditor(view)
    }


    fun setOnDestroyed(onDestroyed: (Boolean) -> Unit): MessageComposerFragment {
        this.onDestroyed = onDestroyed
        return this
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registered here and removed in onDetach, so soft-input mode follows the back stack only
        // while the fragment is attached.
        fragmentManager?.addOnBackStackChangedListener(onBackStackChange)
    }

    override fun onDetach() {
        fragmentManager?.removeOnBackStackChangedListener(onBackStackChange)
        super.onDetach()
    }

    override fun onDestroyView() {
        // Order of steps: release the editor, hide the container shown in onCreateView, report the
        // sent flag, then clear it before the base teardown.
        editor?.destroy()
        (view?.getParent() as View?)?.visibility = View.GONE
        onDestroyed(messageWasSent)
        messageWasSent = false
        super.onDestroyView()
        KeyboardUtils.relinquishSlide(activity)
    }

    /**
     * The hasOnClickListeners guard keeps an already wired send button from getting a second
     * OnDoneListener.
     */
    private fun setupBottomBar(master: View?): Unit {
        master ?: return
        master.findViewById<View>(R.id.messageComposerSendButton).also { button ->
            if (!button.hasOnClickListeners()) {
                button.setOnClickListener(OnDoneListener())
            }
        }
    }

    /**
     * Valid only with a model, a body whose html or plain text is non-blank, at least one selected
     * contact, and, in multiple-choice mode, at least MIN_NUM_ANSWERS_TO_DISPLAY answers. For
     * example, a multiple-choice draft with body text, 1 contact and 1 answer fails, and a second
     * answer makes it pass.
     */
    private fun validateMessage(): Boolean {
        return model?.let { model ->
            //contacts must be selected and the body of the message cannot be empty. More than one answer must exist for multichoice question.
            val msgBodyValid = when {
                (editor?.html.isNullOrBlank()) && (editor?.text.isNullOrBlank()) -> false

                else -> true
            }

            msgBodyValid
                    && model.selectedContactsList().isNotEmpty()
                    && (mode != AppMessageKind.MULTIPLE_CHOICE || model.multipleAnswersCount() >= MIN_NUM_ANSWERS_TO_DISPLAY)
        } ?: false
    }

    /**
     * Shows at most one toast, chosen in check order: missing recipients first, then a blank
     * plain-text body, then too few answers. When none of these match, nothing is shown.
     */
    private fun showWhatWentWrongOnValidation() {
        model?.also { model ->
            //contacts must be selected and the body of the message cannot be empty. More than one answer must exist for multichoice question.
            when {
                model.selectedContactsList().isEmpty() -> Toast.makeText(activity, R.string.messagesNoRecipientSelected, LENGTH_LONG).show()
                editor.let { it == null || it.text.isNullOrBlank() } -> Toast.makeText(activity, R.string.messageBodyIsEmpty, LENGTH_LONG).show()
                // The message is formatted with MIN_NUM_ANSWERS_TO_DISPLAY, so it states the same
                // minimum that validateMessage enforces.
                mode == AppMessageKind.MULTIPLE_CHOICE && model.multipleAnswersCount() < MIN_NUM_ANSWERS_TO_DISPLAY -> Toast.makeText(activity, getStr(R.string.multipleChoiceNotEnoughChoicesFormat, MIN_NUM_ANSWERS_TO_DISPLAY), LENGTH_LONG).show()
                else -> Unit
            }
        }
    }

    /**
     * Does its work only when firstInit is true. Each header button gets one controller used as
     * both its click and touch listener. Only priority and location get final colours and
     * tooltips; the history and attach buttons get controllers but are then disabled.
     */
    private fun setupTopBar(master: View?, firstInit: Boolean = false): Unit {
        master ?: return
        val context = master.context ?: return

        if (firstInit) {
            val header = master.findViewById<ViewGroup>(R.id.messageComposerHeader)
            val clickColour = ContextCompat.getColor(context, R.color.brownish_grey)

            val priorityAttachControl = OnAttachPriorityListener().setClickColour(clickColour)
            val subjectHistoryControl = OnHistoryListener().setClickColour(clickColour)
            // The press colour and the "on" colour are the same, so an active toggle keeps the
            // colour it flashed on press.
            priorityHandler = OnPriorityButtonListener()
                    .setClickColour(ContextCompat.getColor(context, R.color.light_red))
                    .setFinalColours(clickColour, ContextCompat.getColor(context, R.color.light_red))
                    .setToolTipListener(OnPriorityToolTip())
            locationHandler = OnLocationButtonListener()
                    .setClickColour(ContextCompat.getColor(context, R.color.medium_green))
                    .setFinalColours(clickColour, ContextCompat.getColor(context, R.color.medium_green))
                    .setToolTipListener(OnLocationToolTip())

            // Passing true here attaches the kind buttons' listeners once; later calls from the
            // mode listener only repaint.
            setupTheModeGroup(master, true)

            val priorityButton = header.findViewById<View>(R.id.messageComposerPriorityButton)
            val attachButton = header.findViewById<View>(R.id.messageComposerAttachButton)
            val subjecthistoryButton = header.findViewById<View>(R.id.messageComposerHistoryButton)
            val locationButton = header.findViewById<View>(R.id.messageComposerLocationButton)

            priorityButton.apply {
                setOnClickListener(priorityHandler)
                setOnTouchListener(priorityHandler)
            }
            locationButton.apply {
                setOnClickListener(locationHandler)
                setOnTouchListener(locationHandler)
            }

            attachButton.apply {
                setOnClickListener(priorityAttachControl)
                setOnTouchListener(priorityAttachControl)
            }
            subjecthistoryButton.apply {
                setOnClickListener(subjectHistoryControl)
                setOnTouchListener(subjectHistoryControl)
            }

            //For now these buttons are disabled.
            val disable: (View) -> Unit = { button -> button.isEnabled = false }
            disable(header.findViewById<View>(R.id.messageComposerHistoryButton))
            disable(header.findViewById<View>(R.id.messageComposerAttachButton))
        }
    }

    /**
     * Always repaints the three kind buttons so that only the one matching mode has the selected
     * colour; listeners are attached only when first is true.
     */
    private fun setupTheModeGroup(master: View?, first: Boolean = false) {
        master ?: return
        val context = master.context ?: return

        val msgButton = master.findViewById<ImageButton>(R.id.messageComposerMessageTypeButton)
        val openEndedButton = master.findViewById<ImageButton>(R.id.messageComposerOpenEndedQuestionTypeButton)
        val multiButton = master.findViewById<ImageButton>(R.id.messageComposerMultipleChoiceQuestionTypeButton)

        if (first) {
            msgButton.setOnClickListener(OnModeGroupButtonListener(AppMessageKind.MESSAGE))
            openEndedButton.setOnClickListener(OnModeGroupButtonListener(AppMessageKind.OPEN_ENDED))
            multiButton.setOnClickListener(OnModeGroupButtonListener(AppMessageKind.MULTIPLE_CHOICE))
        }

        val unSelectedColour = ContextCompat.getColor(context, R.color.brownish_grey)
        val selectedColour = ContextCompat.getColor(context, R.color.tealish)
        msgButton.setColorFilter(if (mode == AppMessageKind.MESSAGE) selectedColour else unSelectedColour)
        openEndedButton.setColorFilter(if (mode == AppMessageKind.OPEN_ENDED) selectedColour else unSelectedColour)
        multiButton.setColorFilter(if (mode == AppMessageKind.MULTIPLE_CHOICE) selectedColour else unSelectedColour)
    }

    /**
     * Guarded by contentEditorToolbarFragment == null. The toolbar fragment is looked up by tag in
     * childFragmentManager, and the editor is built alongside it in the same block.
     */
    private fun setupComposerEditor(view: View?) {
        activity?.also { activity ->
            view ?: return

            if (contentEditorToolbarFragment == null) {
                contentEditorToolbarFragment = childFragmentManager.findFragmentByTag("RichEditorToolbarFragment") as RichTextEditorToolbarFragment?
                contentEditorToolbarFragment?.show(false)

                editor = RTERichTextEditorEngine(view, view.findViewById<RichEditor>(R.id.richTextEditorTextBox))
                editor?.setup()
                // While the editor has focus, the formatting toolbar shows and the bottom bar
                // collapses to height 0; on losing focus, the toolbar hides and the bar returns to
                // 56dp.
                editor?.onFocusChange = object : View.OnFocusChangeListener {
                    override fun onFocusChange(v: View?, hasFocus: Boolean) {
                        contentEditorToolbarFragment?.show(hasFocus)
                        view.findViewById<View>(R.id.messageComposerBottomBar).also {
                            val layoutParams = it.layoutParams
                            layoutParams?.height = when (hasFocus) {
                                true -> 0
                                else -> ScreenUtils.dpToPx(56f, activity)
                            }
                            it.layoutParams = layoutParams
                        }
                    }
                }
                contentEditorToolbarFragment?.apply {
                    // editor was assigned just above, so it is non-null here.
                    bindButtons(view, this@MessageComposerFragment.editor!!)
                }

                // Clearing focus 100 ms after setup means the screen settles with the editor
                // unfocused, with the toolbar hidden and the bottom bar at full height.
                JobManager.postMain(Runnable {
                    editor?.view?.clearFocus()
                }, 100)

                editor?.requestLayout = { view.requestLayout() }

                //Focus editor when user clicks just past last line of text.
                view.findViewById<TextView>(R.id.richTextEditorTextBoxSpacer).apply {
                    // Forwards the touch to the editor view and returns false, so the spacer still
                    // gets its own normal touch handling.
                    setOnTouchListener(object : View.OnTouchListener {
                        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                            editor?.view?.onTouchEvent(event)
                            return false
                        }
                    })
                }.also { postInitSpacerView ->
                    editor?.hint = getStr(R.string.messagesComposerOpenQuestionBodyHint)

                    // The spacer works as a placeholder: a blank body shows the current hint in
                    // it, and any content empties it and makes it INVISIBLE. For example, the
                    // first typed character gives non-blank html, so the hint disappears.
                    editor?.onHtmlChange = { html ->
                        postInitSpacerView.also { view ->

                            Applanga.setText(view, if (html.isNullOrBlank()) editor?.hint else "")
                            view.visibility = view.text?.takeIf { it.length != 0 }?.let { View.VISIBLE } ?: View.INVISIBLE
                        }
                    }
                }

                // Puts 5dp of padding above and below the editor content, converted to pixels for
                // this activity.
                PixCalc(activity).dpIntLambda.also { dp2Px ->
                    editor?.view?.setPadding(0, dp2Px(5), 0, dp2Px(5))
                }
            }
        }
    }

    /**
     * Each null check makes sure a field is found and wired only once, even if this runs again.
     */
    private fun setupComposerForm(master: View) {
        setupComposerEditor(master)

        if (subjectEditText == null) {
            subjectEditText = master.findViewById<EditText>(R.id.messageComposerSubject).also {
                Applanga.setHint(it, getStr(R.string.messagesComposerSubjectHint))
                it.onFocusChangeListener = object : View.OnFocusChangeListener {
                    override fun onFocusChange(v: View?, hasFocus: Boolean) {
                        // Gains the background fade from onFocusChange whenever the subject field
                        // takes focus.
                        this@MessageComposerFragment.onFocusChange(v, hasFocus)
                    }
                }
            }
        }

        // Both the recipients text and its chevron open the contact list.
        if (recipientsText == null) {
            recipientsText = master.findViewById<TextView>(R.id.messageComposerRecipients).also {
                Applanga.setText(it, getStr(R.string.messagesComposerSelectRecipientsHint))
                it.setOnClickListener {
                    onRecipientsChevronClicked()
                }
            }

            master.findViewById<View>(R.id.messageComposerRecipientsChevron).also {
                it.setOnClickListener {
                    onRecipientsChevronClicked()
                }
            }
        }

        // Lays out the body area for the current mode, which is MESSAGE on first build.
        setupMultipleChoiceContainer(master, mode)
    }

    /**
     * The contact list gets this same model, so the contacts picked there are what validation,
     * OnContactListFinishedListener and the send job read. Its back stack entry name differs from
     * MESSAGES_COMPOSER, so onBackStackChange switches soft input to pan while it is on top.
     */
    private fun onRecipientsChevronClicked() {
        ContactListFragment()
                .setModel(model)
                .setOnExitRunnable(OnContactListFinishedListener()).also { fragment ->
                    fragmentManager
                            ?.beginTransaction()
                            ?.add(R.id.messageComposerArena, fragment, LOG_TAG)
                            ?.addToBackStack(ScreenNames.MESSAGES_CONTACT_LIST.name)
                            ?.commit()
                }
    }


    /**
     * A two-state toggle: a touch gives press feedback, and a click flips status and paints the
     * icon in its final on or off colour. Subclasses only supply onClicked.
     */
    @SuppressLint("ClickableViewAccessibility")
    abstract inner class InteractiveButtonController : View.OnClickListener, View.OnTouchListener {
        internal var status = false
        /**
         * Time of the latest press, compared by the delayed tooltip-hide check.
         */
        var lastClickTs: Long = 0

        private var clickColour: Int = 0
        private var finalColourOff: Int = 0
        private var finalColourOn: Int = 0
        var toolTipListener: OnShowToolTipListener? = null

        internal fun setFinalColours(off: Int, on: Int): InteractiveButtonController {
            finalColourOff = off
            finalColourOn = on
            return this
        }

        internal fun setClickColour(clickColour: Int): InteractiveButtonController {
            this.clickColour = clickColour
            return this
        }

        /**
         * Hold up that state first!
         */
        override fun onClick(view: View): Unit {
            // status is flipped before onClicked, so a subclass sees the new state.
            status = !status
            onClicked(view, status)
            paintButton(view, if (status) finalColourOn else finalColourOff)
        }

        /**
         * This probably won't cause a nullpointer or give non sequitur colours but currently not a
         * giant how on earth is it compiling thing. It just works.
         */
        private fun paintButton(view: View?, colour: Int) {
            (view as? ImageView)?.setColorFilter(colour)
        }

        /**
         * ACTION_DOWN paints the press colour and a white icon, shows the tooltip and schedules a
         * hide check 1.5 s later. ACTION_UP or ACTION_CANCEL restores a transparent background and
         * the icon colour for the current status.
         */
        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            when (motionEvent.getAction()) {
                MotionEvent.ACTION_DOWN -> {
                    view.setBackgroundColor(clickColour)
                    paintButton(view, Color.WHITE)

                    toolTipListener?.run {
                        calculateAndShow(view, true)
                    }

                    lastClickTs = TimeCalc.currMs()
                    // Hide the tooltip again once the press has been held long enough.
                    JobManager.postMain(Runnable {
                        // Every later press overwrites lastClickTs, so a newer press makes this
                        // check fail and its own timer hides the tooltip instead. For example,
                        // with presses at 0 and 1000 ms, the check at 1500 sees 500 ms and does
                        // nothing, and the check at 2500 hides it.
                        if (TimeCalc.currMs() - lastClickTs >= 1500) {
                            toolTipListener?.calculateAndShow(view, false)
                        }
                    }, 1500)
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    view.setBackgroundColor(Color.TRANSPARENT)
                    paintButton(view, if (status) finalColourOn else finalColourOff)
                }
            }
            // Returns false so the touch is not consumed and the click listener still fires.
            return false
        }

        internal fun setToolTipListener(toolTipListener: OnShowToolTipListener): InteractiveButtonController {
            this.toolTipListener = toolTipListener
            return this
        }

        protected abstract fun onClicked(view: View, status: Boolean): Unit
    }

    private inner class OnHistoryListener : InteractiveButtonController() {
        override fun onClicked(view: View, status: Boolean) {
        }
    }

    private inner class OnAttachPriorityListener : InteractiveButtonController() {
        public override fun onClicked(view: View, status: Boolean) {
        }
    }

    /**
     * Adds no behaviour; the status toggled by the base class is what actuallySendMessage reads as
     * priority.
     */
    private inner class OnPriorityButtonListener : InteractiveButtonController() {
        public override fun onClicked(view: View, status: Boolean) {
        }
    }

    /**
     * Adds no behaviour; its base status becomes requestLocation when sending.
     */
    private inner class OnLocationButtonListener : InteractiveButtonController() {
        override fun onClicked(view: View, status: Boolean) {
        }
    }

    /**
     * Shows a tooltip TextView in messageComposerOverlay, centred horizontally under the pressed
     * view. Subclasses only supply its text through showing.
     */
    inner abstract class OnShowToolTipListener() {
        internal var viewCentre = Point()

        internal fun calculateAndShow(view: View, show: Boolean) {
            this@MessageComposerFragment.view?.also { rootView ->
                //-- Tooltip layout begins

                (rootView.findViewById<RelativeLayout>(R.id.messageComposerOverlay)).also { layout: RelativeLayout ->
                    var toolTip = layout.findViewById<TextView>(R.id.tooltipTextView)
                    if (show) {
                        val viewLocation = IntArray(2)
                        val layoutLocation = IntArray(2)

                        layout.visibility = View.VISIBLE
                        view.getLocationInWindow(viewLocation)
                        layout.getLocationInWindow(layoutLocation)

                        // Both points are in window coordinates, so subtracting the overlay's
                        // position gives coordinates inside the overlay. For example, a 48×48 view
                        // at (300,100) with the overlay at (0,80) gives x = 300 + 24 = 324 and y =
                        // 20 + 45 = 65.
                        viewCentre.x = viewLocation[0] - layoutLocation[0] + view.measuredWidth / 2
                        viewCentre.y = viewLocation[1] - layoutLocation[1] + (view.measuredHeight * .95).toInt()

                        // The tooltip is inflated only when the overlay has none, and then reused
                        // for later shows.
                        if (toolTip == null) {
                            //Lazy test
                            toolTip = View.inflate(rootView.getContext(), R.layout.tooltip_textview, null) as TextView
                            layout.addView(toolTip, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                        }
                        showing(toolTip)
                        positionTooltip(toolTip)
                    } else if (null != toolTip) {
                        // Hiding removes every child of the overlay, so the next show inflates a
                        // new tooltip; the overlay itself stays VISIBLE.
                        layout.removeAllViews()
                    }
                }
                //-- Tooltip layout ends
            }
        }

        private fun positionTooltip(toolTip: TextView) {
            // Posted so the tooltip has been measured and its width is known. x subtracts half
            // that width to centre it; for example, x 324 with a 100px-wide tooltip gives 274.
            JobManager.postMain(Runnable {
                toolTip.x = (viewCentre.x - toolTip.width / 2).toFloat()
                toolTip.y = viewCentre.y.toFloat()
            })
        }

        internal abstract fun showing(tooltipTextView: TextView)
    }

    private inner class OnPriorityToolTip : OnShowToolTipListener() {
        public override fun showing(tooltipTextView: TextView) {
            Applanga.setText(tooltipTextView, getStr(R.string.urgent_button_tooltip))
        }
    }

    private inner class OnLocationToolTip : OnShowToolTipListener() {
        public override fun showing(tooltipTextView: TextView) {
            Applanga.setText(tooltipTextView, getStr(R.string.request_location))
        }
    }

    /**
     * Looks only at the top back stack entry: resize mode while the composer is on top, pan mode
     * for anything above it, such as the contact list.
     */
    private val onBackStackChange = object : FragmentManager.OnBackStackChangedListener {
        override fun onBackStackChanged() {
            fragmentManager?.also { fm ->
                val entry = fm.getBackStackEntryAt(fm.backStackEntryCount - 1)
                if (entry.name == ScreenNames.MESSAGES_COMPOSER.name) {
                    activity?.window?.apply {
                        setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE)
                    }
                } else {
                    activity?.window?.apply {
                        setSoftInputMode(SOFT_INPUT_ADJUST_PAN)
                    }
                }
            }
        }
    }

    /**
     * Sets up the UI options for the composer's message kind: MESSAGE, OPEN_ENDED or
     * MULTIPLE_CHOICE. For each selected kind the UI gets laid out differently for data entry.
     */
    fun setupMultipleChoiceContainer(view: View, mode: AppMessageKind) {
        // The body container's height is reset to WRAP_CONTENT on every call. Switching to MESSAGE
        // or OPEN_ENDED clears the model's answers, so answers typed in multiple-choice mode are
        // discarded, while NONE changes nothing.
        view.findViewById<FrameLayout>(R.id.messageComposerMessageTextContainer).also { messageContainer: FrameLayout ->
            val multiChoiceContainer = view.findViewById<ViewGroup>(R.id.messageComposerMultipleChoiceBlock)
            val layoutParams = messageContainer.layoutParams

            layoutParams?.also { it.height = ViewGroup.LayoutParams.WRAP_CONTENT }

            when (mode) {
                AppMessageKind.MESSAGE -> {
                    editor?.hint = getStr(R.string.messagesComposerMessageBodyHint)

                    model?.clearMultipleChoice()
                    multiChoiceContainer.visibility = View.GONE
                }

                AppMessageKind.OPEN_ENDED -> {
                    editor?.hint = getStr(R.string.messagesComposerOpenQuestionBodyHint)

                    model?.clearMultipleChoice()
                    multiChoiceContainer.visibility = View.GONE
                }

                AppMessageKind.MULTIPLE_CHOICE -> {
                    editor?.hint = getStr(R.string.messagesComposerMultiQuestionBodyHint)

                    multiChoiceContainer.visibility = View.VISIBLE

                    // The first call wires the answer list; later calls only rebuild its rows.
                    setupMultipleAnswers(multiChoiceContainer)
                }

                AppMessageKind.NONE -> Unit
            }
            messageContainer.layoutParams = layoutParams
        }
    }

    /**
     * Sets mode before repainting and relaying out, since both read the new value. Clicking the
     * current kind again reruns the same setup.
     */
    private inner class OnModeGroupButtonListener(private val kind: AppMessageKind) : View.OnClickListener {
        override fun onClick(v: View) {
            mode = kind
            view?.also {
                setupTheModeGroup(it)
                setupMultipleChoiceContainer(it, kind)
            }
        }
    }

    /**
     * Briefly fades the background colour of the field that gained focus.
     */
    private fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (hasFocus) {
            val shortAnimTime = 300L

            // Animates the focused view's background from the start colour down to 0, which is
            // fully transparent, over 300 ms while slowing down.
            ValueAnimator.ofObject(ArgbEvaluator(), 0x20000000, 0).apply {
                duration = shortAnimTime
                interpolator = DecelerateInterpolator()
                addUpdateListener { animator -> v?.setBackgroundColor(animator.animatedValue as Int) }
                start()
            }
        }
    }

    /**
     * On the first call, finds the answer LinearLayout, builds an adapter whose redraw removes
     * every row and re-adds one per count, and wires the add button. Every call ends with a full
     * redraw.
     */
    private fun setupMultipleAnswers(_multipleAnswerContainer: ViewGroup): Unit {
        _multipleAnswerContainer.also { multipleAnswerContainer ->
            multipleAnswersList = (multipleAnswersList ?: multipleAnswerContainer.findViewById<LinearLayout>(R.id.messageComposerMultipleChoiceContainer).also {
                multipleAnswerAdapter = MultipleAnswerAdapter()
                        .setModel(model)
                        .also { adapter ->
                            // Rebuild the answer rows from the adapter.
                            adapter.redraw = { listAdapter ->
                                it.removeAllViews()
                                for (position in 0 until listAdapter.count) {
                                    it.addView(listAdapter.getView(position, null, it))
                                }
                            }
                            adapter.onTouchAlsoCall = { _, _ -> false }
                        }

                multipleAnswerContainer.findViewById<View>(R.id.messageComposerMultipleChoiceAdd).also { plusButton ->
                    plusButton.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            (multipleAnswerAdapter?.count ?: 0).let { currSize ->
                                currSize - (model?.multipleAnswersCount() ?: 0) + 1
                            }.also { howMany ->
                                for (idx in 1..howMany) {
                                    model?.addMultipleAnswer("")
                                }
                            }

                            multipleAnswerAdapter?.let {
                                ((multipleAnswerAdapter?.count ?: 0) - 1).also { pos ->
                                    it.requestFocusForPosition = pos
                                }
                            }
                            // Rebuilds the rows so the new answer appears and takes focus.
                            multipleAnswerAdapter?.notifyDataSetChanged()
                        }
                    })
                }
            })
            multipleAnswerAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Runs when the contact list exits, and only while this fragment is still added. The
     * recipients line shows the selected names joined by ", ", or the select hint when none are
     * chosen, and then focus moves to the subject field.
     */
    private inner class OnContactListFinishedListener : Runnable {
        override fun run() {
            isAdded.takeIf { it }?.apply {
                val names = model?.selectedContactsList()?.map { contact: MessageContactDescriptor ->
                    contact.name
                }

                recipientsText?.let { textView ->
                    Applanga.setText(textView, names?.joinToString(", ")?.takeIf { !it.isBlank() }
                            ?: getStr(R.string.messagesComposerSelectRecipientsHint))
                }
                view?.findViewById<View>(R.id.messageComposerSubject)?.requestFocus(View.FOCUS_DOWN)
            }
        }
    }

    private inner class OnDoneListener : View.OnClickListener {
        override fun onClick(view: View) {
            if (validateMessage()) {
                // A blank subject asks for confirmation first: "send anyway" continues to the
                // send, and cancel only closes the dialog, leaving the form as it was.
                if (subjectEditText?.text?.toString().isNullOrBlank()) {
                    (AlertDialog.Builder(view.context)).setTitle(R.string.warning).setMessage(R.string.noSubjectMessageTitle)
                            .setPositiveButton(R.string.messageSendAnyway) { _, _ -> actuallySendMessage(view) }
                            .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
                            .show()
                    return
                }
                actuallySendMessage(view)
            } else {
                // Reached when validateMessage fails; shows the first matching problem.
                showWhatWentWrongOnValidation()
            }
        }
    }

    private fun actuallySendMessage(view: View) {
        // The send button stays disabled from here until a failure turns it back on, so a second
        // tap cannot start a duplicate send.
        view.isEnabled = false

        spinner(true)

        // The background job builds the message from the model and the form. Any failure is thrown
        // so that JobManager hands it to onDone as the Throwable.
        JobManager.submit(Runnable {
            model?.createOutgoingMessage(mode.messageKind)?.also { message ->
                message.header = subjectEditText?.text?.toString() ?: ""
                message.message = editor?.text ?: ""
                message.messageHtml = editor?.html ?: ""
                message.setRecipientsFromContacts(model?.selectedContactsList() ?: listOf())
                // The priority toggle's status is true maps to 1; false or no handler maps to 0.
                message.priority = priorityHandler?.status.let { if (true == it) 1 else 0 }
                message.requestLocation = locationHandler?.status ?: false

                model?.sendMessage(message).also { retCode: HttpRetcode? ->
                    if (retCode == null || !retCode.isSuccess) {
                        // A null retCode or an unsuccessful one becomes an exception, carrying the
                        // code's exception or a NullPointerException as its cause.
                        throw RuntimeException(retCode?.exception ?: NullPointerException())
                    }
                }
            }
        }, "SendMessage", object : JobManager.OnDone {
            override fun onDone(e: Throwable?) {
                spinner(false)
                // The spinner is hidden first, so it clears even if the fragment is no longer
                // added; after that, nothing else runs.
                if (!isAdded) return
                when (e) {
                    null -> {
                        messageWasSent = true
                        Toast.makeText(activity, R.string.sent_successfully, LENGTH_LONG).show()
                        // Popping the back stack leads to onDestroyView, which reports true to
                        // onDestroyed.
                        fragmentManager?.popBackStack()
                    }
                    else -> {
                        Toast.makeText(activity, R.string.failed_to_send_message, LENGTH_LONG).show()
                        view.isEnabled = true
                    }
                }
            }
        }, Looper.getMainLooper())
    }

    /**
     * runMain applies the visibility change on the main thread; without a view, nothing happens.
     */
    private fun spinner(spin: Boolean) {
        view?.also { master ->
            val bar = master.findViewById<ProgressBar>(R.id.messageComposerSpinner)
            JobManager.runMain(Runnable { bar.visibility = if (spin) View.VISIBLE else View.GONE })
        }
    }

    companion object {
        const val LABEL = "MessageComposerFragment"
        const val LOG_TAG = "MessageComposer"
        /**
         * Used both as the minimum number of answer rows shown and as the minimum number of
         * answers a multiple-choice message needs.
         */
        const val MIN_NUM_ANSWERS_TO_DISPLAY = 2
    }
}
