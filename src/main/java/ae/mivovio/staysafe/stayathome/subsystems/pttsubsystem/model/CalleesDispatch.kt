/*
 * Fans one player-event action out to the callees the listener returns; run() calls doWhat once
 * per entry, nulls included.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import io.wellanor.wellanorSdk.interfaces.WellaNorPlayerEventListener

internal class CalleesDispatch(val listener: PttModel.PlayerListener
                              , private val doWhat: (WellaNorPlayerEventListener?) -> Unit): Runnable {
    override fun run() {
        listener.getCallees().forEach { doWhat.invoke(it) }
    }
}
