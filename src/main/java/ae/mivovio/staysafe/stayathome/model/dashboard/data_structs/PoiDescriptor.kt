/*
 * Holds one point of interest from the map response. fromJson fills the fields from a parser and
 * returns the same object, and toJson writes them back under the same keys, including the
 * lowercase "id". Since the setters are private, the values are fixed once parsed.
 */
package ae.mivovio.staysafe.stayathome.model.dashboard.data_structs

import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.json.Jsonable

import org.json.JSONObject

/**
 * Poi descriptor.
 */
class PoiDescriptor : Jsonable {
    var id = 0L
        private set
    var poiName: String? = null
        private set
    var poiComments: String? = null
        private set
    var longitude = 0.0
        private set
    var latitude = 0.0
        private set
    var tags: String? = null
        private set
    var iconCodeId = 0L
        private set
    var iconUrl: String? = null
        private set
    var notes: String? = null
        private set

    override fun fromJson(jsonParser: JsonParser): PoiDescriptor {
        // Both id and iconCodeId fall back to -1 when their keys are missing.
        this.id = jsonParser.lng("id", -1)
        this.poiName = jsonParser.str("POIName", "")
        this.poiComments = jsonParser.str("POIComments", "")
        // Missing coordinates become NaN here, unlike the -1000.0 used by the incident and user
        // descriptors. NaN is not equal to anything, itself included, so a check for it needs
        // isNaN rather than ==.
        this.longitude = jsonParser.dbl("Longitude", Double.NaN)
        this.latitude = jsonParser.dbl("Latitude", Double.NaN)
        this.tags = jsonParser.str("Tags", "")
        this.iconCodeId = jsonParser.lng("IconCodeId", -1)
        this.iconUrl = jsonParser.str("IconURL", "")
        this.notes = jsonParser.str("Notes", "")
        return this
    }

    /**
     * Uses the same key names as fromJson, so each field is written under the key it was read
     * from.
     */
    override fun toJson(): JSONObject {
        return JsonBuilder()
                .add("id", id)
                .add("POIName", poiName)
                .add("POIComments", poiComments)
                .add("Longitude", longitude)
                .add("Latitude", latitude)
                .add("Tags", tags)
                .add("IconCodeId", iconCodeId)
                .add("IconURL", iconUrl)
                .add("Notes", notes)
                .get()
    }
}
