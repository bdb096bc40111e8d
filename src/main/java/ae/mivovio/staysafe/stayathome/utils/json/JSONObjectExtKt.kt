/*
 * Adds deep merging and object-only iteration to org.json types. merge copies every source key
 * into the receiver and returns the receiver. forEach and toList visit only the elements that are
 * JSONObjects, in index order.
 */
@file:JvmName("JSONObjectExtKt")

package ae.mivovio.staysafe.stayathome.utils.json

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**  Extension method that merges sourceJson into this JSONObject,
    recursing into nested JSONObjects, and returns this
 */
fun JSONObject.merge(sourceJson: JSONObject): JSONObject
{
    val iterator = sourceJson.keys()
    while (iterator.hasNext()) {
        val currentKey = iterator.next()
        val currentVal = sourceJson.opt(currentKey)
        val myVal = this.opt(currentKey)
        if (myVal == null) {
            try {
                this.put(currentKey, currentVal)
            } catch (e: JSONException) {
                // ignore
            }

        }
        else
        {
            // Only when both sides hold objects is the existing object merged in place. Otherwise
            // the source value replaces it: {a:1} merged with {a:{b:2}} gives {a:{b:2}}.
            if (currentVal is JSONObject && myVal is JSONObject) {
                myVal.merge(currentVal)
            }
            else
            {
                try {
                    this.put(currentKey, currentVal)
                } catch (e: JSONException) {
                    // ignore
                }
            }
        }
    }
    return this
}


fun JSONArray.forEach(transform: (JSONObject) -> Any?)
{
    this.run {
        repeat(this.length()) {
            // Elements that are not objects, such as numbers or strings, are skipped silently.
            this.optJSONObject(it)?.let(transform)
        }
    }
}

fun <T> JSONArray.toList(transform: (JSONObject) -> T): List<T>
{
    return 0.until(this.length())
        .mapNotNull { this.optJSONObject(it) }
        .map(transform)
}
