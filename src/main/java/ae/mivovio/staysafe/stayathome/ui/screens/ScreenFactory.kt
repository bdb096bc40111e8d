package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.model.consts.CommonConsts
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames

import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Builds the intents and argument bundles that open the app's screens, with the extras that
 * MainActivity, PanicActivity and the screens' fragments read back.
 */
object ScreenFactory {

    /** Intent that opens the hub activity */
    fun goToHubActivityIntent(context: Context): Intent =
        Intent(context, MainActivity::class.java)

    /** Intent that opens the hub and starts SOS at once; [byTimeout] marks an SOS started by a timeout */
    fun goToHubActivityWithSosIntent(context: Context, byTimeout: Boolean): Intent {
        val bundle = Bundle()
        bundle.putString(CommonConsts.LaunchParams.PANIC_REQUEST, CommonConsts.LaunchParams.PANIC_REQUEST_NOW)
        return addLaunchParamsExtra(goToHubActivityIntent(context), bundle)
            .putExtra(CommonConsts.LaunchParams.PANIC_REQUEST_BY_TIMEOUT, byTimeout)
    }

    /** Intent that opens the hub on [screen], with [bundle] as the screen's arguments */
    fun goToScreenIntent(context: Context, screen: ScreenNames, missionId: Long, fromNotification: Boolean, bundle: Bundle?): Intent {
        val intent = goToHubActivityIntent(context)
            .setAction(MainActivity.GO_TO_SCREEN_ACTION)
            .putExtra(MainActivity.SCREEN_NAME_EXTRA, screen.name)
            .putExtra(MainActivity.MISSION_ID_EXTRA, missionId)
            .putExtra(MainActivity.FROM_NOTIFICATION_EXTRA, fromNotification)
        if (bundle != null) {
            intent.putExtra(MainActivity.FRAGMENT_PARAMS_EXTRA, bundle)
        }
        return intent
    }

    /** Opens the responder screen of incident [missionId] from outside an activity */
    fun showIncident(context: Context, parentOrgId: Long, userOrgId: Long, missionId: Long, fromNotification: Boolean) {
        val bundle = generateOpenMissionArgumentsBundle(parentOrgId, userOrgId, missionId)
        val intent = goToScreenIntent(context, ScreenNames.RESPONDER, missionId, fromNotification, bundle)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        context.startActivity(intent)
    }

    /** Intent that opens the SOS screen, from any context */
    fun openPanicActivity(context: Context): Intent =
        PanicActivity.createIntentForPanic(context, Bundle(), true)

    /** Intent that opens the SOS screen on its countdown, from any context */
    fun goToCountdownAndBraceForSOS(context: Context): Intent =
        PanicActivity.createIntentForPanic(context, PanicActivity.bundleForCountdown(), true)

    /** Arguments of the responder (incident) screen */
    fun generateOpenMissionArgumentsBundle(orgId: Long, userId: Long, incidentId: Long): Bundle {
        val bundle = Bundle()
        bundle.putLong(ScreenBundleData.ORG_ID_EXTRA, orgId)
        bundle.putLong(ScreenBundleData.USER_ID_EXTRA, userId)
        bundle.putLong(ScreenBundleData.INCIDENT_ID_EXTRA, incidentId)
        return bundle
    }

    /** Arguments of the messages screen opened on message [messageId] */
    fun generateOpenMessageArgumentsBundle(orgId: Long, userId: Long, messageId: Long): Bundle {
        val bundle = Bundle()
        bundle.putLong(ScreenBundleData.ORG_ID_EXTRA, orgId)
        bundle.putLong(ScreenBundleData.USER_ID_EXTRA, userId)
        bundle.putLong(ScreenBundleData.MESSAGE_ID_EXTRA, messageId)
        return bundle
    }

    /** The launch bundle that came with [intent], if any */
    fun getLaunchParams(intent: Intent?): Bundle? =
        intent?.getBundleExtra(CommonConsts.LaunchParams.LAUNCH_BUNDLE_EXTRA)

    /** Passes the launch bundle on to the next screen; a null bundle adds nothing */
    fun addLaunchParamsExtra(intent: Intent, bundle: Bundle?): Intent =
        if (bundle != null) intent.putExtra(CommonConsts.LaunchParams.LAUNCH_BUNDLE_EXTRA, bundle) else intent

    fun mayStartAutoSos(intent: Intent?): Boolean =
        intent?.getBooleanExtra(CommonConsts.LaunchParams.ALLOW_AUTO_SOS, false) ?: false

    fun setCanStartAutoSos(intent: Intent?, can: Boolean) {
        intent?.putExtra(CommonConsts.LaunchParams.ALLOW_AUTO_SOS, can)
    }
}
