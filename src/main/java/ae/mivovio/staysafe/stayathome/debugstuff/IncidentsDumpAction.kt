package ae.mivovio.staysafe.stayathome.debugstuff

import ae.mivovio.staysafe.stayathome.model.mission.IncidentDetailsStore

/**
 * Debug menu function (0-arity) to dump the internal state to log.
 */
internal object IncidentsDumpAction : () -> Unit {
    override fun invoke() {
        // Runs on whichever thread invokes this action; nothing is dispatched here.
        IncidentDetailsStore.dumpDatabase()
    }
}
