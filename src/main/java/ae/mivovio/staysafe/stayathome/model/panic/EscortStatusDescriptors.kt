/*
 * Parses an escort-status JSON payload into an array of Record objects, and lets each record be
 * written back out as JSON. The outer class picks the payload shape, either a list under "Escorts"
 * or a single object under "EscortData", and builds one Record for each descriptor. Each Record
 * reads its fields with defaults, so a missing key does not throw. Its flags and incident id stay
 * mutable, and asJson writes out their current values.
 */
package ae.mivovio.staysafe.stayathome.model.panic

import ae.mivovio.staysafe.stayathome.utils.date.DateHelpers
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.toList

import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

/**
 *   One of
 *     { "Escorts": [ <descr>, ... ] }
 *   or
 *     { "EscortData": <descr> }
 *
 *   where
 *     <descr> := {
 *       "UserId": number,
 *       "OrganizationId": number,
 *       "ActivationDurationInSeconds": number,
 *       "ActivationTime": iso-date-time,
 *       "ReminderSent": bool, (optional)
 *       "SosActivated": bool, (optional)
 *       "SosIncidentId": number (optional)
 *     }
 */
class EscortStatusDescriptors(json: JSONObject) {
    companion object {
        /**
         * Holds an empty "Escorts" array, so parsing it gives zero records.
         */
        val DUMMY: JSONObject = JSONObject().put("Escorts", JSONArray())
    }

    /**
     * Missing fields fall back to defaults: UserId and SosIncidentId -1, ReminderSent false,
     * SosActivated false.
     */
    class Record (json: JSONObject) {
        val userId: Long                = json.optLong("UserId",                    -1L)
        val orgId: Long                 = json.optLong("OrganizationId",            2L)
        val activationDurationSec: Long = json.optLong("ActivationDurationInSeconds", 3L)
        /**
         * May be null, in which case asJson writes ActivationTime as null.
         */
        val deadline: Date?             = DateHelpers.parseIso(json.optString("ActivationTime"))

        @Suppress("MemberVisibilityCanBePrivate")
        var sosIncidentId: Long         = json.optLong("SosIncidentId", -1L)
        var reminderSent: Boolean       = json.optBoolean("ReminderSent",false)
        var sosActivated: Boolean       = json.optBoolean("SosActivated",false)

        fun asJson() = JsonBuilder(
            "UserId"                        to userId,
            "OrganizationId"                to orgId,
            "ActivationDurationInSeconds"   to activationDurationSec,
            "ActivationTime"                to deadline?.toIso(),
            "ReminderSent"                  to reminderSent,
            "SosActivated"                  to sosActivated,
            "SosIncidentId"                 to sosIncidentId
        ).get()
    }

    /**
     * "Escorts" is tried first; otherwise a lone "EscortData" object becomes a one-element array;
     * with neither key the result is empty.
     */
    val records: Array<Record> =
        json.optJSONArray("Escorts")?.let { it.toList {
            Record(it)
        } }?.toTypedArray() ?:
        json.optJSONObject("EscortData")?.let { arrayOf(Record(it)) } ?:
        arrayOf()

    /**
     * Parses DUMMY, so isEmpty is true.
     */
    constructor() : this(DUMMY)

    val isEmpty: Boolean
        get() = records.isEmpty()
}
