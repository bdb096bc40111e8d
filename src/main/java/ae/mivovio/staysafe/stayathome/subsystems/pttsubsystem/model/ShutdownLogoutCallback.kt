/*
 * Logout callback that does nothing when logout completes, so any error passed to it is dropped.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import io.wellanor.wellanorSdk.exceptions.WellaNorException
import io.wellanor.wellanorSdk.interfaces.WellaNorLogoutCallback

internal object ShutdownLogoutCallback : WellaNorLogoutCallback
{
    override fun onLogoutComplete
    (
        error : WellaNorException?
    ) = Unit
}
