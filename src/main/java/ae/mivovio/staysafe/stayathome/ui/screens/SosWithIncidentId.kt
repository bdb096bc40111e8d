/*
 * Suspending step that calls the panic fragment's setupPtt with the stored incident id.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

internal class SosWithIncidentId(
    private val change: PanicStateFragment.OnPanicStateChange,
    private val incidentId: Long
) {
    suspend fun run() {
        change.fragment.setupPtt(incidentId)
    }
}
