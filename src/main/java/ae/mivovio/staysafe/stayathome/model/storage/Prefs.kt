package ae.mivovio.staysafe.stayathome.model.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * Typed wrappers over one private SharedPreferences file. A null context turns writes into no-ops
 * and makes reads return the given default. Writes use apply, so later reads in the same process
 * see the new value at once, while the disk write happens later. clean and remove do the same
 * thing.
 */
object Prefs {

    /**
     * Every caller shares this one file, so keys must be unique across the app. obliterateAll
     * clears all of them at once.
     */
    private const val GENERIC_PREFS_FILE = "GenericPrefsFile"

    /**
     * Cleans a given key and its value.
     *
     * @param key     The key that is to be cleaned.
     */
    @JvmStatic
    fun clean(context: Context?, key: String) {
        get(context)?.edit()?.remove(key)?.apply()
    }

    /**
     * Writes a value to the preferences file.
     *
     * @param key     The key that is to be used to update values.
     * @param value   The value that is to be written.
     */
    @JvmStatic
    fun write(context: Context?, key: String, value: String) {
        get(context)?.edit()?.putString(key, value)?.apply()
    }

    /**
     * Writes a value to the preferences file.
     *
     * @param key     The key that is to be used to update values.
     * @param value   The value that is to be written.
     */
    @JvmStatic
    fun write(context: Context?, key: String, value: Int) {
        get(context)?.edit()?.putInt(key, value)?.apply()
    }

    /**
     * Writes a value to the preferences file.
     *
     * @param key     The key that is to be used to update values.
     * @param value   The value that is to be written.
     */
    @JvmStatic
    fun write(context: Context?, key: String, value: Long) {
        get(context)?.edit()?.putLong(key, value)?.apply()
    }

    /**
     * Writes a value to the preferences file.
     *
     * @param key     The key that is to be used to update values.
     * @param value   The value that is to be written.
     */
    @JvmStatic
    fun write(context: Context?, key: String, value: Boolean) {
        get(context)?.edit()?.putBoolean(key, value)?.apply()
    }

    /**
     * Reads a given key's value.
     *
     * @param key          The key whose value is to be read.
     * @param defaultValue The value that is returned in case the key is missing.
     * @return The value that was in the preferences
     */
    @JvmStatic
    fun read(context: Context?, key: String, defaultValue: String): String {
        // The elvis covers the null-context case, where get returns null.
        return get(context)?.getString(key, defaultValue) ?: defaultValue
    }

    /**
     * Reads a given key's value.
     *
     * @param key          The key whose value is to be read.
     * @param defaultValue The value that is returned in case the key is missing.
     * @return The value that was in the preferences
     */
    @JvmStatic
    fun read(context: Context?, key: String, defaultValue: Int) = get(context)?.getInt(key, defaultValue)
            ?: defaultValue

    /**
     * Reads a given key's value.
     *
     * @param key          The key whose value is to be read.
     * @param defaultValue The value that is returned in case the key is missing.
     * @return The value that was in the preferences
     */
    @JvmStatic
    fun read(context: Context?, key: String, defaultValue: Long): Long {
        // SharedPreferences throws ClassCastException when a key holds a different type. Only this
        // Long overload catches that and falls back to the default.
        try {
            return get(context)?.getLong(key, defaultValue) ?: defaultValue
        } catch (e: Exception) {
        }
        return defaultValue
    }

    /**
     * Reads a given key's value.
     *
     * @param key          The key whose value is to be read.
     * @param defaultValue The value that is returned in case the key is missing.
     * @return The value that was in the preferences
     */
    @JvmStatic
    fun read(context: Context?, key: String, defaultValue: Boolean) = get(context)?.getBoolean(key, defaultValue)
            ?: defaultValue

    /**
     * A getter for the preferences.
     *
     * @return The preferences file at the context that is referenced, or null without a context.
     */
    @JvmStatic
    private fun get(context: Context?): SharedPreferences? = context?.getSharedPreferences(GENERIC_PREFS_FILE, Context.MODE_PRIVATE)

    /**
     * Cleans a given key and its value.
     *
     * @param key     The key that is to be cleaned.
     */
    fun remove(context: Context?, key: String) {
        get(context)?.edit()?.remove(key)?.apply()
    }

    /**
     * A way to check to see if a key is already used.
     *
     * @param key The key to be checked
     * @return True when the key is used, false otherwise.
     */
    fun has(context: Context?, key: String) = get(context)?.contains(key) ?: false

    /**
     * Cleans the whole shared prefs file.
     */
    fun obliterateAll(context: Context?) {
        get(context)?.edit()?.clear()?.apply()
    }
}
