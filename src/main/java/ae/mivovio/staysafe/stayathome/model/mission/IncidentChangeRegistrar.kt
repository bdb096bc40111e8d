/*
 * Broadcasts incident change and close events to listeners kept in a register fetched by name from
 * the global callback registrar. Register and remove apply to every Event name at once, so a
 * listener receives both kinds of event. Call delivers one event to each listener registered under
 * that event's name.
 */
package ae.mivovio.staysafe.stayathome.model.mission

import ae.mivovio.staysafe.stayathome.utils.callbacks.GlobalCallbackRegistrar
import ae.mivovio.staysafe.stayathome.utils.callbacks.WeakRegister
import ae.mivovio.staysafe.stayathome.utils.logcat.Log

class IncidentChangeRegistrar: WeakRegister<IncidentChangeRegistrar.OnIncidentChangeListener>(false) {
	enum class Event {
		NATIVE_INCIDENT_CHANGE,
		NATIVE_INCIDENT_CLOSE
	}

	interface OnIncidentChangeListener {
		fun onIncidentChange(eventType: Event, incidentId: Long, statusId: Int)
	}

	companion object {

		private const val LOG_TAG="IncidentChangeRegistrar"

		private val registrar: IncidentChangeRegistrar
			@Synchronized get() =
			GlobalCallbackRegistrar.getInstance().getRegister("IncidentChangedRegistrar", IncidentChangeRegistrar::class.java) as IncidentChangeRegistrar

		@JvmStatic
		fun remove(onIncidentChangedListener: OnIncidentChangeListener) {
			Event.values().forEach { registrar.unregister(it.name, onIncidentChangedListener) }
		}

		@JvmStatic
		fun register(onIncidentChangeListener: OnIncidentChangeListener) {
			Event.values().forEach { registrar.register(it.name, onIncidentChangeListener) }
		}

		@JvmStatic
		fun call(eventType: Event, incidentId: Long, statusId: Int) {
			registrar.getCallees(eventType.name).forEach {
				try {
					it.onIncidentChange(eventType, incidentId, statusId)
				} catch (throwable: Throwable) {
					// Catching per listener keeps one failing callee from stopping delivery to the
					// rest.
					Log.w(LOG_TAG, "Callee ${it::class.java.simpleName} throws $throwable")
				}
			}
		}
	}
}
