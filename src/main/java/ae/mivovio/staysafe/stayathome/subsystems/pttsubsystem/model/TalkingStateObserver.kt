/*
 * Property delegate that notifies the model's talking-state listeners only when the talking flag
 * flips.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel.TalkingState

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class TalkingStateObserver(
    initialValue: TalkingState,
    val model: PttModel
) : ObservableProperty<TalkingState>(initialValue) {
    
    override fun afterChange(
        property: KProperty<*>,
        oldValue: TalkingState,
        newValue: TalkingState
    ) {
        val previouslyTalking = oldValue.isTalking()
        val nowTalking = newValue.isTalking()
        // A change between two states that both report talking, or both report silence, fires
        // nothing. Going from talking to silent calls the listeners with true, false.
        if (previouslyTalking != nowTalking)
            model.callTalkingStateListeners(previouslyTalking, nowTalking)
    }
}
