package ae.mivovio.staysafe.stayathome.lifecycle.sequences

import ae.mivovio.staysafe.stayathome.controllers.alertctrl.AlertController
import ae.mivovio.staysafe.stayathome.model.alert_model.AlertModel
import ae.mivovio.staysafe.stayathome.model.communication.CommunicationMonitor
import ae.mivovio.staysafe.stayathome.model.configuration.fetchers.UserDetailsFetcher
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PTTPNData
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PushNotificationAnalyser
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PushNotificationParser
import ae.mivovio.staysafe.stayathome.model.pushnotifications.PushNotificationsV2Processor
import ae.mivovio.staysafe.stayathome.model.pushnotifications.VerbosePNData
import ae.mivovio.staysafe.stayathome.model.systemstate.SystemState
import ae.mivovio.staysafe.stayathome.utils.logcat.Log

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Processes incoming data push (PN or whatever) on this device.
 */
class PushNotificationSequence(context: Context, type: SequenceType) : Sequence(context, type) {

    /**
     * The push is reported before the parameters are checked, so even a push with no bundle counts
     * as proof that communication works.
     */
    override suspend fun executeInternal() {
        // Since push came in, communication is possible for sure. report it.
        CommunicationMonitor.reportPush()

        // Parameters start as an empty Bundle, so this return is reached only when a caller has
        // set them to null.
        val data = parameters ?: return

        // Is it a PTT information?
        val pttData = PTTPNData(data)
        // Formats are tried in a fixed order: PTT, then PNSH, then verbose. The first match
        // returns, so a bundle valid as PTT is never handled by the later paths.
        if( pttData.isValid ) {
            PushNotificationAnalyser(context).processPtt(pttData)
            return
        }



        // Otherwise is it a PNSH push?
        val genericPayload = PushNotificationParser.payloadFactory(data)
        if(genericPayload != null) { // It is a PNSH.
            PushNotificationsV2Processor.process(context, genericPayload)
            return
        }


        // Reaching here means the bundle is treated as a verbose push. It gets a local incident
        // and alert first, and the server data is refreshed afterwards.
        val pna = PushNotificationAnalyser(context)
        // Init Alert Controller which is used to fire alerts to user, if it is available.
        AlertController.getInstance()?.initIfNotAlready(context)

        // Only get the data from bundle.
        val pn = VerbosePNData().fromBundle(data)


        // Create an 'incident' so that rest of the algorithm can work, till we can receive update from server.
        pna.patchIncidentsFromPnData(pn)

        // Let AlertController fire alert.
        pna.setAlertOnNewIncident(pn)

        /*
        !!! WARNING:
        !!! Order is important in the following.
        If you don't refresh before processcing PN, then you may get an invalid decision.
         */


        // Sleep for before we refresh user config or depend on fetchers.
        delay(1000)

        // Refresh Central API Information to get an updated and fresh values.
        val isUpdated = UserDetailsFetcher().refreshUserDetails(context)
        // A failed refresh is only logged. Processing carries on with the user details already
        // held.
        Log.v(LOG_TAG, "PUSH: Refresh User Configs success=$isUpdated")

        // Sync PL and WS with API data.
        SystemState.getInstance().initIfNeeded(context)?.refreshPreparednessLevelAndWorkStateFromConfig()

        // This updates last PN details, if any.
        // WARNING: It is mandatory to run this after PreparednessLevel is updated from config.
        // WARNING: It is mandatory to run this after alert is alerted to user above.
        AlertModel.getInstance().onPushNotification(pn)

        // The final analysis runs on the main thread, after the refresh and the AlertModel update
        // above have finished.
        withContext(Dispatchers.Main) {
            pna.process(pn)
        }
    }

}
