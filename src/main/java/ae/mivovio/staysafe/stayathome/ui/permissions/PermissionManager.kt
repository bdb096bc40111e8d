/*
 * Coordinates Android runtime permissions and location readiness through one lazily built
 * singleton. Callers register a Listener for a Permission, call request from an Activity, then
 * forward the system's results to onRequestPermissionResult, which notifies the listeners
 * registered for each permission name. Listeners are stored by the permission's manifest string,
 * so registration, results and unregistration all meet on actualName. checkLocationServices shows
 * prompts to turn on location and get permission, and reports whether location can be used right
 * now.
 */
package ae.mivovio.staysafe.stayathome.ui.permissions

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.model.location.LocationCommonTypes
import ae.mivovio.staysafe.stayathome.model.location.LocationFacade
import ae.mivovio.staysafe.stayathome.utils.callbacks.WeakRegister
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.locale.getStr

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.widget.Toast

import androidx.core.content.ContextCompat

import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.atomic.AtomicInteger

class PermissionManager private constructor() {

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first access still builds a single
         * manager.
         */
        val instance: PermissionManager by lazy { PermissionManager() }

        /**
         * The property above already compiles to a JVM getInstance(), so this function needs
         * another JVM name; Java callers reach it as instanceOf().
         */
        @JvmName("instanceOf")
        fun getInstance() = instance

