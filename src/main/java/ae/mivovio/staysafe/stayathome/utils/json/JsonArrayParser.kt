/*
 * Wraps a JSONArray that is never null and reads it without throwing. The typed getters fall back
 * to a caller default, and object lookups fall back to an empty JSONObject. Elements become
 * JsonParser instances through getJsonParser, or Jsonable instances through newInstance and
 * fromJson. iterable walks the array with getJsonParser and can remove the element it last
 * returned.
 */
package ae.mivovio.staysafe.stayathome.utils.json

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class JsonArrayParser(inJsonArray: JSONArray?)
{
    /**
     * Null text is parsed as "[]", and text that fails to parse gives an empty array.
     */
    constructor(inJsonArray: String?)
        : this(try { JSONArray(inJsonArray ?: "[]") } catch (e: Exception) { JSONArray() })

    val jsonArray: JSONArray = inJsonArray ?: JSONArray()

    fun length(): Int
    {
        return jsonArray.length()
    }

    fun <T> map(f: (JSONObject) -> T): List<T>
    {
        // Elements that are not objects are dropped, so the result can be shorter than length().
        return (0 until jsonArray.length())
            .mapNotNull { jsonArray.get(it) as? JSONObject }
            .map(f)
    }

    fun getString(index: Int, defaultValue: String): String = try
    {
        jsonArray.getString(index)
    }
    catch (e: JSONException)
    {
        defaultValue
    }

    fun getLong(index: Int, defaultValue: Long): Long = try
    {
        jsonArray.getLong(index)
    }
    catch (e: JSONException)
    {
        defaultValue
    }

    fun getInt(index: Int, defaultValue: Int): Int = try
    {
        jsonArray.getInt(index)
    }
    catch (e: JSONException)
    {
        defaultValue
    }

    fun getDouble(index: Int, defaultValue: Double): Double = try
    {
        jsonArray.getDouble(index)
    }
    catch (e: JSONException)
    {
        defaultValue
    }

    fun getJson(index: Int): JSONObject =
        jsonArray.optJSONObject(index) ?: JSONObject()

    fun getJsonParser(index: Int): JsonParser =
        JsonParser(this.getJson(index))


    inline fun <reified T> get(index: Int, type: Class<T>, defaultValue: T) =
        try
        {
            // A wrong-type element makes cast throw, and like an out-of-range index this returns
            // defaultValue.
            jsonArray.get(index)?.let { type.cast(it) } ?: defaultValue
        }
        catch (_: Exception)
        {
            defaultValue
        }

    /**
     * Keeps one slot per element. A failing element becomes a fresh default instance, so the array
     * has length() entries.
     */
    inline fun <reified T: Jsonable> asJsonableArray(actualType: Class<T>): Array<T> =
        Array(jsonArray.length()) { i ->
            (
                try
                {
                    actualType.cast(
                        actualType
                            .newInstance()
                            .fromJson(this.getJsonParser(i))
                    )
                }
                catch (e: Exception)
                {
                    null
                }
            )
                ?: actualType.newInstance()
        }

    fun <T: Jsonable> asJsonableArrayList(actualType: Class<T>): ArrayList<T>
    {
        val list = ArrayList<T>()
        for (i in 0 until jsonArray.length())
        {
            // Failed elements are printed and skipped, so the list can be shorter than the array.
            try { actualType.cast(
                    actualType
                        .newInstance()
                        .fromJson(this.getJsonParser(i))
                )
                    ?.also { list.add(it) }
            }
            catch (e: Exception) { e.printStackTrace() }
        }

        return list
    }

    fun iterable() = object : Iterable<JsonParser>
    {
        override operator fun iterator(): Iterator<JsonParser>
        {
            return object : MutableIterator<JsonParser>
            {
                var i = 0

                override operator fun hasNext(): Boolean
                {
                    return i < this@JsonArrayParser.length()
                }

                override operator fun next(): JsonParser
                {
                    return this@JsonArrayParser.getJsonParser(i++)
                }

                override fun remove()
                {
                    // Steps back to the element the last next() returned, so the following next()
                    // reads the element that shifted into its place. For example, after next()
                    // returned index 2, i is 3; it becomes 2, and index 2 is removed.
                    i = (i - 1).coerceIn(0 until this@JsonArrayParser.length())
                    jsonArray.remove(i)
                }
            }
        }
    }

    override fun toString(): String
    {
        val arrayBody =
            (0 until jsonArray.length())
                .joinToString {
                    // Strings are quoted and escaped; other values use their own toString.
                    jsonArray.opt(it)?.let { v -> if (v is String) JSONObject.quote(v) else v.toString() } ?: "null"
                }

        return "[$arrayBody]"
    }
}
