package ae.mivovio.staysafe.stayathome.subsystems.escortsubsystem

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.panic.EscortModel
import ae.mivovio.staysafe.stayathome.model.panic.EscortModel.State
import ae.mivovio.staysafe.stayathome.ui.screens.CustomArgsFragment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * The running escort: its deadline, the time left (ticking each second) and the abort buttons,
 * one while the escort is being set (SyncAbortListener), one while it counts down
 * (CountdownAbortListener).
 */
class EscortActionFragment : CustomArgsFragment() {

    internal val model by lazy { EscortModel.getInstance(requireActivity()) }
    private val handler = Handler(Looper.getMainLooper())
    private val tick = CountdownTick(this)
    private var stateHandle = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.escort_action_layout, container, false)
        view.findViewById<View>(R.id.escortActionCountdownAbort).setOnClickListener(CountdownAbortListener(this))
        view.findViewById<View>(R.id.escortActionSyncAbort).setOnClickListener(SyncAbortListener(this))
        stateHandle = model.addOnStateChangeListener { handler.post { setupViewForState() } }
        return view
    }

    override fun onResume() {
        super.onResume()
        setupViewForState()
    }

    override fun onPause() {
        handler.removeCallbacks(tick)
        super.onPause()
    }

    override fun onDestroyView() {
        model.removeOnStateChangeListener(stateHandle)
        handler.removeCallbacks(tick)
        super.onDestroyView()
    }

    /** Shows the buttons the state allows and restarts the ticking while an escort counts. */
    internal fun setupViewForState() {
        val view = view ?: return
        val state = model.state
        view.findViewById<View>(R.id.escortActionSyncAbort).visibility =
            if (state == State.SETTING_ESCORT) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.escortActionCountdownAbort).visibility =
            if (model.isActiveEscort()) View.VISIBLE else View.GONE
        view.findViewById<TextView>(R.id.escortActionState).text = state.name
        handler.removeCallbacks(tick)
        val remaining = updateCountdownSpinner()
        if (remaining > 0) scheduleTimer(remaining)
    }

    /** Writes the deadline and the time left; returns the ms left (0 without a counting escort). */
    internal fun updateCountdownSpinner(): Long {
        val view = view ?: return 0
        val deadline = model.deadlineMs?.takeIf { model.isActiveEscort() }
        val remaining = deadline?.let { maxOf(0L, it - System.currentTimeMillis()) } ?: 0L
        view.findViewById<TextView>(R.id.escortActionDeadline).text = deadline?.let { TimeFormatter(it) } ?: ""
        val sec = remaining / 1000
        view.findViewById<TextView>(R.id.escortActionCountdown).text =
            if (deadline == null) "" else String.format("%d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60)
        return remaining
    }

    /** The next tick comes at the next whole second of [remainingMs], at most a second away. */
    internal fun scheduleTimer(remainingMs: Long) {
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, (remainingMs % 1000).takeIf { it > 0 } ?: 1000)
    }
}
