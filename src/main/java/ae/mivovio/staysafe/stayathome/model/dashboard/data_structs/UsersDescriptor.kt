/*
 * Holds one mobile user marker from the map response. fromJson fills the fields and returns the
 * same object, while toJson builds a JSONObject directly with the same keys.
 */
package ae.mivovio.staysafe.stayathome.model.dashboard.data_structs

import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.json.Jsonable

import org.json.JSONException
import org.json.JSONObject

/**
 * Users map descriptor data struct.
 */
class UsersDescriptor : Jsonable {
    var latitude: Double = 0.toDouble()
        private set
    var longitude: Double = 0.toDouble()
        private set
    var iconUrl: String? = null
        private set
    var userName: String? = null
        private set
    var userId: Long = 0
        private set

    override fun fromJson(jsonParser: JsonParser): UsersDescriptor {
        userName = jsonParser.str("UserName", "")
        iconUrl = jsonParser.str("IconURL", "")
        // A missing user id becomes -1.
        userId = jsonParser.lng("UserId", -1)
        // -1000.0 lies outside any valid coordinate range, so it marks a missing position.
        latitude = jsonParser.dbl("Latitude", -1000.0)
        longitude = jsonParser.dbl("Longitude", -1000.0)
        return this
    }

    override fun toJson(): JSONObject {
        // JSONObject.put throws JSONException for a NaN or infinite double, and when that happens
        // the keys after the failing one are left out.
        val json = JSONObject()
        try {
            json.put("UserName", userName)
            json.put("IconURL", iconUrl)
            json.put("UserId", userId)
            json.put("Latitude", latitude)
            json.put("Longitude", longitude)

        } catch (e: JSONException) {
            // ignored, the partially filled object is returned
        }

        return json
    }
}
