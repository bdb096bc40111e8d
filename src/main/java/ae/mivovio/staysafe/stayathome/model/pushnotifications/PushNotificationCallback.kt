/*
 * Receives parsed pushes, either as an mmis code with PNData or as a generic payload.
 */
package ae.mivovio.staysafe.stayathome.model.pushnotifications

import android.content.Context

interface PushNotificationCallback {
    fun onPush(context: Context, mmisCode: Int, pnData: PNData)
    fun onPush(context: Context, pnGenPayload: PNGenPayload)
}
