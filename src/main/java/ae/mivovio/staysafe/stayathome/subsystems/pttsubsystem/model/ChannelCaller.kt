/*
 * Notifies each callee from getCallees of a channel change, passing the previous and new channel,
 * inside a Runnable handed to JobManager.submit rather than inline.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.utils.callbacks.StrongRegistrar
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

class ChannelCaller : StrongRegistrar<(PttModel.CurrentChannel, PttModel.CurrentChannel) -> Unit>() {
    fun call(fromChannel: PttModel.CurrentChannel, toChannel: PttModel.CurrentChannel){
        JobManager.submit(Runnable {
            getCallees().forEach { it.invoke(fromChannel, toChannel) }
        })
    }
}
