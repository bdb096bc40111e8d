/*
 * Passes a state change to each callback that WeakRegister returns for eventName, forwarding the
 * initiator as the callback's source along with the work status and preparedness level.
 */
package ae.mivovio.staysafe.stayathome.model.systemstate

import ae.mivovio.staysafe.stayathome.utils.callbacks.WeakRegister

class SystemStateRegistrar : WeakRegister<SystemStateCallback>() {
    fun call(eventName: String, initiator: Any, workStatus: SystemState.WorkStatus, preparednessLevel: SystemState.PreparednessLevel) {
        for (systemStateCallback in getCallees(eventName)) {
            systemStateCallback.onStateChanged(initiator, eventName, workStatus, preparednessLevel)
        }
    }
}
