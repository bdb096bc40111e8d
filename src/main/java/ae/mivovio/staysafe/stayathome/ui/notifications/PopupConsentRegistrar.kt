package ae.mivovio.staysafe.stayathome.ui.notifications

import ae.mivovio.staysafe.stayathome.lifecycle.LifeCycleRegistrar
import ae.mivovio.staysafe.stayathome.lifecycle.LifeCycleShell
import ae.mivovio.staysafe.stayathome.utils.callbacks.StrongRegistrar

import android.os.Bundle

/**
 * Used to ask permission before presenting a popup. Used in case some popups
 * should be suppressed.
 */
class PopupConsentRegistrar : StrongRegistrar<(PopupConsentOn) -> Boolean>(),
  LifeCycleRegistrar.LifeCycleListener {
  companion object {
    /**
     * One shared registrar, created on first access.
     */
    val instance: PopupConsentRegistrar by lazy { PopupConsentRegistrar() }
  }

  /**
   * @return True unless a registered listener objects to a new popup being presented
   */
  fun noObjection(circumstances: PopupConsentOn): Boolean =
    getCallees().none { it(circumstances) == false }

  override fun onEvent(
    event: LifeCycleRegistrar.ShutdownEvents, bundle: Bundle, markDone: LifeCycleRegistrar.MarkDone
  ) {
    // Listeners are dropped before markDone, so shutdown is reported only after none remain.
    clear()
    markDone.done()
  }

  /** Register for shutdown of the shell, at which point all registered
   * listeners are cleared */
  fun registerForShutdown() {
    // Without this call, listeners are never cleared at shutdown.
    LifeCycleShell.registrar.register(this)
  }
}
