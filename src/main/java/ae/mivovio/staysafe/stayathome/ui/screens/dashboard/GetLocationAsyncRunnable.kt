/*
 * Asks LocationFacade for a location with a 10000 ms limit and forced current location turned off.
 * It then passes the result unchanged to the fragment's OnLocationReady callback.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.dashboard

import ae.mivovio.staysafe.stayathome.model.location.LocationFacade
import android.content.Context

internal class GetLocationAsyncRunnable(
    private val context: Context,
    private val ready: DashboardV2Fragment.OnLocationReady
) : Runnable {
    override fun run() {
        val last = LocationFacade.get(context).setForceCurrentLocation(false).blockingRequestLocation(10000L)
        ready.onLocationReady(last)
    }
}
