/*
 * Shows a fragment-based snooze picker whose SeekBar stops map by index to three parallel arrays
 * passed in the fragment arguments: labels drawn on the scale, labels shown in the readout, and
 * lengths in minutes. open() replaces any dialogue with the same tag and adds a new one to a
 * parent view, and setup() reads the arguments when the view is created. On OK the chosen length
 * is converted to milliseconds and handed to a suspending listener, and the fragment removes
 * itself only if that listener returns true. Cancel and back remove it directly.
 */
package ae.mivovio.staysafe.stayathome.ui.buildingblocks

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.ui.screens.CustomArgsFragment
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.applanga.android.Applanga

class CountdownSnoozeDialogue : CustomArgsFragment() {

    /**
     * Used only when the arguments carry no TICK_LABELS; the array's size also sets the seek bar's
     * range.
     */
    private var tickLabels: Array<String> = arrayOf("One", "Two", "6h", "", "Five")
    private var realLabels: Array<String> = tickLabels
    private var values: LongArray = longArrayOf()
    /**
     * The default accepts every length, so OK closes the dialogue when no listener was set.
     */
    private var onExtensionListener: suspend (Long) -> Boolean = { _ -> true }

    /**
     * Returns this so it can be chained onto open(). OnOkay reads the field at click time, so it
     * must be set before the user presses OK.
     */
    fun setOnExtensionListener(onExtensionListener: suspend (Long) -> Boolean): CountdownSnoozeDialogue {
        this.onExtensionListener = onExtensionListener
        return this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.countdown_snooze_layout, container, false).apply {
            setup(this)
        }

    override fun back(): Boolean {
        obliterateMyself()
        return super.back()
    }

    private fun setup(view: View) {
        arguments?.getStringArray(TICK_LABELS)?.let {
            tickLabels = it
        }
        arguments?.getStringArray(REAL_LABELS)?.let {
            realLabels = it
        }
        values = arguments?.getLongArray(VALUES) ?: longArrayOf()
        val scale: ImageView = view.findViewById(R.id.countdown_snooze_scale)
        val seekBar: SeekBar = view.findViewById(R.id.countdown_snooze_seekbar)
        val readout: TextView = view.findViewById(R.id.countdown_snooze_readout)
        // The initial readout comes from tickLabels, while later changes show realLabels through
        // OnChangeListener.
        Applanga.setText(readout, tickLabels[seekBar.progress])

        // Gives one stop per tick label: five labels allow progress 0 to 4. realLabels and values
        // are indexed by the same progress, so each needs at least that many entries.
        seekBar.max = tickLabels.size - 1
        seekBar.setOnSeekBarChangeListener(OnChangeListener(realLabels, readout))
        scale.addOnLayoutChangeListener(SeekBarTickBuildListener(scale, seekBar, tickLabels))
        view.findViewById<View>(R.id.countdown_snooze_ok).setOnClickListener(OnOkay())
        view.findViewById<View>(R.id.countdown_snooze_cancel).setOnClickListener(OnCancel())
    }

    internal fun obliterateMyself() {
        // Every step is a safe call, so nothing happens when fragmentManager is null.
        fragmentManager?.beginTransaction()?.remove(this)?.commit()
    }

    /**
     * Shows the label of the selected tick in the readout.
     */
    private class OnChangeListener constructor(private val boxLabels: Array<String>, private val readoutView: TextView) : SeekBar.OnSeekBarChangeListener {

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            Applanga.setText(readoutView, boxLabels[progress])
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
        }

    }

    /**
     * Passes the selected length in milliseconds to the listener and closes the dialogue if it accepts.
     */
    internal inner class OnOkay : View.OnClickListener {

        override fun onClick(view: View) {
            launchUI {
                this@CountdownSnoozeDialogue.view?.findViewById<SeekBar>(R.id.countdown_snooze_seekbar)?.apply {
                    // values holds minutes, so 30 becomes 30 * 60 * 1000 = 1,800,000 ms. launchUI
                    // lets the suspending listener be awaited; a false result leaves the dialogue
                    // open.
                    val result = onExtensionListener(values[progress] * 60 * 1000)
                    if (result) { this@CountdownSnoozeDialogue.obliterateMyself() }
                }
            }
        }

    }

    private inner class OnCancel : View.OnClickListener {

        override fun onClick(view: View) {
            this@CountdownSnoozeDialogue.obliterateMyself()
        }

    }

    companion object {

        private const val DIALOGUE_FRAGMENT_NAME = "Dialogue"
        const val TICK_LABELS = "TickLabels"
        private const val REAL_LABELS = "RealLabels"
        const val VALUES = "VALUES"

        /**
         * Replaces any open dialogue with a new one added to the given parent view.
         */
        fun open(activity: FragmentActivity, parentViewId: Int, rulerValues: Array<String>, realValues: Array<String>, lengths: LongArray): CountdownSnoozeDialogue {
            val fragmentManager: FragmentManager = activity.supportFragmentManager
            // Finds the previous dialogue by the shared tag so that its removal and the new add
            // commit in one transaction.
            val fragment: Fragment? = fragmentManager.findFragmentByTag(DIALOGUE_FRAGMENT_NAME)
            val transaction: FragmentTransaction = fragmentManager.beginTransaction()
            fragment?.let { transaction.remove(it) }
            // The arrays travel in the arguments bundle, and setup() reads them back when the view
            // is created.
            val dialogue = CountdownSnoozeDialogue().apply {
                arguments = Bundle().apply {
                    putStringArray(TICK_LABELS, rulerValues)
                    putStringArray(REAL_LABELS, realValues)
                    putLongArray(VALUES, lengths)
                }
            }
            transaction.add(parentViewId, dialogue, DIALOGUE_FRAGMENT_NAME)
            transaction.commit()
            // Returned so the caller can chain setOnExtensionListener.
            return dialogue
        }

    }

}
