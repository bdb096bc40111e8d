/*
 * Builds ACTION_VIEW intents that open a navigation app at a destination, given either as
 * coordinates or as free text, and checks whether a package is installed. Both launchNavigationApp
 * overloads branch on NavigationApp to choose the URI scheme and target package. For OTHER they
 * take a start point from LocationFacade's best location through appendLatLon. The coordinate
 * overload hands startActivity to JobManager.runMain, while the text overload calls startActivity
 * directly on the calling thread.
 */
package ae.mivovio.staysafe.stayathome.utils.legacy

import ae.mivovio.staysafe.stayathome.model.location.LocationFacade
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

object LegacyUtils {
    private val LOG_TAG = "LegacyUtils"

    /**
     * Asks the package manager for a package with this name; a NameNotFoundException means it is
     * not installed and gives false.
     */
    fun isAppInstalled(uri: String, context: Context): Boolean {
        try {
            context.packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES)
            return true
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
    }

    fun launchNavigationApp(
        navApp: NavigationApp,
        toLat: Double,
        toLong: Double,
        context: Context
    ) {
        // Every branch yields a VIEW intent, and FLAG_ACTIVITY_NEW_TASK is added to all of them
        // after the when, as Android requires when context is not an Activity.
        var intent = when (navApp) {
            // Names the Maps activity by explicit class, so only that component can receive the
            // geo query.
            NavigationApp.GMAPS -> Intent(
                Intent.ACTION_VIEW,
                Uri.parse("geo:0.0,0.0?q=$toLat,$toLong")
            ).setClassName(
                "com.google.android.apps.maps",
                "com.google.android.maps.MapsActivity"
            )

            NavigationApp.GOOGLE_NAVIGATION -> Intent(
                Intent.ACTION_VIEW,
                Uri.parse("google.navigation:ll=$toLat,${toLong}")
            )

            // Waze gets its https universal link with the target in ll and navigate=yes,
            // restricted to the com.waze package.
            NavigationApp.WAZE -> {
                val builder: Uri.Builder =
                    Uri.parse("https://waze.com/ul").buildUpon().appendQueryParameter(
                        "ll", "$toLat,$toLong"
                    )
                    .appendQueryParameter("navigate", "yes")
                Log.v(LOG_TAG, "Navigating to $builder")
                Intent(Intent.ACTION_VIEW, builder.build()).setPackage("com.waze")
            }

            // Google Maps web route with daddr as the target; saddr is left out when no best
            // location is known.
            NavigationApp.OTHER -> {
                val builder =
                    Uri.parse("https://maps.google.com/maps").buildUpon().appendLatLon(
                        "saddr",
                        LocationFacade.get(context).bestLocation()
                    ).appendQueryParameter("daddr", "$toLat,$toLong")
                Intent(Intent.ACTION_VIEW, builder.build())
            }
        }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // The launch is passed to JobManager.runMain instead of being started on the calling
        // thread.
        JobManager.runMain(Runnable {
            context.startActivity(
                intent
            )
        })
    }

    /**
     * Free-text variant: the destination is URL-encoded for the geo and google.navigation schemes,
     * and NEW_TASK is set before the branch.
     */
    fun launchNavigationApp(navApp: NavigationApp, toDestination: String, context: Context) {
        var intent = Intent()
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .setAction(Intent.ACTION_VIEW)
        val uri: Uri = when (navApp) {
            NavigationApp.GMAPS -> {
                intent.setPackage("com.google.android.apps.maps")
                Uri.parse("geo:0,0?q=" + Uri.encode(toDestination))
            }
            NavigationApp.GOOGLE_NAVIGATION -> {
                intent.setPackage("com.google.android.apps.maps")
                Uri.parse("google.navigation:q=" + Uri.encode(toDestination))
            }
            // Uses the waze scheme with an empty authority and the raw text as q; no package is
            // set, so any app handling that scheme may resolve it.
            NavigationApp.WAZE -> {
                var builder = Uri.Builder()
                    .scheme("waze")
                    .authority("")
                    .appendQueryParameter("q", toDestination)
                builder.build()
            }
            else -> {
                val builder = Uri.Builder()
                    .scheme("https")
                    .authority("maps.google.com")
                    .appendPath("maps")
                    .appendLatLon(
                        "saddr",
                        LocationFacade.get(context).bestLocation()
                    )
                    .appendQueryParameter("daddr", toDestination)
                builder.build()
            }
        }
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * Selects which URI scheme and target package the launchNavigationApp branches build.
     */
    enum class NavigationApp {
        GMAPS,
        GOOGLE_NAVIGATION,
        WAZE,
        OTHER
    }

}
