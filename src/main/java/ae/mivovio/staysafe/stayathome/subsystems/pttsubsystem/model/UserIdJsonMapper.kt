/*
 * Maps a member id to a JSON object under the key UserId, so 42 gives {"UserId":42}.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder

import org.json.JSONObject

internal object UserIdJsonMapper : (Long) -> JSONObject {
    override fun invoke(memberId: Long): JSONObject = JsonBuilder().add("UserId", memberId as Number).get()
}
