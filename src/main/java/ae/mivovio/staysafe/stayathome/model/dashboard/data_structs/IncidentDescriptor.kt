/*
 * Holds one incident marker from the map response. fromJson fills the fields from a parser and
 * returns the same object, and toJson writes them back under the same keys. The setters are
 * private, so only fromJson can change the values.
 */
package ae.mivovio.staysafe.stayathome.model.dashboard.data_structs

import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.json.Jsonable

import org.json.JSONObject

/**
 * Incident descriptor
 */
class IncidentDescriptor : Jsonable {
    var latitude: Double = 0.toDouble()
        private set
    var longitude: Double = 0.toDouble()
        private set
    var incidentKindName: String? = null
        private set
    var incidentKindUrl: String? = null
        private set
    var street: String? = null
        private set
    var incidentId: Long = 0
        private set

    override fun fromJson(jsonParser: JsonParser): Jsonable? {
        incidentKindName = jsonParser.str("IncidentKindName", "")
        // The icon address is read from the key "IncidentKindIconUrl" and stored in
        // incidentKindUrl, and toJson writes it back under the same key.
        incidentKindUrl = jsonParser.str("IncidentKindIconUrl", "")
        street = jsonParser.str("Street", "")
        incidentId = jsonParser.lng("IncidentID", -1)
        // A missing coordinate becomes -1000.0, which lies outside the valid ranges of plus or
        // minus 90 for latitude and 180 for longitude, so it cannot be mistaken for a real
        // position.
        latitude = jsonParser.dbl("Latitude", -1000.0)
        longitude = jsonParser.dbl("Longitude", -1000.0)
        return this
    }

    override fun toJson(): JSONObject {
        return JsonBuilder()
                .add("IncidentKindName", incidentKindName)
                .add("IncidentKindIconUrl", incidentKindUrl)
                .add("Street", street)
                .add("IncidentID", incidentId)
                .add("Latitude", latitude)
                .add("Longitude", longitude)
                .get()
    }
}
