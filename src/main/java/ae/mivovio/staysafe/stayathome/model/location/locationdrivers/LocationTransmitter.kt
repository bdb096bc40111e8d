/*
 * Reports the device's position and nearby BLE beacons to a server over HTTP. Single and bulk
 * location posts both build each record with prepareSingleLocationJson, which combines the
 * Location with org id, user id and token from the ConfigurationStore singleton and with device id
 * and battery level. Each HTTP reply becomes a TransactionRetcode holding either a GPSResponse
 * parsed from the reply JSON or the transport exception. A semicolon-separated key:value text form
 * is also composed here, and GPSResponse can parse replies in that form. Beacon reports run on a
 * coroutine and report success through a callback.
 */
package ae.mivovio.staysafe.stayathome.model.location.locationdrivers

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.location.locationdrivers.beacons.BLEData
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.TransactionRetcode
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.utils.build_properties.BuildDetails
import ae.mivovio.staysafe.stayathome.utils.device.DeviceStatus
import ae.mivovio.staysafe.stayathome.utils.device.DeviceUniqueId
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.location.realTimeStamp
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.strings.JStr
import ae.mivovio.staysafe.stayathome.utils.threading.JMCoroutines
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.content.Context
import android.location.Location
import android.location.LocationManager

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import java.net.Socket

import kotlinx.coroutines.Job

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The secure socket's port is 1 larger than the non-secure one for the same host.
 * Socket write data keys:
 * "la" - latitude
 * "lo" - longitude
 * "ac" - accuracy
 * "sp" - speed
 * "hd" - heading
 * "to" - token
 */

class LocationTransmitter(private val context: Context) {
    companion object {
        private const val LOG_TAG = "LocationTransmitter"
        private const val NON_SECURE_SOCKET_PORT_SURPLUS = 0
        private const val SECURE_SOCKET_PORT_SURPLUS = 1
        private const val addressFlag = 0
    }

    private var socket: Socket? = null

    /**
     * The getter looks up the singleton on every read, so the methods below copy it into a local
     * val once and read all fields from that one instance.
     */
    private val config: ConfigurationStore
        get() = ConfigurationStore.getInstance()

    /**
     * The provider match ignores case. A null or unknown provider matches no branch and yields -1,
     * because Kotlin's nullable String.equals returns false for null.
     */
    private fun isCell(location: Location): Int {
        return when {
            location.provider.equals(LocationManager.GPS_PROVIDER, true) -> 0
            location.provider.equals(LocationManager.NETWORK_PROVIDER, true) -> 1
            location.provider.equals(LocationManager.PASSIVE_PROVIDER, true) -> 1
            else -> -1
        }
    }

    /**
     * The text has the form "uid:..;oid:..;...;to:token", with speed and heading appended only
     * when they differ from -1. Both are truncated to whole numbers, so a speed of 3.7 becomes
     * ";sp:3". The "gd" field is always 0, and "ag" is the number of seconds since the fix time.
     */
    private fun composeSocketWriteData(location: Location): String {
        val speedData = if (location.speed != (-1).toFloat()) String.format(";sp:%d", location.speed.toInt()) else ""
        val headingData = if (location.bearing != (-1f)) String.format(";hd:%d", location.bearing.toInt()) else ""
        val config = config
        val dataString = String.format("uid:%s;oid:%d;di:%s;la:%s;lo:%s;ac:%d;ic:%d;gd:%d;ba:%d;ag:%d;to:%s%s",
                config.userId,
                config.orgId,
                DeviceUniqueId.getOrCreateStoredDeviceId(context),
                location.latitude.toString(),
                location.longitude.toString(),
                location.accuracy.toInt(),
                isCell(location), //is a cell location? (0 for GPS, 1 for network or passive, -1 otherwise)
                0,
                DeviceStatus.getBatteryLevelPercent(context), //battery level
                TimeCalc.secSince(location.time), //age
                config.userDetails.token,
                speedData + headingData)
        Log.v(LOG_TAG, dataString)
        return dataString
    }

    /**
     * Posts one location to the org-specific Update URL. On success the reply body is parsed as
     * JSON into a GPSResponse; on failure the result carries the transport exception instead.
     */
    fun httpSend(location: Location): TransactionRetcode<GPSResponse> {
        val loc = prepareSingleLocationJson(location)
        return HttpTransceiver()
                .post(composeLocationUrl(), loc.toString(), prepareAttributesForLocationSending(), null)
                .let {
                    if (it.isSuccess) {
                        Log.d(LOG_TAG, "Sending GPS succeeds")
                        TransactionRetcode<GPSResponse>(GPSResponse(it.dataAsJson))
                    } else {
                        Log.w(LOG_TAG, "Sending GPS fails")
                        TransactionRetcode<GPSResponse>(it.exception)
                    }
                }
    }

