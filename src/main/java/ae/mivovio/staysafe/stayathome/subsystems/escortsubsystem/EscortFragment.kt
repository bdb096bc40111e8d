/*
 * Drives the escort screen: it shows the state banner, who monitors the user, the emergency
 * contacts and an SOS slider that can end an escort and start the panic countdown. EscortModel is
 * the shared source of state: its listener, onResume and the initial setup all funnel into
 * setupBanner and setupMonitoredBy, which redraw from the model's current state. Contacts load
 * asynchronously through ContactListAdapter, which fills a LinearLayout found once per view. The
 * slider's listener and SliderStates work together to tell a deliberate drag from a tap near the
 * end.
 */
package ae.mivovio.staysafe.stayathome.subsystems.escortsubsystem

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.panic.EscortModel
import ae.mivovio.staysafe.stayathome.model.panic.EscortModel.State
import ae.mivovio.staysafe.stayathome.model.panic.PanicModel
import ae.mivovio.staysafe.stayathome.subsystems.escortsubsystem.data_structs.SosAsset
import ae.mivovio.staysafe.stayathome.ui.buildingblocks.PanicSlider
import ae.mivovio.staysafe.stayathome.ui.screens.CustomArgsFragment
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import ae.mivovio.staysafe.stayathome.ui.utils.PixCalc
import ae.mivovio.staysafe.stayathome.utils.arithmetics.LinearTransform
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.locale.getStr
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.strings.StrUtils
import ae.mivovio.staysafe.stayathome.utils.threading.JMCoroutines
import ae.mivovio.staysafe.stayathome.utils.views.children

import android.animation.Animator
import android.animation.ObjectAnimator
import android.net.Uri
import android.os.Bundle
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.FragmentManager

import com.applanga.android.Applanga

import java.util.regex.Pattern

class EscortFragment : CustomArgsFragment() {

    companion object {
        // scheme only used for the contacts link, never leaves the app
        private const val ESCORT_SCHEME = "safeapp1escort"
    }

