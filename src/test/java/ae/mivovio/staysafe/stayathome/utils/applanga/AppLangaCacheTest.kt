/*
 * Checks AppLangaCache lookups: a cached text replaces the resource's text, format arguments are
 * applied to it, and an empty cached text or an id with no cache entry falls back to the string
 * resource.
 */
package ae.mivovio.staysafe.stayathome.utils.applanga

import ae.mivovio.staysafe.stayathome.R
import android.app.Application
import android.util.SparseArray
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppLangaCacheTest {

    @Test
    fun cachedTextWinsAndMissingOrEmptyTextComesFromResources() {
        val context = RuntimeEnvironment.getApplication()
        AppLangaCache.setCache(context, SparseArray<String?>().apply {
            // A format string, so get must apply the arguments to the cached text rather than to
            // the resource's text.
            put(R.string.coordinate, "Point %d of %s")
            put(R.string.connectionError, "")
        })
        // The arguments 3 and "5" fill %d and %s in order, giving "Point 3 of 5".
        assertEquals("Point 3 of 5", AppLangaCache.get(context, R.string.coordinate, 3, "5"))
        // str takes no context; the resource's own text is expected because the cached entry for
        // this id is empty.
        assertEquals("Connection error", AppLangaCache.str(R.string.connectionError))
        // app_name has no cache entry, so the Resources overload returns the resource text.
        assertEquals("StaySafe", AppLangaCache.get(context.resources, R.string.app_name))
    }
}