    /**
     * An empty collection still posts a body whose "LocationSetRequests" array is empty.
     */
    fun httpSendBulk(locations: Collection<Location>): TransactionRetcode<GPSResponse> {
        Log.v(LOG_TAG, "Sending a bulk of ${locations.size} locations")

        val locationsArray = JSONArray()

        val bulkLocsJson = (locations.map { prepareSingleLocationJson(it) }) //create Json objects
        bulkLocsJson.forEach { locationsArray.put(it) }
        val bulk = JSONObject()
        // If put throws, the exception is ignored and the object is posted without the
        // "LocationSetRequests" key.
        try {
            bulk.put("LocationSetRequests", locationsArray)
        } catch (e: JSONException) {
        }
        return HttpTransceiver().post(
                UriComposer()
                        .appendPath("Locations/UpdateBulk/json/#org/#org")
                        .toString(),
                bulk.toString(), prepareAttributesForLocationSending(), null)
                .let {
                    if (it.isSuccess) {
                        Log.d(LOG_TAG, "Sending location bulk succeeds")
                        TransactionRetcode<GPSResponse>(GPSResponse(it.dataAsJson))
                    } else {
                        Log.w(LOG_TAG, "Sending location bulk fails")
                        TransactionRetcode<GPSResponse>(it.exception)
                    }
                }
    }

    /**
     * Starts from HttpTransceiver's default attributes and sets Content-Type so the server reads
     * the body as UTF-8 JSON.
     */
    private fun prepareAttributesForLocationSending(): MutableMap<String, String> {
        val attributes = HttpTransceiver.getDefaultAttributes()
        attributes["Content-Type"] = "application/json; charset=utf-8"
        return attributes
    }

    /**
     * Accuracy, Heading and Speed are added only when the Location reports having them, so absent
     * values are left out rather than sent as zeros. IsCell is true only for network or passive
     * providers. Both ages are clamped at 0, so a fix stamped 5 seconds in the future gives
     * secSince = -5, which is sent as 0.
     */
    private fun prepareSingleLocationJson(location: Location): JSONObject {
        val config = config
        val locJson = JsonBuilder(
                "OrganizationId" to config.orgId,
                "MobileUserId" to config.userId,
                "Latitude" to location.latitude,
                "Longtitude" to location.longitude,
                "IsCell" to if (isCell(location) == 1) true else false,
                "SecurityToken" to config.userDetails.token,
                "DeviceId" to DeviceUniqueId.getOrCreateStoredDeviceId(context),
                "BatteryLevel" to DeviceStatus.getBatteryLevelPercent(context),
                "FakeLoc" to location.isFromMockProvider,
                "RealTimeStamp" to Math.max(0, TimeCalc.secSince(location.realTimeStamp)),
                "AgeInSeconds" to Math.max(0, TimeCalc.secSince(location.time))
        )
                    .apply {
                        if (location.hasAccuracy()) {
                            add("Accuracy", location.accuracy.toDouble())
                        }
                        if (location.hasBearing()) {
                            add("Heading", location.bearing.toDouble())
                        }
                        if (location.hasSpeed()) {
                            add("Speed", location.speed.toDouble())
                        }
                    }.get()
        // optLong falls back to -1 if the key is missing, which keeps this log line from throwing.
        Log.i(LOG_TAG, "Location age ${locJson.optLong("AgeInSeconds", -1)}")
        return locJson
    }

    private fun composeLocationUrl(): String {
        val orgId = config.orgId.toString()
        // The org id fills both of the last two path segments.
        return UriComposer().composeUrl("Locations", "Update", "json", orgId, orgId)
    }

    /**
     * If devicesData is null or empty, no request is made: the method returns null and onResult is
     * never called. Otherwise the beacons are ordered by meanRssi, strongest first, and at most
     * ten are kept, so 14 beacons send only the 10 strongest. Debug builds also attach each
     * beacon's full summary.
     */
    internal fun transmitBleAsync(data: BLEData, barometricPressure: Float? = null, onResult: (success: Boolean) -> Unit): Job? {
        data.devicesData
                ?.takeIf { it.isNotEmpty() }
                ?.sortedByDescending { it.meanRssi }
                ?.take(10)
                ?.let { devices ->
                    val json = Gson().toJson(
                            SendData(
                                    ConfigurationStore.getInstance().orgId,
                                    ConfigurationStore.getInstance().userId,
                                    devices.map { SendData.BeaconData(it, BuildDetails.isDebugVersion()) },
                                    barometricPressure))
                    // The launched Job is returned so callers can cancel it. onResult runs inside
                    // the coroutine after the post completes and receives only the success flag.
                    return JMCoroutines.launch {
                        HttpTransceiver()
                                .post(UriComposer().appendPath("Locations/update/json/#org/#org").toString(), json)
                                .let {
                                    Log.v(LOG_TAG, "${devices.size} and in return: $it")
                                    onResult(it.isSuccess)
                                }
                    }
                }
        return null
    }

