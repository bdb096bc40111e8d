/*
 * Returns capture group 1 of the first match, or null when nothing matches. A null input is
 * searched as an empty string. The pattern is compiled on every call, and a pattern without a
 * capturing group throws when it matches.
 */
package ae.mivovio.staysafe.stayathome.utils.regexp

import java.util.regex.Matcher
import java.util.regex.Pattern

object RegExpFind {
    fun find(regularExpression: String, inString: String?): String? {
        val pattern: Pattern = Pattern.compile(regularExpression)
        val matcher: Matcher = pattern.matcher(inString ?: "")
        return if (matcher.find()) {
            matcher.group(1)
        } else {
            null
        }
    }
}
