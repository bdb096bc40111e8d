/*
 * Function object that builds a new PttModel.DebugApi on each invocation.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

private object DebugApiFactory: () -> PttModel.DebugApi {
    override fun invoke() = PttModel.DebugApi()
}
