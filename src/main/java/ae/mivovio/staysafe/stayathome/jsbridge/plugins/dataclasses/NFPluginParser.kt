package ae.mivovio.staysafe.stayathome.jsbridge.plugins.dataclasses

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import org.json.JSONArray

/**
 * Parsing dynamic arguments depending on the plugin.
 */
object NFPluginParser {
    /**
     * Built on first use, then shared by every parse call.
     */
    private val gson by lazy { Gson() }

    fun <T : Data> parse1st(jsonArray: JSONArray, type: Class<T>): T {
        // Only the first array element is read; a missing element gives the empty string from
        // optString instead of an exception.
        val jsonString = jsonArray.optString(0)
        return gson.fromJson(jsonString, type)
    }

    /**
     * Marker interface.
     */
    interface Data

    /**
     * Every field has a default, so fields absent from the JSON keep these values; valid stays
     * false unless sent.
     */
    data class LatLong(
        val lat: Double = 0.0,
        val long: Double = 0.0,
        val valid: Boolean = false
    ) : Data

    /**
     * Defines which code formats should be scanned.
     *
     * @param supportQR - enabling this means you want to scan QR codes
     * @param supportBarcode - enabling this means you want to scan barcodes
     */
    data class BarcodeFormats(
        @SerializedName("supportQR")
        val supportQR: Boolean = true,
        @SerializedName("supportBarcode")
        val supportBarcode: Boolean = true
    ) : Data

    /**
     * Arguments of a reported event: its name and its parameters.
     */
    data class ReportEventData(
        @SerializedName("name")
        val name: String,
        @SerializedName("value")
        val params: JsonElement
    ) : Data
}
