/*
 * Fetches the index range for an incident with a new HttpTransceiver and parses a successful
 * response into a PttQuery3Result. A failed request returns null.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser

internal fun PttModel.IncidentGroupsApi.queryIncidentRange(incidentId: Long): PttQuery3Result? {
    val http = HttpTransceiver()
    val retObj = http.get(buildQuery3ForIndexRange(incidentId))
    return if (retObj.isSuccess) PttQuery3Result().fromJson(JsonParser(retObj.data)) else null
}
