/*
 * Property delegate that reacts to a change of the current PTT channel. It saves the new id to
 * preferences and then notifies the model's current-channel listener, both inside a coroutine
 * launched after the assignment.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel.CurrentChannel
import ae.mivovio.staysafe.stayathome.utils.logcat.Log

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class CurrentChannelObserver(
    initialValue: CurrentChannel,
    val model: PttModel
) : ObservableProperty<CurrentChannel>(initialValue) {
    
    override fun afterChange(
        property: KProperty<*>, oldValue: CurrentChannel, newValue: CurrentChannel
    ) {
        // If PttModel.coroutine is null, neither the save nor the notification happens. If the
        // context is gone, only the save is skipped.
        PttModel.coroutine?.launch {
            // Persist the selected channel so it can be restored later
            model.contextRef?.get()?.let {
                Prefs.write(it, "PttLastSelectedChannel", newValue.id ?: "")
            }
            Log.v("PttModel", "Switching current channel to $newValue")
            model.callOnCurrentChannelListener(oldValue, newValue)
        }
    }
}
