/*
 * Supplies empty bodies for the IPanicStateListener callbacks below, so a subclass overrides only
 * the panic events it needs.
 */
package ae.mivovio.staysafe.stayathome.model.panic

abstract class BasePanicStateListener : IPanicStateListener {
    override fun onStateChange(oldState: PanicState, newState: PanicState) {}
    override fun onBraceForPanic(){}
    override fun onIdle(oldState: PanicState){}
    override fun sosWithIncidentId(incidentId: Long){}
    override fun onSingleFailure(failureCount: Int, boundForState: PanicState){}
    override fun onCountdown(oldState: PanicState){}
    override fun onPanic(oldState: PanicState){}
}
