/*
 * Callback contract for panic-state changes: an old-to-new transition, hooks for each target
 * state, a pre-panic warning, failure counts toward a target state, and an SOS incident id.
 */
package ae.mivovio.staysafe.stayathome.model.panic

interface IPanicStateListener {
    fun onStateChange(oldState: PanicState, newState: PanicState)

    fun onCountdown(oldState: PanicState)
    fun onPanic(oldState: PanicState)
    fun onIdle(oldState: PanicState)
    fun onBraceForPanic()

    fun onSingleFailure(failureCount: Int, boundForState: PanicState)

    fun sosWithIncidentId(incidentId: Long)
}
