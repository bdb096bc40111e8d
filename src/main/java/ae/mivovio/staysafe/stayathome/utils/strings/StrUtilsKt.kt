/*
 * Extension helpers for nullable strings, used by StrUtils: emptiness checks, defaults,
 * repetition, lowercasing and URL masking.
 */
@file:JvmName("StrUtilsKt")

package ae.mivovio.staysafe.stayathome.utils.strings

fun String?.neitherNullNorEmpty() : Boolean {
    return !isNullOrEmpty()
}

fun String.orIfEmpty(defaultValue: String) : String {
    return if (isEmpty()) defaultValue else this
}

fun String?.orIfNullOrEmpty(defaultValue: String) : String {
    // A null receiver skips orIfEmpty and falls through to the elvis default.
    return this?.orIfEmpty(defaultValue) ?: defaultValue
}

operator fun String?.times(i: Int) : String {
    val out = StringBuilder()
    // A zero or negative count gives an empty string; a null receiver appends "null" on each pass.
    for (x in 0 until i)
        out.append(this)
    return out.toString()
}

val String.lower: String
    get() = this.toLowerCase()

val String.obf: String
    get() {
        var result = this

        val conversions = listOf(
            Pair("http.*\\.com", "http://domain")
        )

        conversions.forEach {
            result = result.replace(Regex(it.first), it.second)
        }

        return result
    }
