package ae.mivovio.staysafe.stayathome.model.panic

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.utils.controlflow.toTrialResult
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JMCoroutines
import android.content.Context
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class EscortModel {

    private inner class StateObservable(private val initialValue: State, initial: State) : ObservableProperty<State>(initial)
    {
        override fun afterChange(property: KProperty<*>, oldValue: State, newValue: State) {
            // Assigning the same state again logs nothing and notifies no one.
            if(oldValue != newValue) {
                Log.v(TAG,"Escort state $oldValue -> $newValue")
                stateRegister.callWith(newValue)
            }
        }
    }


    private suspend fun getAllWakeupCallCommandsRetcode(uri: String) = HttpTransceiver().get(uri)

    private suspend fun getEmergencyContactsRetcode(uri: String) = HttpTransceiver().get(uri)

    private suspend fun deleteEscortData() = HttpTransceiver().post(
        UriComposer().appendPath("Escort/delete/json/#org/#org").toString(),
        JsonBuilder("EscortData" to JsonBuilder("UserId" to ConfigurationStore.getInstance().userId)).toString()
    ).toTrialResult()

    inner class PanicAndConfigListener : Runnable {

        /**
         * Refresh the escorts and recalculate the current state.
         */
        fun onIdle()
        {
            JMCoroutines.launch {
                getAllWakeupCallCommands("Refresh on panic Idle")
                // Recalculates after the refresh call within the same coroutine, so the state
                // reflects the refreshed escorts.
                recalculateCurrentState()
            }
        }

        /**
         * Reset the escort state when a panic starts.
         */
        fun onPanic() {
            JMCoroutines.launch {
                // The state is reset before the escort data is cleared.
                setStateTo(State.DISARMED, true)
                escortsData = EscortStatusDescriptors()
            }
        }

        /**
         * Refresh on UserDetails if in expired state.
         */
        override fun run() {
            JMCoroutines.launch {
                // The state is read when the coroutine runs, not when run() is called, so it may
                // already have changed.
                if(state == State.EXPIRED) {
                    getAllWakeupCallCommands("Refresh on UserDetails")
                }
            }
        }
    }

    private companion object {
        const val TAG = "EscortModel"

        /**
         * Chosen once, when the companion object is first initialised, so a later change to
         * doBreachChecks does not switch between the refresh and the no-op.
         */
        val setVerbose: (EscortModel, String)->Unit = when {
            configuration().doBreachChecks -> { self: EscortModel, circumstances: String ->
                JMCoroutines.launch{self.getAllWakeupCallCommands(circumstances)}
            }
            else -> { _: EscortModel, _: String -> }
        }

        val verboseCheck : (EscortModel, String)->Unit = { _: EscortModel, _: String -> }

        class WarningClick {
            fun wakeyWakey(context: Context) {
                JMCoroutines.launch {
                    // Does nothing when inst is null.
                    inst?.onWarningClick(context)
                }
            }
        }
    }


}