    /**
     * The two constructors fill the same fields from different sources: a JSON object from the
     * HTTP reply or a key:value text. isValid is set only by the text parser, so it stays false
     * for responses built from HTTP JSON.
     */
    inner class GPSResponse {
        private var alertAreaId: Int = 0
        var status: Int = 0
        var action: String? = null
        private var errorMessage: String? = null
        private var entryMessage: String? = null
        var city: String? = null
        var street: String? = null
        private var house: String? = null

        var isValid = false
        private var isHasAddress = false

        constructor(response: String) {
            parseSocketResponse(response)
        }

        constructor(httpResponse: JSONObject) {
            parseHttpResponse(httpResponse)
        }

        /**
         * Missing fields fall back to defaults: AlertState becomes -1 and the messages and address
         * parts become empty strings. isHasAddress depends only on whether the nested Location
         * object contains an Address key.
         */
        private fun parseHttpResponse(httpResponse: JSONObject) {
            JsonParser(httpResponse).let {
                status = it.parseInt("AlertState", -1)
                entryMessage = it.str("EntryMessage", "")
                errorMessage = it.str("RestrictedMessage", "")
                it.jsonParser("Location").let {
                    isHasAddress = it.has("Address")
                    city = it.str("City", "")
                    street = it.str("Street", "")
                    house = it.str("HouseNumber", "")
                }
            }
        }

        /**
         * Any non-null string marks the response valid, even one with no usable pairs. Entries are
         * split on ';' and then on ':', and only the first two parts are used, so "er:a:b" sets
         * errorMessage to "a". Entries without a value are skipped.
         */
        private fun parseSocketResponse(response: String?) {
            if (response == null) return
            this.isValid = true
            response.split(";".toRegex())
                    .dropLastWhile { it.isEmpty() }
                    .forEach {
                        Log.v(LOG_TAG, "Socket returns: $it")
                        val keyValueOut = it.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                        val key = keyValueOut.firstOrNull() ?: ""
                        if (keyValueOut.size > 1) {
                            val value = keyValueOut[1]
                            try {
                                // valueOf throws for any key outside GPSEnum. The catch below logs
                                // it and parsing continues with the next entry.
                                when (GPSEnum.valueOf(key)) {
                                    GPSEnum.ac -> action = value
                                    // A non-numeric status falls back to -1 through
                                    // JStr.Utils.toInt.
                                    GPSEnum.sc -> status = JStr.Utils.toInt(value, -1)
                                    GPSEnum.er -> errorMessage = value
                                    GPSEnum.`as` -> alertAreaId = JStr.Utils.toInt(value, -1)
                                    GPSEnum.em -> entryMessage = value
                                    GPSEnum.ct -> {
                                        isHasAddress = true
                                        city = value
                                    }
                                    GPSEnum.st -> {
                                        isHasAddress = true
                                        street = value
                                    }
                                    GPSEnum.ho -> {
                                        isHasAddress = true
                                        house = value
                                    }
                                }
                            } catch (e: Exception) {
                                //unknown key
                                Log.e(LOG_TAG, "error parsing server location reporting response $e")
                            }
                        }
                    }
        }
    }

    /**
     * The constant names are the literal keys matched by GPSEnum.valueOf, so renaming one stops
     * that key from being recognised. `as` is backticked because it is a Kotlin keyword.
     */
    private enum class GPSEnum {
        ac, sc, er, `as`, em, ct, st, ho
    }

    /**
     * Gson serializes this class using the SerializedName keys as the JSON field names. A null
     * barometricPressure is left out of the JSON, since a default Gson instance skips null fields.
     */
    data class SendData(
            @SerializedName("OrganizationId") val org: Long,
            @SerializedName("MobileUserId") val uid: Long,
            @SerializedName("BeaconsLocations") val locations: List<BeaconData>,
            @SerializedName("BarometricPressure") val barometricPressure: Float? = null) {

        data class BeaconData(
                @SerializedName("Uid") val uid: String,
                @SerializedName("Rssi") val rssi: Int,
                @SerializedName("Battery") val battery: Int?,
                @SerializedName("FullData") val deviceSummary: BLEData.BLEDeviceSummary?
        ) {
            /**
             * A negative battery level is mapped to null, so a stored -1 produces no Battery
             * field. The full summary is included only when withFullData is true.
             */
            constructor(beaconData: BLEData.BLEDeviceSummary, withFullData: Boolean) : this(
                    beaconData.beaconId,
                    beaconData.meanRssi,
                    beaconData.eddystoneSpecific.lastBatteryLevel?.takeIf { it >= 0 },
                    if (withFullData) beaconData else null
            )
        }
    }
}