        /**
         * The Boolean is computed at call time and never waits for the dialog or the settings
         * screen, so a false result can turn true after the user acts.
         */
        fun checkLocationServices(activity: Activity, shouldAskUser: Boolean): Boolean {
            val locationIsOn = LocationFacade.isLocationOn(activity)
            // A finishing activity with location off skips the dialog and falls to the else branch
            // instead.
            if (!locationIsOn && !activity.isFinishing && shouldAskUser) {
                AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.enableLocationMessage)
                        .setPositiveButton(R.string.fixIt, { _, _ ->
                            PermissionManager.instance.fixLocation(activity)
                        })
                        .setNegativeButton(android.R.string.cancel, { _, _ ->})
                        .show()
            } else {
                if (shouldAskUser && ContextCompat.checkSelfPermission(
                        activity, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_DENIED) {
                    PermissionManager.instance.fixLocation(activity)
                }
            }

            if (shouldAskUser) {
                // Issues from the repair check are handled one by one: a Bluetooth issue shows a
                // long toast, and a location-services issue runs its own solutionLambda.
                launchUI {
                    LocationFacade.get(activity).checkAndRepairLocation(activity).forEach {
                        when (it) {
                            is LocationCommonTypes.BluetoothLocationIssue ->
                                Toast.makeText(activity, R.string.yourBluetoothIsOff, Toast.LENGTH_LONG).show()

                            is LocationCommonTypes.LocationServicesIssue ->
                                it.solutionLambda()
                        }
                    }
                }
            }

            // Both conditions must hold: location on but fine-location permission missing still
            // returns false.
            return locationIsOn &&  LocationFacade.checkAllLocationPermissions(activity)
        }
    }

    /**
     * Callbacks delivered through the registrar; which one fires depends only on the grant code
     * for that permission.
     */
    interface Listener {
        /**
         * Permission denial retrieved from a system.
         */
        fun denied(permission: Permission)

        /**
         * Permission approval retrieved from a system.
         */
        fun granted(permission: Permission)
    }

    /**
     * actualName is the manifest permission string, used both for system calls and as the listener
     * registry key.
     */
    enum class Permission(val actualName: String) {
        CAMERA(android.Manifest.permission.CAMERA),
        MICROPHONE(android.Manifest.permission.RECORD_AUDIO),
        LOCATION(android.Manifest.permission.ACCESS_FINE_LOCATION),
        PHONE_CALLS(android.Manifest.permission.CALL_PHONE),
        EXTERNAL_STORAGE(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
        ACCESS_WIFI_STATE(android.Manifest.permission.ACCESS_WIFI_STATE);
    }

    private val permissionRationaleTexts = HashMap<Permission, String>()
    private val permissionListeners = PermissionsListenerRegistrar()
    /**
     * Starts at 0, so the first request code sent is 1; each request on API 23+ takes a new code
     * even when nothing needs asking.
     */
    private val permissionRequestId = AtomicInteger(0)

    /**
     * @param context context to check Runtime Permissions without requesting them. If permission is already retrieved [Listener.granted] is
     * called and pending request is not added to the internal Queue.
     * @param permission a permission to listen.
     * @param callback a method to be called back after Runtime Permission Dialog is closed by user.
     */
    fun register(context: Context, permission: Permission, callback: Listener) {
        // A listener for an already granted permission is called at once and never stored, so it
        // hears nothing about later results.
        if (isGranted(context, permission)) {
            callback.granted(permission)
        } else {
            permissionListeners.register(permission, callback)
        }
    }

    fun unregister(callback: Listener) {
        // Removes the listener from every Permission's entry in one call.
        permissionListeners.unregister(callback)
    }

    /**
     * Returns how many permissions were actually asked for; for example, asking CAMERA and
     * LOCATION with LOCATION already granted sends one name and returns 1, while below API 23 it
     * always returns 0.
     */
    fun request(activity: Activity, vararg permissions: Permission): Int = if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val currentRequestId = permissionRequestId.incrementAndGet()
        val permissionsRssList = getRequiredPermissions(activity, permissions)
        if (permissionsRssList.isNotEmpty()) {
            activity.requestPermissions(permissionsRssList, currentRequestId)
            permissionsRssList.size
        } else {
            0
        }
    } else {
        0
    }

    /**
     * Passes granted and denied results of a runtime permission request to the registered listeners.
     * @param permissions array of permissions
     * @param grantResults array of result codes
     */
    fun onRequestPermissionResult(permissions: Array<String>, grantResults: IntArray) {
        // The name-to-enum map is rebuilt on every result, and the request code is not consulted
        // here.
        val permissionsMap = HashMap<String, Permission>()
        Permission.values().forEach { permissionsMap.put(it.actualName, it) }

        // permissions and grantResults are parallel arrays, and grantResults must be at least as
        // long. Names outside Permission map to null and are skipped. Granted and denied results
        // reach listeners.
        permissions.map { permissionsMap[it] }.forEachIndexed { index, permission ->
            if (grantResults[index] == PackageManager.PERMISSION_GRANTED || grantResults[index] == PackageManager.PERMISSION_DENIED) {
                if (permission != null) {
                    permissionListeners.call(grantResults[index], permission)
                }
            }
        }
    }

    private fun getRequiredPermissions(context: Context, permissions: Array<out Permission>): Array<String> {
        // The rationale map is refilled from this context's strings on every request.
        populateRationaleTextsForPermissions(context)

        val permissionsRqList = ArrayList<String>()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only permissions not yet granted go into the array.
            permissions.filter { !isGranted(context, it) }
                    .forEach { permissionsRqList.add(it.actualName) }
        }

        return permissionsRqList.toTypedArray()
    }

    fun isGranted(context: Context, permission: Permission): Boolean {
        return ContextCompat.checkSelfPermission(context, permission.actualName) == PackageManager.PERMISSION_GRANTED
    }

    private fun populateRationaleTextsForPermissions(context: Context) {
        permissionRationaleTexts.put(Permission.CAMERA, context.getStr(R.string.CameraPermissionRationale))
        permissionRationaleTexts.put(Permission.MICROPHONE, context.getStr(R.string.RecordAudioPermissionRationale))
        permissionRationaleTexts.put(Permission.PHONE_CALLS, context.getStr(R.string.CallPhonePermissionRationale))
        permissionRationaleTexts.put(Permission.LOCATION, context.getStr(R.string.LocationPermissionRationale))
        permissionRationaleTexts.put(Permission.EXTERNAL_STORAGE, context.getStr(R.string.StoragePermissionRationale))
        permissionRationaleTexts.put(Permission.ACCESS_WIFI_STATE, context.getStr(R.string.WifiStatePermissionRationale))
    }

    internal fun fixLocation(activity: Activity) {
        if (!LocationFacade.isLocationOn(activity)) {
            // Both steps can run in one call: the settings screen opens and the permission request
            // is also sent if it is still denied.
            activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }

        if (ContextCompat.checkSelfPermission(activity, Permission.LOCATION.actualName) == PackageManager.PERMISSION_DENIED) {
            request(activity, Permission.LOCATION)
        }
    }

    /**
     * Converts an enum permission into its manifest-name key before reaching the base register.
     */
    private class PermissionsListenerRegistrar : WeakRegister<Listener>() {
        fun call(grantResult: Int, permission: Permission) {
            // Only DENIED goes to denied; any other code is treated as granted.
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                getCallees(permission.actualName).forEach { it.denied(permission) }
            } else {
                getCallees(permission.actualName).forEach { it.granted(permission) }
            }
        }

        fun register(permission: Permission, listener: Listener) {
            register(permission.actualName, listener)
        }

        fun unregister(listener: Listener) {
            Permission.values().forEach { unregister(it, listener) }
        }

        /**
         * A null permission is a no-op.
         */
        fun unregister(permission: Permission?, listener: Listener) {
            permission?.apply { unregister(this.actualName, listener) }
        }
    }
}
