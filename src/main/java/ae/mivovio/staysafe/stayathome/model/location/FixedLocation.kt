/*
 * Wraps a location that is set by hand rather than measured, marks it as not real, gives it the
 * provider name Fixed, and converts it to and from JSON for storage. fromJsonStr builds an
 * instance, fills it from the parsed JSON and returns it only if isValid passes. asJsonStr copies
 * any Location and serializes it.
 */
package ae.mivovio.staysafe.stayathome.model.location

import ae.mivovio.staysafe.stayathome.model.location.locationdrivers.NFProvidedLocation
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.json.Jsonable
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.location.Location

import org.json.JSONObject

/**
 * Ability to set a fixed location as if it were returned by the location API
 */
class FixedLocation : NFProvidedLocation, Jsonable {
    constructor(location: Location) : super(location)

    /**
     * This runs after either superclass constructor, so a location copied in through the first
     * constructor still ends up with the Fixed provider.
     */
    init {
        isRealLocation = false
        provider = PROVIDER
    }


    private var address: String = ""

    constructor(provider: String) : super(provider)

    fun isValid(): Boolean {
        // Missing coordinates default to -1000, which is outside the ±720 range, and a missing
        // provider defaults to an empty string, so either one makes the location invalid.
        return (!provider.isNullOrBlank() &&
                (longitude >= -720.0 && longitude <= 720.0) &&
                (latitude >= -720.0 && latitude <= 720.0)
                )

    }

    companion object {
        // Json name tags
        private const val PROVIDER: String = "Fixed"
        private const val LATITUDE: String = "Latitude"
        private const val LONGITUDE: String = "Longitude"
        private const val TIME_STAMP: String = "TimeStamp"
        private const val ADDRESS: String = "Address"
        private const val INVALID_COORDINATE: Double = -1000.0

        internal fun fromJsonStr(from: String?): FixedLocation? {
            val jsonParser = JsonParser(from)
            val location = FixedLocation(PROVIDER)
            return location.fromJson(jsonParser).run {
                if (!location.isValid()) null else location
            }
        }

        internal fun asJsonStr(location: Location): String {
            return FixedLocation(location)
                .toJson()
                .toString()
        }
    }

    override fun fromJson(jsonParser: JsonParser): FixedLocation {
        // The provider name is stored under the key Fixed itself, the same constant that also
        // serves as the provider value.
        provider = jsonParser.str(PROVIDER, "")
        latitude = jsonParser.dbl(LATITUDE, INVALID_COORDINATE)
        longitude = jsonParser.dbl(LONGITUDE, INVALID_COORDINATE)
        time = jsonParser.lng(TIME_STAMP, TimeCalc.currMs())
        address = jsonParser.str(ADDRESS, address) ?: address
        return this
    }

    override fun toJson(): JSONObject {
        return JsonBuilder()
            .add(PROVIDER, provider)
            .add(LATITUDE, latitude)
            .add(LONGITUDE, longitude)
            .add(TIME_STAMP, time)
            .add(ADDRESS, address)
            .get()
    }
}
