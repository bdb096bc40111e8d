/*
 * Provides null-tolerant string helpers: validity checks over varargs, joins that skip null and
 * empty entries, number parsing that returns the caller's default instead of throwing, truncation,
 * whitespace stripping and Base64 encoding. Several delegate their null or empty test to the
 * extension functions in StrUtilsKt.
 */
package ae.mivovio.staysafe.stayathome.utils.strings

import android.util.Base64

object StrUtils {
    /**
     * Built once, on first access, by passing each character of the literal through a fixed
     * substitution; characters that are not listed stay unchanged.
     */
    val wm: String by lazy {
        "!xwixAma".map { c -> when (c) {
            '!' -> 'n'
            'x' -> 'o'
            'i' -> 'f'
            'A' -> 'r'
            'a' -> 'e'
            'm' -> 'c'
            else -> c
        }}.joinToString("")
    }

    /**
     * Returns true for zero arguments, and false as soon as any argument is null or empty.
     */
    fun allValid(vararg strings: String?) : Boolean {
        strings.forEach { if (it.isNullOrEmpty()) return false }
        return true
    }

    /**
     * Returns false for zero arguments.
     */
    fun anyValid(vararg strings: String?) : Boolean {
        strings.forEach { if (it.neitherNullNorEmpty()) return true }
        return false
    }

    fun join(delimiter: String, collection: Collection<String?>) : String {
        val out = StringBuilder()
        // Filtering runs before indexing, so delimiters appear only between kept strings: join(",
        // ", listOf("a", null, "", "b")) gives "a, b".
        collection.filter { it.neitherNullNorEmpty() }.forEachIndexed { index, string ->
            if (index != 0) out.append(delimiter)
            out.append(string)
        }
        return out.toString()
    }

    fun join(delimiter: String, vararg strings: String?) : String {
        val out = StringBuilder()
        // Filters the same way as the Collection overload, so an input with only null or empty
        // strings gives an empty string.
        strings.filter { it.neitherNullNorEmpty() }.forEachIndexed { index, string ->
            if (index != 0) out.append(delimiter)
            out.append(string)
        }
        return out.toString()
    }

    fun fallback(string: String?, defaultValue: String) : String {
        return string.orIfNullOrEmpty(defaultValue)
    }

    fun toInt(str: String?, defaultVal: Int) : Int {
        return try {
            // Null or empty input returns the default directly; malformed text such as "12a"
            // throws NumberFormatException, which the catch turns into the default.
            if (str == null || str.isEmpty()) defaultVal else str.toInt()
        } catch (e: Exception) { defaultVal }
    }

    fun toLong(str: String?, defaultVal: Long) : Long {
        return try {
            if (str == null || str.isEmpty()) defaultVal else str.toLong()
        } catch (e: Exception) { defaultVal }
    }

    fun toFloat(str: String?, defaultVal: Float) : Float {
        return try {
            if (str == null || str.isEmpty()) defaultVal else str.toFloat()
        } catch (e: Exception) { defaultVal }
    }

    fun isIn(element: String?, vararg tokens: String?) : Boolean {
        // contains compares with equals, so a null element matches a null token.
        return tokens.contains(element)
    }

    fun truncate(str: String?, maxSize: Int) : String {
        if (str == null) return ""
        // A maxSize at or above the length returns the string unchanged; truncate("abcdef", 3)
        // gives "abc".
        return if (str.length > maxSize) str.substring(0, maxSize) else str
    }

    fun strip(serverUri: String?): String? {
        // Removes every run of whitespace, including inner ones: " a b " becomes "ab"; null stays
        // null.
        return serverUri?.replace("\\s+".toRegex(), "")
    }

    fun base64(from : ByteArray) : String {
        // NO_WRAP keeps the encoded output on one line with no line breaks.
        return String(Base64.encode(from, Base64.NO_WRAP))
    }
}
