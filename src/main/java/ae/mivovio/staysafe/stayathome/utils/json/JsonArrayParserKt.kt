/*
 * Maps every index of a JSONArray, passed with the array itself, through f.
 */
@file:JvmName("JsonArrayParserKt")

package ae.mivovio.staysafe.stayathome.utils.json

import org.json.JSONArray

public fun <T> JSONArray.mapTo(f: (JSONArray, Int) -> T): List<T> =
    (0 until this.length()).map { i ->
        f(this, i)
    }