    /**
     * Resolved lazily on first use, so it must not be touched before the fragment is attached to
     * an activity.
     */
    private val model by lazy { EscortModel.getInstance(activity!!) }
    /**
     * Handle returned by addOnStateChangeListener, kept so onDestroyView can unregister the same
     * listener.
     */
    private var modelStateRegistrarHandle = ""
    private lateinit var holder: Holder
    private var contactList : LinearLayout? = null  // assigned once per view
    private var contactListAdapter: ContactListAdapter? = null
    private val sliderState = SliderStates()
    /**
     * The running return-to-start animation, kept so a new touch can cancel it before it fights
     * the user's finger.
     */
    var revertAnimator : ObjectAnimator? = null
    /**
     * State the banner was last drawn for; setupBanner skips work when the state is unchanged, and
     * clearing it forces a redraw on the next view.
     */
    private var bannerSetFor: EscortModel.State? = null
    /**
     * Cached after the first successful lookup, so later refreshes reuse it instead of querying
     * PanicModel again.
     */
    var callCentreDetails: PanicModel.CallCentreDetails? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.escort_layout, container, false)
        holder = Holder(view)
        // The running escort's deadline, countdown and abort buttons.
        if (childFragmentManager.findFragmentById(R.id.escortActionContainer) == null)
            childFragmentManager.beginTransaction().add(R.id.escortActionContainer, EscortActionFragment()).commit()
        modelStateRegistrarHandle = model.addOnStateChangeListener { state -> onStateChange(view, state) }
        // Views are set up immediately from current model data below, then set up again once
        // restoreModel finishes; the coroutine gives up if the activity is already gone.
        launchUI {
            model.restoreModel(activity ?: return@launchUI, true)
            setupAllViews(view)
        }

        setupAllViews(view)
        return view
    }

    override fun onDestroyView() {
        // unregister listener
        model.removeOnStateChangeListener(modelStateRegistrarHandle)
        // Dropping the list and adapter makes setupMonitoredByView find the new view's list and
        // build a fresh adapter next time.
        contactList = null
        contactListAdapter = null
        // Cleared so the banner of a recreated view is drawn even if the model state has not
        // changed.
        bannerSetFor = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        setupBanner(view)
    }

    private fun onStateChange(view: View, state: State?) {
        launchUI {
            when (state) {
                State.EXPIRED ->
                    fragmentManager?.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                else -> {
                    setupBanner(view)
                    setupMonitoredBy()
                }
            }
        }
    }

    private fun setupAllViews(view: View) {
        setupBanner(view)
        setupMonitoredBy()
        setupSosSlider(view)
    }

    private fun setupMonitoredBy() {
        launchUI {
            // Only queried while still null; a null lookup result leaves it null, so the next call
            // tries again.
            callCentreDetails = callCentreDetails
                ?: JMCoroutines.withContext {
                    PanicModel.getInstance(activity)?.findCallCentre()?.callCentre
                }

            setupMonitoredByView()
        }
    }

    private suspend fun setupMonitoredByView() {
        // Runs after a suspension point, so the view or activity may already be gone; both cases
        // skip the update.
        val localView = view ?: return
        val activity = activity ?: return
        val escortActive = EscortModel.getInstance(activity).isActiveEscort()
        // name of the call centre in charge
        val listOfContacts: TextView = localView.findViewById(R.id.escortWillCallListOfContacts)
        listOfContacts.text = callCentreDetails?.name ?: ""
        listOfContacts.setTextColor(ContextCompat.getColor(activity,
                if (escortActive) R.color.tealish
                else R.color.light_red))

        // if together, you are connected to, if not, who is monitoring you
        val youAreConnectedTo: TextView = localView.findViewById(R.id.escortYouAreConnectedTo)
        youAreConnectedTo.text = if (escortActive) getStr(R.string.youAreMonitoredByActive)
        else getStr(R.string.youAreMonitoredBy)

        // outside an active escort explain who SOS will call
        val sosWillCall: TextView = localView.findViewById(R.id.escortSosWillCall)
        sosWillCall.text = if (escortActive) ""
        else getStr(R.string.sosWillCall)

        val allowedToSetContacts = PermissionProfileResolver().isAllowedToSetContacts()
        val inAdditionExplanation: TextView = localView.findViewById(R.id.escortInAdditionContactsExplanation)
        inAdditionExplanation.text = ""
        val topPadding =
                if (escortActive) 0
                else PixCalc(activity).dpLambda(11).toInt()
        inAdditionExplanation.setPaddingRelative(inAdditionExplanation.paddingStart, topPadding,
                inAdditionExplanation.paddingEnd, 0)

        // who else will be notified
        val inAdditionTitle : View = localView.findViewById(R.id.escortEmergencyContactsListTitle)
        inAdditionTitle.visibility = if (escortActive) View.GONE else View.VISIBLE
        if (!escortActive) {
            // setup contacts list
            val whoString = getStr(R.string.escortInAdditionContactPersonsLink)
            if (allowedToSetContacts) {
                inAdditionExplanation.text = getStr(R.string.escortInAdditionContactPersons, whoString)
                val scheme = Uri.Builder()
                        .scheme(ESCORT_SCHEME)
                        .authority("contacts")
                        .appendQueryParameter("screen", "contacts")
                        .appendQueryParameter("dummy", "")
                        .toString()
                // Every match of the link text becomes a link built from the URI string above and
                // the transform's fixed "opencontacts"; the match filter accepts all matches.
                Linkify.addLinks(inAdditionExplanation, Pattern.compile(whoString),
                        scheme,
                        Linkify.MatchFilter { text, start, end ->
                            true
                        },
                        Linkify.TransformFilter { match, url ->
                            Log.d("MatchMaker", url)
                            "opencontacts"
                        })
                // Taps anywhere on the explanation also navigate, routing the CONTACTS screen name
                // through the interaction listener.
                inAdditionExplanation.setOnClickListener {
                    // move to contacts screen
                    val screenBundle = Bundle()
                    screenBundle.putString(ScreenNames::class.java.name, ScreenNames.CONTACTS.name)
                    callInteractionListener("NavigateToScreenName", screenBundle)
                }
            } else {
                // no permission for contacts, simplified output
                inAdditionExplanation.text = getStr(R.string.escortInAdditionContactPersonsReadOnly)
            }
            localView.findViewById<View>(R.id.escortUpdateContactsButton).setOnClickListener {
                launchUI {
                    // Reloads contacts into the list found on the first setup of this view; does
                    // nothing if the adapter has not been created.
                    contactListAdapter?.refresh(contactList)
                }
            }
        }
        // adapter setup
        // the list is shown only outside an active escort
        val localContactList = contactList  ?:
        localView.findViewById<LinearLayout>(R.id.escortEmergencyContactsList)
                .apply {
                    contactList = this // assigned once per view
                    // refresh only launches the load and returns at once, so the adapter is stored
                    // before any contacts have arrived.
                    contactListAdapter = ContactListAdapter(activity.layoutInflater).refresh(this)
                }

        localContactList?.visibility = if (escortActive) View.GONE else View.VISIBLE
    }

    private fun setupSosSlider(parent: View) {
        val slider: PanicSlider = parent.findViewById(R.id.escortSosSlider)
        val panicSliderHint: View = parent.findViewById(R.id.escortStartSosText)
        slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Per the fade comment below, progress 0 gives full opacity and 30 or more gives none,
            // so progress 15 yields about half opacity.
            val hintOpacity = LinearTransform(0.0, 30.0, 1.0, 0.0).setClip(0.0, 1.0)
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // seekbar running straight from 0-100
                // fade hint till 30%
                panicSliderHint.alpha = hintOpacity.f(progress.toDouble()).toFloat()
                // Only the first progress after a reset is kept, which records where the finger
                // first landed.
                sliderState.setProgress(progress)
            }

            // Resetting here matters because the revert animation also drives onProgressChanged
            // and would otherwise leave its own value as the landing point.
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                revertAnimator?.cancel()
                revertAnimator = null
                // finger on it, no animation running
                sliderState.reset()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // if the slider first landed below 70% and ended above 90%, abort escort and start the countdown
                if (sliderState.landedBefore(70) && (seekBar?.progress ?: 0) > 90) {
                    launchUI {
                        // The abort runs in a coroutine, while the countdown below starts
                        // immediately, without waiting for the abort to finish.
                        model.abortEscortMode()
                    }
                    PanicModel.getInstance(activity)?.startCountdown()
                    // Jumps straight back to 0 without the revert animation.
                    seekBar?.progress = 0
                } else {
                    seekBar?.let {
                        // return to start - animate downwards
                        revertToStart(seekBar = it)
                    }
                }
                sliderState.reset()
            }
        })
    }

    fun revertToStart(seekBar: SeekBar) {
        // Animates the seekbar's progress property from its current value to 0 over 300ms, slowing
        // toward the end.
        revertAnimator = ObjectAnimator
                .ofInt(seekBar, "progress", seekBar.progress, 0).apply {
                    duration = 300
                    interpolator = DecelerateInterpolator()
                    addListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animator: Animator) {
                        }

                        override fun onAnimationEnd(animator: Animator) {
                            // Cancelling does not clear the reference here; onStartTrackingTouch
                            // clears it itself after cancelling.
                            revertAnimator = null
                        }

                        override fun onAnimationCancel(animator: Animator) {
                        }

                        override fun onAnimationStart(animator: Animator) {
                        }
                    })
                }
                .apply {
                    start()
                }
    }

    private fun setupBanner(view: View?) {
        val state = model.state
        // A null view means there is nothing to draw; a matching bannerSetFor means this state is
        // already shown.
        if (view == null || bannerSetFor == state) return
        // setup colors, slogan, about block
        val sloganVisibility = if (state == State.DISARMED || model.armingFromRoutine) View.GONE else View.VISIBLE
        val sloganBackgroundColor = if (state == State.COUNTDOWN_AFTER_WARNING)
            R.color.light_red
        else
            R.color.tealish

        val slogan: TextView = view.findViewById(R.id.escort_top_slogan)
        slogan.text = HtmlCompat.fromHtml(getStr(R.string.escortSlogan), HtmlCompat.FROM_HTML_MODE_LEGACY)
        slogan.visibility = sloganVisibility
        slogan.setBackgroundColor(ContextCompat.getColor(view.context, sloganBackgroundColor))
        view.findViewById<View>(R.id.escortAboutBlock).visibility =
                when (model.state) {
                    // The about block is shown only before an escort runs, in DISARMED or
                    // SETTING_ESCORT.
                    State.DISARMED, State.SETTING_ESCORT -> View.VISIBLE
                    else -> View.GONE
                }
        bannerSetFor = state
    }

    /**
     * Holds the contact lines and rebuilds the list's child views by hand; it is not an Android
     * adapter.
     */
    private inner class ContactListAdapter(val inflater: LayoutInflater) {

        internal var data: ArrayList<ContactLine> = arrayListOf()

        /**
         * Shows the busy spinner while the model fetches contacts, then rebuilds the list; the
         * caller gets the adapter back before the fetch completes.
         */
        suspend fun refresh(parent: ViewGroup?): ContactListAdapter {
            launchUI {
                holder.contactsBusy.visibility = View.VISIBLE
                val sosAssets = model.getEmergencyContacts()
                holder.contactsBusy.visibility = View.GONE
                populateContacts(data, sosAssets)
                refreshViews(parent)
            }
            return this
        }

        /**
         * Each valid asset yields one line per non-blank phone and one per non-blank email, so an
         * asset with both produces two lines and one with neither produces none.
         */
        fun populateContacts(data: ArrayList<ContactLine>, sosAssets: ArrayList<SosAsset>) {
            // translate into contact lines
            data.clear()
            sosAssets.filter { it.isValid() }
                    .forEach {
                        if (it.phoneNumber1.isNotBlank()) {
                            data.add(ContactLine().fromSosAsset(it, ContactLine.Kind.PHONE))
                        }
                        if (it.email.isNotBlank()) {
                            data.add(ContactLine().fromSosAsset(it, ContactLine.Kind.EMAIL))
                        }
                    }
        }

        fun refreshViews(parent: ViewGroup?) {
            // Without a parent there is nothing to draw into.
            if (parent == null) return

            parent.removeAllViews()
            (0 until data.size).forEach { appendView(it, parent) }

            // Falls back to an empty-state layout when no rows were added, which also covers rows
            // skipped because the activity was gone.
            if (parent.children.isEmpty())
                View.inflate(parent.context, R.layout.contact_line_empty_layout, parent)
        }

        fun getItem(position: Int) = data[position]

        /**
         * The row is added to the parent before it is filled, and null is returned without adding
         * a row once the fragment has no activity.
         */
        fun appendView(position: Int, parent: ViewGroup): View? {
            val activity = activity ?: return null
            val view = inflater.inflate(R.layout.contact_line_layout, parent, false) as ViewGroup
            parent.addView(view)
            getItem(position).also { line ->
                view.findViewById<TextView>(R.id.escortListContactLineText).apply {
                    setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(activity, line.icon), null, null, null)
                    text = line.name
                }
                view.findViewById<TextView>(R.id.escortListContactLineContact).apply {
                    text = line.contact
                }
            }
            return view
        }
    }

    /**
     * Set in onCreateView; refresh relies on it being initialised before any contact load starts.
     */
    private class Holder(view: View) {
        val contactsBusy: ProgressBar = view.findViewById(R.id.escortUpdateContactsBusy)
    }

    /**
     * contacts list line
     */
    private class ContactLine {
        enum class Kind { PHONE, EMAIL }
        /**
         * Full name joined from first and last name with a space, using StrUtils.join.
         */
        internal var name: String? = null
        internal var contact: String? = null
        /**
         * Drawable resource id; 0 until fromSosAsset assigns one.
         */
        internal var icon: Int = 0


        /**
         * Fills this line in place and returns it, so construction and filling chain in one
         * expression.
         */
        internal fun fromSosAsset(asset: SosAsset, kind: Kind): ContactLine {
            name = StrUtils.join(" ", asset.firstName, asset.lastName)
            if (kind == Kind.PHONE) {
                contact = asset.phoneNumber1
                icon = R.drawable.ic_emergency_contact_mail
            } else if (kind == Kind.EMAIL) {
                contact = asset.email
                icon = R.drawable.ic_emergency_contact_mail
            }
            return this
        }
    }

    /**
     * Tracks where a drag started, so a release near the end only counts if the drag began low
     * enough.
     */
    private class SliderStates() {
        private var landedAt: Int? = null

        fun reset() {
            landedAt = null
        }

        fun setProgress(progress: Int) {
            landedAt = landedAt ?: progress
        }

        fun landedBefore(percent: Int): Boolean {
            // Returns false while nothing has been recorded since the last reset.
            return landedAt?.let { it < percent } ?: false
        }
    }
}
