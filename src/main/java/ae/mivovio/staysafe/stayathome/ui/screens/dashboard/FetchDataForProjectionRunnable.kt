/*
 * Fetches map data for the area the map projection currently shows. It does this only when the
 * permission profile allows map projection or the user is in panic.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.dashboard

import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.dashboard.MapDataFetcher
import ae.mivovio.staysafe.stayathome.model.panic.PanicModel
import android.content.Context
import com.google.android.gms.maps.Projection

internal class FetchDataForProjectionRunnable(
    private val context: Context?,
    private val projection: Projection?
) : Runnable {
    override fun run() {
        // Without a context neither the panic check nor the fetcher can run, so nothing is
        // fetched.
        if (context == null) return

        // Without map projection rights, data is only fetched while in panic
        if (!PermissionProfileResolver().allowedToUseMapProjection() && (PanicModel.getInstance(context)?.isInPanic != true)) return
        // The bounds go as the top-right corner followed by the bottom-left corner, and a null
        // projection or region skips the fetch.
        projection?.visibleRegion?.let { region ->
            MapDataFetcher(context).fetchMapData(
                region.farRight.latitude, region.farRight.longitude,
                region.nearLeft.latitude, region.nearLeft.longitude
            )
        }
    }
}
