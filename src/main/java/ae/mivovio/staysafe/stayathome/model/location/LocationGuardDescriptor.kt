/*
 * Holds a guarded location, an alert radius and a reporting state, and converts them to and from
 * JSON through the project's Jsonable interface. toJson writes latitude, longitude, accuracy,
 * proximity and state name under fixed keys, and fromJson reads those same keys back into this
 * instance and returns it.
 */
package ae.mivovio.staysafe.stayathome.model.location

import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.json.Jsonable

import android.location.Location

import org.json.JSONObject

abstract class LocationGuardDescriptor : Jsonable {

    //================================= Fields | Properties ================================
    var location: Location? = null
    var alertProximity = 0f
    var state = State.IDLE

    //====================================== Inner-types ======================================
    enum class State {
        IDLE, ARMED, BEING_REPORTED, ALREADY_REPORTED
    }

    //====================================== Constructors =====================================
    constructor()

    constructor(location: Location?, alertProximity: Float) {
        this.location = location
        this.alertProximity = alertProximity
    }

    //========================================= Methods =======================================
    override fun fromJson(jsonParser: JsonParser): LocationGuardDescriptor {
        // Values are written into the existing location, and one is created when location is null
        // and a latitude was saved. Missing keys give -999.0.
        if (location == null && !jsonParser.dbl(LAT, Double.NaN).isNaN()) location = Location("")
        location?.latitude = jsonParser.dbl(LAT, -999.0)
        location?.longitude = jsonParser.dbl(LON, -999.0)
        location?.accuracy = jsonParser.dbl(ACC, -999.0).toFloat()
        alertProximity = jsonParser.dbl(PROXIMITY, -999.0).toFloat()
        // valueOf is case-sensitive and throws on unknown names, so a value such as "armed" falls
        // back to IDLE.
        this.state = try {
            State.valueOf(jsonParser.safeStr(STATE_NAME,
                State.IDLE.name))
        } catch (e: Exception) {
            State.IDLE
        }
        return this
    }

    override fun toJson(): JSONObject {
        // With no location, proximity and state are dropped too, so reading that empty object back
        // gives proximity -999 and state IDLE.
        return if (this.location != null) JsonBuilder()
                .add(LAT, this.location!!.latitude)
                .add(LON, this.location!!.longitude)
                .add(ACC, this.location!!.accuracy.toDouble())
                .add(PROXIMITY, this.alertProximity.toDouble())
                .add(STATE_NAME, this.state.name)
                .get() else JSONObject()
    }

    //======================================= Constants =======================================
    companion object {
        private const val LAT = "lat"
        private const val LON = "lon"
        private const val ACC = "acc"
        private const val PROXIMITY = "proximity"
        private const val STATE_NAME = "state"
    }

}
