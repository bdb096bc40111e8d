/*
 * Shows a communication status screen as rows for push delivery, last upload and internet state,
 * and lets the user test push and upload from them. Each row is built by createBulk from a
 * Descriptor of lambdas, and Line.refresh re-runs those lambdas through setupView, so rows always
 * read the current CommunicationMonitor and model state. Network up/down events and push arrivals
 * call refresh on rows. A push test registers a callback, asks for a wake-up call and waits up to
 * 20 seconds on a CompletableDeferred that the callback completes.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.dashboard.statesettingfragments

import ae.mivovio.staysafe.stayathome.model.communication.CommunicationMonitor
import ae.mivovio.staysafe.stayathome.model.communication.ConnectivityStatus
import ae.mivovio.staysafe.stayathome.model.mobile_user_state.MusScreensModel
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNData
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PNGenPayload
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PushNotificationCallback
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PushNotificationsHelper
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PushNotificationsRegistrar
import ae.mivovio.staysafe.stayathome.model.pushnotifications.WakeupCallMessage
import ae.mivovio.staysafe.stayathome.model.pushnotifications.firebase.FirebaseManager
import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode
import ae.mivovio.staysafe.stayathome.utils.callbacks.GlobalCallbackRegistrar
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.applanga.android.Applanga

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.EnumMap
import java.util.Locale

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class CommunicationSettingsFragment : MusSubFragment() {

    /**
     * The lambdas are evaluated again on every refresh, so texts and health follow live state. An
     * icon or button resource of zero or less hides that part of the row, and a null onClick does
     * nothing.
     */
    class Descriptor(
        val  bulkSubject: () -> String,
        val  bulkSubjectIcon: Int,
        val  healthIndicator: () -> HealthIndicator,
        val  secondLineText: () -> String,
        val  buttonText: Int,
        val onClick: (suspend ()->Unit)? = null)

    enum class LineKind {
        PUSH, UPLOAD, VERSION, INTERNET, CELLULAR_DATA
    }

    /**
     * NONE hides the row's health image, and the other three choose which drawable setupView
     * shows.
     */
    enum class HealthIndicator {
        NONE, OKAY, NOT_SURE, ERROR
    }

    /**
     * Pairs a row's views with its Descriptor; refresh passes this Line to the stored lambda,
     * which redraws the row.
     */
    data class Line(
        val lineHolder: LineHolder,
        val descriptor: Descriptor,
        private val refreshLambda: (Line) -> Unit) {

        fun refresh() {
            refreshLambda(this)
        }
    }

    private lateinit var model: MusScreensModel
    /**
     * Completed true by a push arrival, or false when the wake-up request fails; onTestPush awaits
     * it.
     */
    private var pushWaitJob: CompletableDeferred<Boolean>? = null

    /**
     * onCreateView fills only the PUSH, UPLOAD and INTERNET keys, so lookups for other kinds
     * return null and are skipped.
     */
    val lines = EnumMap<LineKind, Line>(LineKind::class.java)
    private val pushNotificationsRegistrar: PushNotificationsRegistrar by lazy {
        GlobalCallbackRegistrar.getInstance().getRegister(
            "PushNotificationRegistrar", PushNotificationsRegistrar::class.java) as PushNotificationsRegistrar
    }
        ;
    /**
     * A single lazy instance, so registerPN and unregisterPN always receive the same object.
     */
    private val pushNotificationCallback by lazy { PNotificationCallback(WeakReference(this), pushNotificationsRegistrar) }

    /**
     * Holds the fragment through a WeakReference so a callback still held by the registrar does
     * not keep the fragment reachable.
     */
    private class PNotificationCallback(
        val weakThis: WeakReference<CommunicationSettingsFragment>,
        val registrar: PushNotificationsRegistrar
    ): PushNotificationCallback {
        override fun onPush(context: Context, mmisCode: Int, pnData: PNData) {
            handlePush()
        }

        override fun onPush(context: Context, pnGenPayload: PNGenPayload) {
            handlePush()
        }

        /**
         * Both push overloads end here; the callback unregisters itself, so each registration
         * handles one push.
         */
        private fun handlePush() {
            val that = weakThis.get()
            that?.updateLinesAfterAnswer(LineKind.PUSH, LineKind.UPLOAD)
            registrar.unregisterPN(this)
            // Wakes onTestPush's wait with true; if the fragment is gone, only the unregister
            // runs.
            that?.pushWaitJob?.complete(true)
        }
    }

    /**
     * The same instance is registered for both network events, so onDestroyView can unregister it.
     */
    private val onNetworkChange = OnNetworkChange()


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returns null and builds no rows when the fragment has no activity.
        return activity?.let { activity ->
            val viewRoot = inflater.inflate(
                ae.mivovio.staysafe.stayathome.R.layout.communication_settings_layout,
                container,
                false
            ) as ViewGroup

            lines[LineKind.PUSH] = createBulk(inflater, viewRoot, Descriptor(
                { str(ae.mivovio.staysafe.stayathome.R.string.commCurtainPush) }, ae.mivovio.staysafe.stayathome.R.drawable.ic_mus_push,
                { pushHealth() }, { lastPushTime() }, ae.mivovio.staysafe.stayathome.R.string.commCurtainTest,  {onTestPush()}
            ))

            lines[LineKind.UPLOAD] = createBulk(inflater, viewRoot, Descriptor(
                { str(ae.mivovio.staysafe.stayathome.R.string.commCurtainLastSend) }, ae.mivovio.staysafe.stayathome.R.drawable.ic_mus_comm,
                { networkingHealth() }, { lastSuccessTime() }, ae.mivovio.staysafe.stayathome.R.string.commCurtainTest,  {onTestSend()}
            ))

            // Has no icon, button or health image; its subject and tip come from the current
            // network state on each refresh.
            lines[LineKind.INTERNET] = createBulk(inflater, viewRoot, Descriptor(
                { val model =  MusScreensModel.getInstance(activity)
                    if(model.networkIsHealthy()) str(ae.mivovio.staysafe.stayathome.R.string.internetOk) else  str(ae.mivovio.staysafe.stayathome.R.string.noInternet)
                }, -1, {HealthIndicator.NONE}, {
                    communicationTip()
                }, -1
            ))
            
            // Assigned only on this path, which is why onDestroyView checks isInitialized.
            model =  MusScreensModel.getInstance(activity)
            model?.register(MusScreensModel.Event.NETWORK_IS_DOWN, onNetworkChange)
            model?.register(MusScreensModel.Event.NETWORK_IS_UP, onNetworkChange)

            MusScreensModel.bootLog("${this::class.java.simpleName} onCreateView")
            viewRoot
        }

    }

    /**
     * UNKNOWN and SERVER_REACHABLE yield an empty string, which hides the row's second line.
     */
    private fun communicationTip(): String {
        return when(CommunicationMonitor.status) {
            ConnectivityStatus.UNKNOWN -> ""
            ConnectivityStatus.NO_WEB -> str(ae.mivovio.staysafe.stayathome.R.string.enableWifi)
            ConnectivityStatus.INTERNET_REACHABLE -> str(ae.mivovio.staysafe.stayathome.R.string.serverErrorConnectionTip)
            ConnectivityStatus.SERVER_REACHABLE -> ""
        }
    }

    /**
     * Ignores which event fired and redraws every row on the UI thread.
     */
    inner class OnNetworkChange : MusScreensModel.StateChangeListener {
        override fun onStateChange(event: MusScreensModel.Event, resultSuccessful: Boolean): Unit  {
            launchUI {
                lines.values.forEach { it.refresh()  }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        pushWaitJob?.cancel()

        if(::model.isInitialized) {
            model?.unregister(MusScreensModel.Event.NETWORK_IS_UP, onNetworkChange)
            model?.unregister(MusScreensModel.Event.NETWORK_IS_DOWN, onNetworkChange)
        }

        // Touching the lazy property here creates the callback even when no push test ran.
        pushNotificationsRegistrar.unregisterPN(pushNotificationCallback)
    }

    /**
     * The keep-alive ping runs off the main thread; the row is redrawn only on success, so after a
     * failed ping it keeps its previous text.
     */
    suspend fun onTestSend() {
        lines[LineKind.UPLOAD]?.lineHolder?.busy = true
        val answeredSuccess = withContext(Dispatchers.Default) {
            CommunicationMonitor.sendKeepAlivePing(CommunicationMonitor.KeepAliveReason.APP)
        }
        lines[LineKind.UPLOAD]?.lineHolder?.busy = false
        if(answeredSuccess) {
            updateLinesAfterAnswer(LineKind.UPLOAD)
        }
    }

    /**
     * Checks run in order, first match wins. A push 2 hours ago gives 7,200,000 ms, which is not
     * over 604,800,000 ms but is over 3,600,000 ms, so NOT_SURE.
     */
    private fun pushHealth(): HealthIndicator {
        return when {
            pushNeverSucceeded() -> HealthIndicator.ERROR
            CommunicationMonitor.status==ConnectivityStatus.NO_WEB ->  HealthIndicator.ERROR
            TimeCalc.msSince(CommunicationMonitor.lastPushTs) > 7 * 24 * 3600 * 1000L -> HealthIndicator.ERROR
            TimeCalc.msSince(CommunicationMonitor.lastPushTs) >  3600 * 1000L -> HealthIndicator.NOT_SURE
            // A time difference of zero or less falls to the else branch and reads as NOT_SURE.
            TimeCalc.msSince(CommunicationMonitor.lastPushTs) > 0 -> HealthIndicator.OKAY
            else -> HealthIndicator.NOT_SURE
        }
    }

    /**
     * Any status other than SERVER_REACHABLE or NO_WEB hides the health image.
     */
    private fun networkingHealth(): HealthIndicator {
        return when {
            CommunicationMonitor.status==ConnectivityStatus.SERVER_REACHABLE ->  HealthIndicator.OKAY
            CommunicationMonitor.status==ConnectivityStatus.NO_WEB ->  HealthIndicator.ERROR
            else -> HealthIndicator.NONE
        }
    }

    /**
     * showError builds a dialog only while an activity is attached.
     */
    suspend fun onTestPush() {
        val showError = { string: Int ->
            activity?.let {
                AlertDialog.Builder(it)
                    .setTitle( str(ae.mivovio.staysafe.stayathome.R.string.error) )
                    .setMessage(  str(string))
                    // Specifying a listener allows you to take an action before dismissing the dialog.
                    // The dialog is automatically dismissed when a dialog button is clicked.
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                    }
                    .show()
            }
        }

        // Both early returns happen before registering the callback, so nothing is left
        // registered.
        var activity = this@CommunicationSettingsFragment.activity ?: return
        var  line = lines[LineKind.PUSH]?.lineHolder ?: return
        pushNotificationsRegistrar.registerPN(pushNotificationCallback)

        line.busy = true

        // When no push is recorded within the pushNeverSucceeded limit,
        // FirebaseManager.suspendedSend is awaited before the wake-up request.
        if(pushNeverSucceeded()) {
            val firebase = FirebaseManager(activity)
            firebase.suspendedSend()
        }

        // Cancelling makes any earlier wait throw, which its catch turns into false.
        pushWaitJob?.cancel()
        pushWaitJob = CompletableDeferred()
        val requestResult: HttpRetcode = withContext(Dispatchers.Default) {
            PushNotificationsHelper.requestWakeupCall(activity, Date(System.currentTimeMillis()), WakeupCallMessage().withPurpose("TESTING"), "Push")
        }
        // Completing false lets the wait below return false at once, so only the send-failure
        // dialog shows, not the timeout one.
        if(!requestResult.isSuccess) {
            pushWaitJob?.complete(false)
            showError(ae.mivovio.staysafe.stayathome.R.string.failed_to_send)
        }

        // Yields null only when 20000 ms pass with no completion; a cancel from onDestroyView
        // becomes false through the catch.
        val arrivedSuccess = withTimeoutOrNull(20000) {
            try {
                pushWaitJob?.await()
            } catch (e: Exception) {
                false
            }
        }

        if(arrivedSuccess==null) {
            showError(ae.mivovio.staysafe.stayathome.R.string.didNotGetPushByTimeout)
        }

        line.busy = false
    }

    /**
     * Inflates one row, adds it to viewRoot and draws it once right away, so rows appear filled in
     * creation order.
     */
    private fun createBulk(inflater: LayoutInflater, viewRoot: ViewGroup, descriptor: Descriptor): Line {
        val inflatedLine = inflater.inflate(ae.mivovio.staysafe.stayathome.R.layout.one_comm_mus_line_layout, viewRoot, false)
        viewRoot.addView(inflatedLine)
        val lineHolder = LineHolder(inflatedLine)

        val refreshLambda = {line: Line -> setupView(line.lineHolder, line.descriptor)}
        val line = Line(lineHolder, descriptor, refreshLambda)
        val refreshLine = {line.refresh() }

        refreshLine()

        return line
    }

    private fun setupView(lineHolder: LineHolder, descriptor: Descriptor) {

        // Skips drawing when the fragment is not attached, since string lookups need it.
        if( !isAdded ) return

        val bulkSubject = descriptor.bulkSubject()
        if (bulkSubject.isNotEmpty()) {
            lineHolder.textView.visibility = View.VISIBLE
            Applanga.setText(lineHolder.textView , bulkSubject)
        } else {
            lineHolder.textView .visibility = View.GONE
        }

        if (descriptor.bulkSubjectIcon > 0) {
            lineHolder.titleIcon.visibility = View.VISIBLE
            lineHolder.titleIcon.setImageResource(descriptor.bulkSubjectIcon)
        } else {
            lineHolder.titleIcon.visibility = View.GONE
        }

        if (descriptor.buttonText > 0) {
            lineHolder.button.visibility = View.VISIBLE
            Applanga.setText(lineHolder.button, getString(descriptor.buttonText))
            // Each refresh sets a new listener, which replaces the previous one; the suspend
            // onClick runs inside launchUI.
            lineHolder.button.setOnClickListener {
                launchUI {
                    descriptor.onClick?.invoke()
                }
            }
        } else {
            lineHolder.button.visibility = View.GONE
        }

        val secondLineText = descriptor.secondLineText()
        if (secondLineText?.isNotEmpty() == true) {
            lineHolder.secLine.visibility = View.VISIBLE
            Applanga.setText( lineHolder.secLine, secondLineText)
        } else {
            lineHolder.secLine.visibility = View.GONE
        }

        // NONE still sets an image but hides the view.
        val imageRes = when (descriptor.healthIndicator()) {
            HealthIndicator.NONE -> Pair(View.GONE, ae.mivovio.staysafe.stayathome.R.drawable.ic_okay_v)
            HealthIndicator.OKAY -> Pair(View.VISIBLE, ae.mivovio.staysafe.stayathome.R.drawable.ic_okay_v)
            HealthIndicator.NOT_SURE -> Pair(View.VISIBLE, ae.mivovio.staysafe.stayathome.R.drawable.ic_question_circle_regular)
            HealthIndicator.ERROR -> Pair(View.VISIBLE, ae.mivovio.staysafe.stayathome.R.drawable.ic_red_circle_with_exclamation)
        }
        lineHolder.lineHealthIndicator.visibility = imageRes.first
        lineHolder.lineHealthIndicator.setImageResource(imageRes.second)
    }

    /**
     * Clears the spinner before redrawing, so a row that was waiting on an answer stops showing
     * progress.
     */
    private fun updateLinesAfterAnswer(vararg lineKinds: LineKind) {
        lineKinds.forEach { lineKind ->
            lines[lineKind]?.let {
                it.lineHolder.busy = false
                it.refresh()
            }
        }
    }

    class LineHolder(inflatedLine: View) {
        val textView = inflatedLine.findViewById<TextView>(ae.mivovio.staysafe.stayathome.R.id.musCommLineTitle)
        val titleIcon = inflatedLine.findViewById<ImageView>(ae.mivovio.staysafe.stayathome.R.id.musCommLineTitleImage)
        val button =inflatedLine.findViewById<Button>(ae.mivovio.staysafe.stayathome.R.id.musCommButton)
        val secLine = inflatedLine.findViewById<TextView>(ae.mivovio.staysafe.stayathome.R.id.musCommSecondLineText)
        val lineHealthIndicator = inflatedLine.findViewById<ImageView>(ae.mivovio.staysafe.stayathome.R.id.musCommSecondLineExclamation)
        val musProgress = inflatedLine.findViewById<ProgressBar>(ae.mivovio.staysafe.stayathome.R.id.musCommLineProgress)
        /**
         * Setting busy shows an indeterminate spinner; clearing it hides the spinner.
         */
        var busy = false
            set(value) {
                field = value
                musProgress.visibility = if(field) View.VISIBLE else View.GONE
                musProgress.isIndeterminate = field
            }
    }

    private fun lastSuccessTime(): String {
        val lastSuccess = CommunicationMonitor.lastSuccessTs()
        // lastSuccessTs gives NEVER_BEFORE when nothing has succeeded yet.
        return if (lastSuccess == CommunicationMonitor.NEVER_BEFORE) str(ae.mivovio.staysafe.stayathome.R.string.neverYet) else formatTime(lastSuccess)
    }

    private fun lastPushTime(): String {
        val lastPush = CommunicationMonitor.lastPushTs
        // Reads lastPushTs once so the check and the formatted time use the same value.
        return if(pushNeverSucceeded(lastPush)) {
            str(ae.mivovio.staysafe.stayathome.R.string.neverYet)
        } else {
            formatTime(lastPush)
        }
    }

    /**
     * Only hour and minute are shown, so a timestamp from an earlier day prints like one from
     * today.
     */
    private fun formatTime(timeStamp: Long): String {
        return SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(timeStamp))
    }

    /**
     * The timestamp defaults to the current lastPushTs; pushHealth and onTestPush call it without
     * an argument.
     */
    private fun pushNeverSucceeded(lastPush: Long = CommunicationMonitor.lastPushTs) = TimeCalc.msSince(lastPush) > 31449600000L
}
