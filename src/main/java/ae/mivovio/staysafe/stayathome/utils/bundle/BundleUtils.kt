package ae.mivovio.staysafe.stayathome.utils.bundle

import android.os.Bundle

class BundleUtils {
    companion object {
        /**
         * Renders one "key -> value" line per key, recursing into nested Bundles. A null bundle
         * gives "<Null>".
         */
        fun prettyList(bundle : Bundle?, prefix : String = ""): String = bundle?.keySet()?.joinToString(separator = "\n") { key ->
            val value = bundle.get(key)
            "$key -> ${when (value) {
                is Bundle -> prettyList(value, "$prefix ")
                else ->  (value?.toString() ?: "<Null>")
            }}"

        } ?: "<Null>"
    }
}
