package ae.mivovio.staysafe.stayathome.subsystems.escortsubsystem

import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI

/**
 *  Tick an escort countdown.
 */
internal class CountdownTick(private val fragment: EscortActionFragment)
    : Runnable
{
    override fun run() {
        // Runs on the UI thread because the fragment's views are updated here.
        launchUI {
            // Reschedule timer if updateCountdownSpinner() has more time
            // remaining.
            val remaining = fragment.updateCountdownSpinner()
            // When nothing remains, no new timer is scheduled and ticking stops.
            if (remaining > 0) {
                fragment.scheduleTimer(remaining)
            }
        }
    }
}
