/*
 * Holds an incident's id, status and countdown, either inferred locally from an id and remaining
 * time or filled from a server JSON object, and derives an absolute expiration time from the
 * remaining seconds.
 */
package ae.mivovio.staysafe.stayathome.model.mission

import ae.mivovio.staysafe.stayathome.model.consts.CommonConsts.StatusesInServer
import ae.mivovio.staysafe.stayathome.utils.date.DateHelpers
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import org.json.JSONObject

class IncidentDetails {
	var expirationTime: Long = 0
	var incidentId: Long = 0
	var remainingTimeInSec: Long = 0
	var lastStatusId = 0
	var isInferred = true

	private var lastStatusTime = ""

	constructor() {}

	/**
	 * Builds a locally inferred record marked as sent to the user, with status time set to now.
	 */
	constructor(incidentId: Long, remainingTimeInSec: Long) {
		this.remainingTimeInSec = remainingTimeInSec
		this.incidentId = incidentId
		lastStatusId = StatusesInServer.SENT_TO_USER
		lastStatusTime = DateHelpers.formatIso(TimeCalc.currMs())
		expirationTime = TimeCalc.futureSec(remainingTimeInSec)
		isInferred = true
	}

	fun updateFromJson(jsonObject: JSONObject): IncidentDetails {
		incidentId = jsonObject.optLong("IncidentId", -1)
		// A missing RemainingTimeInSec defaults to Integer.MAX_VALUE seconds.
		remainingTimeInSec = jsonObject.optInt("RemainingTimeInSec", Integer.MAX_VALUE).toLong()
		lastStatusId = jsonObject.optInt("LastStatusId", -1)
		lastStatusTime = jsonObject.optString("LastStatusTime")
		expirationTime = TimeCalc.futureSec(remainingTimeInSec)
		isInferred = false
		return this
	}

	/**
	 * Missing IncidentId or LastStatusId parse as -1, which fails this check.
	 */
	fun isValid(): Boolean {
		return incidentId > 0 && lastStatusId > 0
	}

	override fun toString(): String {
		return "CurrDetails(expirationTime=$expirationTime, incidentId=$incidentId, remainingTimeInSec=$remainingTimeInSec, lastStatusId=$lastStatusId, lastStatusTime='$lastStatusTime')"
	}
}
