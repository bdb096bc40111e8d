/*
 * Contract for types converted to JSONObject and rebuilt through JsonParser.
 */
package ae.mivovio.staysafe.stayathome.utils.json

import org.json.JSONObject

interface Jsonable {
  @Throws(IllegalAccessException::class, InstantiationException::class)
  fun fromJson(jsonParser: JsonParser): Jsonable?
  fun toJson(): JSONObject
}
