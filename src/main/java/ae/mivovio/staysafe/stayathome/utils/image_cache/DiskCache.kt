/*
 * Keeps files on disk in a subdirectory of a base path, with an in-memory journal that maps URI
 * strings to files. Each URI maps to a flat file name through filenameForUri. get checks the
 * journal first, then falls back to that derived file and journals it when the file exists and is
 * non-empty. The methods that touch the journal are synchronized on the instance.
 */
package ae.mivovio.staysafe.stayathome.utils.image_cache

import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc
import java.io.File

class DiskCache(
    private val maxFiles: Int,
    basePath: File,
    cacheName: String?
) {
    /**
     * A null or empty cacheName falls back to the subdirectory ImageCache, and the directory is
     * created at construction.
     */
    private val basePath = File(basePath, if (cacheName.isNullOrEmpty()) "ImageCache" else cacheName).also {
        it.mkdirs()
    }

    private val journal = HashMap<String, CacheEntry>()

    /**
     * The three regex replacements run in order, and the last one turns every non-word character
     * into an underscore, so a/b.png becomes the single name a_b_png inside basePath.
     */
    @Synchronized fun filenameForUri(uri : String) = listOf(
        "http.*\\.com" to "Domain",
        "[Nn][A-Za-z]+e" to "SafeOne",
        "[^\\w]" to "_"
    ).fold(uri) { acc, it -> acc.replace(Regex(it.first), it.second)}.let { File(basePath, it) }

    /**
     * Removes the cache directory itself as well as its files, recreates it empty, and forgets every journal entry.
     */
    @Synchronized fun evictAll() {
        basePath.listFiles()?.forEach {
            try {
                it.delete()
            } catch (e : Exception) {}
        }
        try {
            basePath.delete()
        } catch (e : Exception) {}
        basePath.mkdirs()
        journal.clear()
    }

    @Synchronized fun put(uri : String, file : File) : File {
        journal[uri] = CacheEntry(uri, file)
        // Going over maxFiles only writes a log line; no entry or file is removed here.
        if (journal.size > maxFiles) {
            Log.d("DiskCache", "Gee, we are hogging ${journal.size} files in this session alone!")
        }
        return file
    }

    @Synchronized fun remove(uri : String, andDelete : Boolean) {
        journal.remove(uri)
        if (andDelete) {
            try {
                filenameForUri(uri).takeIf { it.exists() && it.isFile }?.delete()
            }
            catch (e:Exception) {}
        }
    }

    @Synchronized operator fun get(uriSpec : String) : File? {
        val journaled = journal[uriSpec]?.file
        // A journaled file is returned without checking the disk again.
        return if (journaled == null && fileIsValid(filenameForUri(uriSpec)))
            put(uriSpec, filenameForUri(uriSpec))
        else journaled
    }

    private fun fileIsValid(file: File?) =
        file?.let {
            (file.exists()
                    && file.length()>0)
        } ?: false

    fun flush() {
    }

    data class CacheEntry(val uri : String, val file: File, private var lastTouched : Long = TimeCalc.currMs()) {
        fun touch() = apply { lastTouched = TimeCalc.currMs() }
    }
}
