/*
 * Reacts to a ShellService wake-up by switching on the bundle's "ReasonId": one reason raises
 * SystemState to ONLINE, and the other drops MusScreensModel's fixed location and returns it to
 * active location reporting.
 */
package ae.mivovio.staysafe.stayathome.model.mobile_user_state

import ae.mivovio.staysafe.stayathome.lifecycle.ShellService
import ae.mivovio.staysafe.stayathome.model.systemstate.SystemState
import ae.mivovio.staysafe.stayathome.utils.logcat.Log

import android.content.Context
import android.os.Bundle

class MusWakingHandle : ShellService.WakingHandle {
	override fun wakeyWakey(context: Context, bundle: Bundle?) {
		// A null bundle or a missing reason returns before the model is fetched, and an
		// unrecognised reason matches no branch and changes nothing.
		val reason = bundle?.getString("ReasonId") ?: return
		val model = MusScreensModel.getInstance(context)
		Log.v("MusWakingHandle", "Waking handle: Wake up on reason $reason")
		when (reason) {
			"SetToOnline"         -> SystemState.getInstance()
				.setPreparednessLevel(SystemState.PreparednessLevel.ONLINE)
			"SetToActiveLocation" -> {
				model.clearFixedLocation(false)
				model.returnFromFixedTime = -1L
				model.locationReportType = MusScreensModel.LocationReportType.ACTIVE
			}
		}
	}
}
