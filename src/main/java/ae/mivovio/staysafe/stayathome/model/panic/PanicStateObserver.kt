/*
 * Reacts to panic state changes and ignores repeated values. On each transition it logs the
 * change, records the countdown start time and keeps the user's stored SOS flag in step, then
 * notifies registered listeners. Moving from COUNTDOWN to ROUTINE also aborts the countdown.
 */
package ae.mivovio.staysafe.stayathome.model.panic

import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class PanicStateObserver(private val capturedInitialValue: PanicState, initialValue: PanicState, private val model: PanicModel) : ObservableProperty<PanicState>(initialValue) {

    override fun afterChange(property: KProperty<*>, oldValue: PanicState, newValue: PanicState) {
        if (oldValue == newValue)
            return

        Log.i("PanicModel", "Panic state $oldValue -> $newValue")
        // A value of -1 marks that no countdown is running.
        model.countdownStart = if (newValue == PanicState.COUNTDOWN) System.currentTimeMillis() else -1

        if (newValue == PanicState.ROUTINE) {
            if (oldValue == PanicState.COUNTDOWN)
                model.abortCountdownInternal()
            model.setUserInSosInConfig(false)
        }

        if (model.isInPanic || newValue == PanicState.MOVING_TO_ROUTINE) {
            model.setUserInSosInConfig(true)
        }
        model.panicStateRegistrar.call(oldValue, newValue)
    }

}
