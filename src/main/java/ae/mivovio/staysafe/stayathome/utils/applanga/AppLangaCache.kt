package ae.mivovio.staysafe.stayathome.utils.applanga

import android.content.Context
import android.content.res.Resources
import android.util.SparseArray

/**
 * The localised texts by string resource id, filled once localisation has finished. A text that is
 * missing or empty in the cache comes from the app's own resources instead.
 */
object AppLangaCache {
    @Volatile
    private var cache: SparseArray<String?>? = null

    @Volatile
    private var appContext: Context? = null

    fun setCache(context: Context, texts: SparseArray<String?>) {
        appContext = context.applicationContext ?: context
        cache = texts
    }

    /**
     * Before setCache there is no context to read resources from, and this gives "".
     */
    fun str(id: Int): String = get(appContext, id)

    fun get(context: Context?, id: Int, vararg arguments: Any?): String =
        get(context?.resources, id, *arguments)

    /**
     * With arguments, the text is used as a format string.
     */
    fun get(resources: Resources?, id: Int, vararg arguments: Any?): String {
        val text = cache?.get(id)?.takeIf { it.isNotEmpty() }
            ?: resources?.getString(id)
            ?: ""
        return if (arguments.isEmpty()) text else String.format(text, *arguments)
    }
}
