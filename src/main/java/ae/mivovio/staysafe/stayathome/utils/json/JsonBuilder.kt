/*
 * Builds a JSONObject through chainable add overloads that write into one wrapped JSONObject and
 * swallow JSONException. The vararg add chooses an overload by the runtime type of each value, and
 * anything it doesn't recognise, including null, goes to put with a null value, which in org.json
 * removes the key. The invalidIntVal setting affects only the Number overload. get, from and edit
 * share the wrapped object by reference, so changes made through a builder returned by edit show
 * up in this one.
 */
package ae.mivovio.staysafe.stayathome.utils.json

import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class JsonBuilder {

    /**
     * Replaced only by from(). get() hands out this same instance, so later adds are visible
     * through anything already holding it.
     */
    private var json = JSONObject()

    constructor()

    /**
     * Property initializers run before this body, so invalidIntVal is already -1 here. It can't be
     * changed for these pairs, because setInvalidIntVal can only be chained afterwards.
     */
    constructor(vararg pairs: Pair<String, Any?>) {
        add(*pairs)
    }

    // Numbers equal to this value are written as null
    private var invalidIntVal: Long? = -1

    fun setInvalidIntVal(invalidIntVal: Long?): JsonBuilder {
        this.invalidIntVal = invalidIntVal
        return this
    }

    fun add(vararg pairs: Pair<String, Any?>) {
        for ((key, value) in pairs) {
            // Branch order matters: Boolean, Number and String match before the container types. A
            // Map matches none of them, so it removes the key instead of nesting it.
            when (value) {
                is Boolean -> add(key, value)
                is Number -> add(key, value)
                is String -> add(key, value)
                is JsonBuilder -> add(key, value)
                is Iterable<*> -> addArray(key, value)
                is Array<*> -> add(key, value as Array<Any?>)
                is JSONObject -> add(key, value)
                is JSONArray -> addJsonArray(key, value)
                else -> json.put(key, null as Any?)
            }
        }
    }

    @JvmOverloads
    fun add(key: String, value: String?, onlyIfNotNull: Boolean = false): JsonBuilder {
        // With onlyIfNotNull false, a null value reaches put and removes the key.
        if (onlyIfNotNull && value == null) {
            return this
        }
        try {
            json.put(key, value)
        } catch (ignored: JSONException) {
        }
        return this
    }

    fun add(key: String, value: Number): JsonBuilder {
        var value: Number? = value
        // Compared with equals against the boxed value. For example, with the default -1, add("n",
        // -1L) leaves "n" absent.
        if (value == invalidIntVal) {
            value = null
        }
        try {
            // Only Int, Long, Float and Double are written. Other Number types, such as Short or
            // BigDecimal, fall to the else branch and remove the key.
            when (value) {
                is Int -> json.put(key, value.toInt())
                is Long -> json.put(key, value.toLong())
                is Float -> json.put(key, value.toFloat())
                is Double -> json.put(key, value.toDouble())
                else -> json.put(key, null as Any?)
            }
        } catch (ignored: JSONException) {
        }

        return this
    }

    fun add(key: String, values: Map<String, String>): JsonBuilder {
        try {
            json.put(key, JSONObject(values))
        } catch (ignored: JSONException) {
        }

        return this
    }

    fun add(key: String, nestedJson: JSONObject?): JsonBuilder {
        try {
            json.put(key, nestedJson)
        } catch (ignored: JSONException) {
        }

        return this
    }

    fun add(key: String, nestedJson: JsonBuilder?): JsonBuilder {
        try {
            // A null builder removes the key.
            json.put(key, nestedJson?.get())
        } catch (ignored: JSONException) {
        }

        return this
    }

    fun add(key: String, value: Boolean): JsonBuilder {
        try {
            json.put(key, value)
        } catch (ignored: JSONException) {
        }

        return this
    }

    fun <T> add(key: String, items: Array<T>): JsonBuilder {
        val array = JSONArray()

        // Jsonable is checked first, so an item that is also a String-like type still serialises
        // through toJson. Unmatched items are put as they are, and any failure is ignored.
        for (item in items) {
            if (item is Jsonable) {
                array.put(item.toJson())
            } else if (item is String || item is Long || item is Int || item is Boolean) {
                array.put(item)
            } else if (item is JsonBuilder) {
                array.put(item.get())
            } else {
                try {
                    array.put(item)
                } catch (ignored: Exception) {
                }
            }
        }

        json.put(key, array)

        return this
    }

    fun addJsonArray(key: String, jsonArray: JSONArray?): JsonBuilder {
        try {
            json.put(key, jsonArray)
        } catch (ignored: Exception) {
        }

        return this
    }

    /**
     * A null items argument still writes an empty array. Only Number and Jsonable elements are
     * kept; Strings and any other items are silently dropped.
     */
    fun addArray(key: String, items: Iterable<*>?): JsonBuilder {
        val array: JSONArray
        if (items != null) {
            array = JSONArray()
            for (item in items) {
                if (item is Number) {
                    array.put(item)
                } else if (item is Jsonable) {
                    array.put(item.toJson())
                }
            }
        } else {
            array = JSONArray()
        }

        json.put(key, array)

        return this
    }

    fun addArray(key: String, items: Array<out Jsonable?>?): JsonBuilder {
        val array = JSONArray()
        try {
            if (items != null) {
                for (item in items) {
                    // Null elements are appended as JSON null, keeping the array the same length
                    // as the input.
                    array.put(item?.toJson())
                }
            }

            json.put(key, array)
        } catch (ignored: Exception) {
        }

        return this
    }

    fun addArray(key: String, vararg objects: JsonBuilder?): JsonBuilder {
        try {
            val array = JSONArray()

            for (jsonBuilder in objects) {
                array.put(jsonBuilder?.get())
            }

            json.put(key, array)
        } catch (ignored: JSONException) {
            ignored.printStackTrace()
        }

        return this
    }

    /**
     * The merge is shallow: each top-level key of jsonToMerge overwrites the same key here.
     */
    fun merge(jsonToMerge: JSONObject): JsonBuilder {
        for (key in jsonToMerge.keys()) {
            try {
                json.put(key, jsonToMerge.get(key))
            } catch (ignored: JSONException) {
                Log.w("JsonBuilder", "Cannot merge " + key?.javaClass?.simpleName)
            }

        }
        return this
    }

    override fun toString(): String {
        return json.toString()
    }

    fun get(): JSONObject {
        return json
    }

    /**
     * A null argument resets the builder to a fresh empty object rather than keeping the old one.
     */
    fun from(jsonObject: JSONObject?): JsonBuilder {
        this.json = jsonObject ?: JSONObject()

        return this
    }

    /**
     * Walks or creates nested objects. For example, edit("a","b") on {"a":5} replaces 5, giving
     * {"a":{"b":{}}}. It returns a builder around that inner "b" object, with the default
     * invalidIntVal rather than this builder's.
     */
    fun edit(vararg pathToSection: String): JsonBuilder {
        var path = json

        for (key in pathToSection) {
            var section = if (path.has(key) && path.opt(key) is JSONObject) path.optJSONObject(key) else JSONObject()

            // Only a missing or non-object value is replaced. An existing object is reused, so its
            // contents survive.
            if (path.opt(key) !is JSONObject) {
                try {
                    path.put(key, section)
                } catch (ignored: JSONException) {
                }

            }

            path = section
        }

        return JsonBuilder().from(path)
    }
}
