/*
 * Runs the app signed in under AppRun and reads its fake backend's reported locations. There are
 * three paths: a GPS fix fed through the shadow LocationManager, the Google API connection manager
 * connecting after a location grant while one of two holders remains, and a BLE scan result
 * delivered through the scanner's PendingIntent.
 */
package ae.mivovio.staysafe.stayathome.model.location

import ae.mivovio.staysafe.stayathome.AppRun
import ae.mivovio.staysafe.stayathome.model.google_api_client.GoogleApiClientManager
import ae.mivovio.staysafe.stayathome.ui.permissions.PermissionManager
import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** After sign-in the location stack reports the device's locations, and the BLE beacons around it, to the server. */
@RunWith(RobolectricTestRunner::class)
class LocationJobTest {
    /**
     * AppRun supplies signIn, idle and the fake backend these checks read.
     */
    @get:Rule val app = AppRun()

    @Test fun reportsTheDeviceLocation() {
        val context = RuntimeEnvironment.getApplication()
        // Permissions are granted before sign-in. The fix is fed only after five seconds of
        // idling, and idling again lets the report reach the backend.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = context.getSystemService(LocationManager::class.java)
        app.signIn()
        app.idle(5000)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 32.0901; longitude = 34.7801; accuracy = 8f; time = System.currentTimeMillis()
        })
        app.idle(5000)
        val sent = app.backend.reportedLocations()
        // The sent list goes into the failure message so a failed check shows what actually
        // reached the backend.
        assertTrue(sent.toString(), sent.any { it.has("Latitude") && it["Latitude"].asDouble == 32.0901 })
    }

    /** Two holders of the Google API connection wait for the location permission; one lets go, and the grant connects the other. */
    @Test fun theLocationGrantConnectsTheHolderThatStays() {
        val context = RuntimeEnvironment.getApplication()
        // Two retain calls make two holders. One disconnect below leaves one, so the grant must
        // still bring the connection up.
        val manager = GoogleApiClientManager.getInstance(context).retain().retain()
        manager.disconnect()
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The grant is reported to the PermissionManager directly, in the form a permission result
        // arrives.
        PermissionManager.getInstance().onRequestPermissionResult(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        app.idle(1000)
        assertTrue(GoogleApiClientManager.isConnected())
        // Releases the remaining hold so the connection does not outlive the test.
        manager.disconnect()
    }

    /** The org turns beacon locations on (config 227): the scan starts, and an Eddystone it finds goes to the server. */
    @Test fun reportsTheBeaconsAround() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val bluetooth = BluetoothAdapter.getDefaultAdapter()
        // The scan needs an enabled adapter, which the shadow provides.
        shadowOf(bluetooth).setEnabled(true)
        app.signIn()
        // The scan started by sign-in is taken as the last active one. Its results are delivered
        // through its PendingIntent.
        val scan = shadowOf(bluetooth.bluetoothLeScanner).activeScans.last()
        // Flags, the Eddystone service UUID and its UID frame: tx power, namespace, instance.
        val eddystoneUid = ("0201060303AAFE" + "1716AAFE00EC" + "00112233445566778899" + "A1B2C3D4E5F6" + "0000")
            .chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // RSSI -60, timestamp 0. Per the final assertion, the server receives the device address
        // with its colons removed as the beacon's Uid: 0A:1B:2C:3D:4E:5F becomes 0A1B2C3D4E5F.
        val beacon = ScanResult(bluetooth.getRemoteDevice("0A:1B:2C:3D:4E:5F"), ScanRecord.parseFromBytes(eddystoneUid), -60, 0L)
        // Delivers the result list in EXTRA_LIST_SCAN_RESULT, the extra a PendingIntent-based scan
        // uses.
        scan.pendingIntent()!!.send(context, 0, Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(beacon)))
        // Polls at most 50 × 200 ms, about 10 s, until a report carries BeaconsLocations.
        repeat(50) { if (app.backend.reportedLocations().none { it.has("BeaconsLocations") }) app.idle(200) }
        val sent = app.backend.reportedLocations().mapNotNull { it["BeaconsLocations"] }
        assertEquals(sent.toString(), "0A1B2C3D4E5F", sent.firstOrNull()?.asJsonArray?.get(0)?.asJsonObject?.get("Uid")?.asString)
    }
}
