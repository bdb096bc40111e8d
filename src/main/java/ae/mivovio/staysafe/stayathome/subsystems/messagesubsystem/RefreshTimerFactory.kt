/*
 * Supplier that builds a new SafeTimer, named for message refresh, on every call.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import ae.mivovio.staysafe.stayathome.utils.timer.SafeTimer

internal object RefreshTimerFactory : () -> SafeTimer {
  override fun invoke(): SafeTimer = SafeTimer("Message refesh timer")
}
