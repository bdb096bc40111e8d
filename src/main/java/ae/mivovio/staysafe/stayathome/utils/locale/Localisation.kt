/*
 * Derives locale-dependent settings from the JVM default Locale. It builds a "language-country"
 * culture string, puts the surname first for Chinese and Korean cultures, and picks metric or
 * imperial units. The unit choice comes from a locale string's country, falling back to the
 * default country, and an organisation configuration value can override it.
 */
package ae.mivovio.staysafe.stayathome.utils.locale

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.consts.CommonConsts.OrgConfigs
import ae.mivovio.staysafe.stayathome.utils.regexp.RegExpFind
import ae.mivovio.staysafe.stayathome.utils.strings.StrUtils

import java.util.Locale

object Localisation {
    /**
     * Lowercase codes; unitSystem lowercases the country before it checks membership.
     */
    private val countriesWithImperialSystem = setOf("uk", "gb", "us")
    private val localesWithSurnameFirst = arrayOf("zh.*", "ko.*")
    private val languageCorrectionMap = hashMapOf("iw" to "he")
    /**
     * Evaluated once when the object is initialised, so a later change of the default locale does
     * not update it.
     */
    val isRtl: Boolean =
        Locale.getDefault().language.lowercase(Locale.getDefault()) in setOf("iw", "he", "ar", "ur", "fa", "yi")

    /**
     * The country is forced for en, he and ru and otherwise kept in its original case, so fr_FR
     * gives "fr-FR" and en_GB gives "en-us"; "en-us" is also the result when neither part is
     * valid.
     */
    val languageCulture: String get() {
        val locale = Locale.getDefault()
        val languageStr = correctedLanguage(locale.language)
        var countryStr = locale.country
        when {
            languageStr.equals("en", true) -> countryStr = "us"
            languageStr.equals("he", true) -> countryStr = "il"
            languageStr.equals("ru", true) -> countryStr = "ru"
        }
        return if (StrUtils.allValid(languageStr, countryStr)) {
            "$languageStr-$countryStr"
        } else if (StrUtils.allValid(languageStr)) {
            languageStr
        } else if (StrUtils.allValid(countryStr)) {
            countryStr
        } else {
            "en-us"
        }
    }

    /**
     * Maps the lowercased language through languageCorrectionMap, so "iw" becomes "he"; any other
     * language is returned unchanged, in its original case.
     */
    private fun correctedLanguage(languageStr: String): String {
        val result: String? = languageCorrectionMap[languageStr.lowercase(Locale.getDefault())]
        return if (result != null) result else languageStr
    }

    private const val METRIC_TOKEN = "metric"
    private const val IMPERIAL_TOKEN = "imperial"

    /**
     * The pattern's group captures the part after the first '_' or '-', so "en_US" would give
     * "US", which becomes "us" and selects IMPERIAL; with no result the default locale's country
     * is used.
     */
    fun unitSystem(localeStr: String?): UnitSystem {
        val localeCountry = RegExpFind.find("\\w+[_-](\\w+)", localeStr)
            ?: Locale.getDefault().country
        return if (countriesWithImperialSystem.contains(localeCountry.lowercase(Locale.ROOT)))
            UnitSystem.IMPERIAL
        else
            UnitSystem.METRIC
    }

    enum class UnitSystem {
        METRIC, IMPERIAL;

        companion object {
            /**
             * The comparison is case-sensitive and only "imperial" maps to IMPERIAL, so
             * "Imperial", blank or any other input gives METRIC.
             */
            fun fromUnitSystemVerb(verb: String): UnitSystem {
                return if (StrUtils.allValid(verb)) {
                    when (verb) {
                        IMPERIAL_TOKEN -> IMPERIAL
                        else -> METRIC
                    }
                } else
                    METRIC
            }
        }
    }

    fun userName(firstName: String, lastName: String): String {
        val culture = languageCulture

        // Patterns match the languageCulture result, so "zh-cn" or "ko-kr" put the surname
        // first.
        val surNameFirst = localesWithSurnameFirst.any { culture.matches(Regex(it)) }
        return if (!surNameFirst) "$firstName $lastName" else "$lastName $firstName"
    }

    fun getUnitSystemVerb(): String {
        val configurationStore = ConfigurationStore.getInstance()

        // Passing null makes unitSystem depend on the default locale's country.
        val localeDefault = if (unitSystem(null) == UnitSystem.METRIC) METRIC_TOKEN else IMPERIAL_TOKEN
        // Organisation config 76 overrides the unit system: "1" imperial, "2" metric
        return when (configurationStore.orgConfigs[OrgConfigs.DISTANCE_UNIT_SYSTEM_TYPE]) {
            "1" -> IMPERIAL_TOKEN
            "2" -> METRIC_TOKEN
            else -> localeDefault
        }
    }

}
