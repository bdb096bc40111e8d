/*
 * Fetches images by URL into bitmaps, using a byte-sized LRU RAM cache in front of a disk cache
 * kept under the app's cache directory. Callers either pass a callback, tracked by a per-URL
 * BitmapJob, or an ImageView, tracked by a per-URL RenderJobDescriptor; both paths answer at once
 * on a RAM hit and otherwise submit work to a fixed pool of five threads. A worker downloads the
 * file if the disk cache lacks it, decodes it, stores the bitmap in RAM and then hands it to every
 * waiter. Each job's atomic own/release flag lets only one worker process a URL at a time, while
 * later requests for that URL only join the job's waiter queue. destroy drops the pool, and the
 * next add recreates it.
 */
package ae.mivovio.staysafe.stayathome.utils.image_cache

import ae.mivovio.staysafe.stayathome.utils.build_properties.BuildDetails
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.strings.JStr
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView

import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class ImageCache @JvmOverloads constructor(context: Context, maxSize: Int, cacheName: String? = null) {

    /**
     * One render job per URL, collecting the image views that wait for that URL's bitmap.
     */
    private val pendingJobs = ConcurrentHashMap<String, RenderJobDescriptor>()
    /**
     * One download job per URL, collecting the callbacks that wait for that URL's bitmap.
     */
    private val downloadJobs = ConcurrentHashMap<String, BitmapJob>()

    /**
     * Starts at the pool size, goes down when a callback worker starts and up when it finishes; it
     * is only logged.
     */
    private val threadInventory = AtomicInteger()
    /**
     * Zero or below disables downscaling in decodeFile; it is set through setLargestVertex.
     */
    private var largestVertex = -1

    /**
     * Gives each URL a sequence number for debug traces: the first URL seen gets 0, the second 1,
     * and so on.
     */
    private val ids = ConcurrentHashMap<String, Int>()

    /**
     * Nullable so that destroy can drop the pool and startThePoolIfDead can build a new one.
     */
    private var executors: ExecutorService? = Executors.newFixedThreadPool(POOL_SIZE)
    /**
     * The limit is in bytes, because RamCache sizes entries by Bitmap.byteCount.
     */
    private val ramCache = RamCache(maxSize)
    private val diskCache: DiskCache = DiskCache(50, context.cacheDir, cacheName)
    private var isDebugVersion: Boolean = BuildDetails.isDebugVersion()

    init {
        threadInventory.set(POOL_SIZE)
    }

    //
    // API
    //
    @Synchronized
    fun destroy() {
        // Flushed before the pool shuts down; shutdown lets tasks already queued run to the end.
        diskCache.flush()
        executors?.shutdown()
        executors = null
    }

    @Synchronized
    fun cleanup() {
        // Empties both cache tiers but leaves the job maps and the thread pool as they are.
        ramCache.evictAll()
        diskCache.evictAll()
    }

    @Synchronized
    operator fun get(uriSpec: String): Bitmap? {
        // Looks only in RAM and never starts a load.
        return if (JStr.Utils.allValid(uriSpec)) ramCache.get(uriSpec) else null
    }

    fun add(uriSpec: String?, onDone: (String, Bitmap?) -> Unit): Bitmap? {
        // A new wrapper is made on each call, so a lambda passed here can't later be matched by
        // remove().
        return add(uriSpec, object : OnBitmapReady {
            override fun onBitmapReady(uri: String, bitmap: Bitmap?) {
                onDone(uri, bitmap)
            }
        })
    }

    @Synchronized
    fun add(uriSpec: String?, onDone: OnBitmapReady): Bitmap? {
        // For a null or blank URI, onDone is never called.
        if (uriSpec.isNullOrBlank())
            return null
        ids.putIfAbsent(uriSpec, ids.size)
        startThePoolIfDead()
        // Serve from the RAM cache if present
        val existingBitmap = ramCache.get(uriSpec)
        // On a RAM hit the callback runs at once on the caller's thread, before the bitmap is
        // returned.
        if (existingBitmap != null) {
            onDone.onBitmapReady(uriSpec, existingBitmap)
            return existingBitmap
        }
        // Schedule an image fetch and notify when done
        downloadJobs.putIfAbsent(uriSpec, BitmapJob(uriSpec))
        dbgTrace("Requesting ${ids[uriSpec]}")
        val bitmapJob = downloadJobs[uriSpec]
        // The callback is queued before the ownership check, so a worker already running this URL
        // delivers to it as well.
        bitmapJob?.add(onDone)
        dbgTrace("Adding ${ids[uriSpec]}")
        // own() succeeds only when no worker holds the job; otherwise this call returns null and
        // the running worker serves the callback.
        if (bitmapJob?.own() == true) {
            executors?.submit(object : Runnable {
                override fun run() {
                    Log.d(LOG_TAG, "Pulling out a thread: Inventory size: ${threadInventory.decrementAndGet()}")
                    // Returns true on success or when no callback is left to serve, and false when
                    // any step throws.
                    fun oneAttempt(): Boolean {
                        if (bitmapJob.forNobody()) // return immediately if there are no callbacks to notify
                            return true
                        try {
                            val uri = bitmapJob.uri
                            val file = downloadIfRequired(uri)
                                ?: throw RuntimeException("file from $uri" + "is invalid")
                            val id = ids[uri]
                            dbgTrace("For $id decoding")
                            val bitmap = decodeFile(file)
                            // The undecodable file is dropped from the disk cache, so the next
                            // attempt downloads it again.
                            if (bitmap == null) {
                                diskCache.remove(uri, true)
                                throw RuntimeException("Bitmap from file ${file.name} is empty")
                            }
                            putToRamCache(uri, bitmap)
                            dbgTrace("Setting ready made bitmap for ${id!!}")
                            bitmapJob.concludeAll(bitmap)
                            return true
                        } catch (ex: Throwable) {
                            Log.w(LOG_TAG, ex.toString())
                        }
                        return false
                    }

                    try {
                        var rc = false
                        // Up to three attempts: fail, fail, succeed delivers the bitmap, while
                        // three failures deliver null to every callback.
                        for (i in 3 downTo 1) { // retry up to three times if something fails
                            rc = oneAttempt()
                            if (rc)
                                break
                        }
                        if (!rc)
                            bitmapJob.concludeAll(null) // notify all parties to conclude
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }
                    // Released after concluding, so a later request for the same URL can own the
                    // job again.
                    bitmapJob.release()
                    Log.d(LOG_TAG, "Returning a thread: Inventory size: ${threadInventory.incrementAndGet()}")
                }
            })
        }
        return null
    }

    private fun decodeFile(file: File): Bitmap? {
        // Without a size limit the file is decoded at full size.
        if (largestVertex <= 0) {
            val b = BitmapFactory.decodeFile(file.absolutePath)
            if (b != null)
                Log.d(LOG_TAG, "Decoding Bitmap of size ${b.allocationByteCount}: ${b.width}x${b.height}")
            else
                Log.d(LOG_TAG, "Bitmap is null for File ${file.name}")
            return b
        } else {
            val options = BitmapFactory.Options()
            // Only reads the dimensions into outWidth and outHeight; no pixels are decoded.
            options.inJustDecodeBounds = largestVertex > 0
            BitmapFactory.decodeFile(file.absolutePath, options)
            val srcW = options.outWidth
            val srcH = options.outHeight
            // The ratio of the larger side to the limit; for example, 4000x3000 with a limit of
            // 1000 gives 4.0.
            val scaleBy = ((if (srcH > srcW) srcH else srcW).toFloat()
                / largestVertex.toFloat())
            val sampleOptions = BitmapFactory.Options()
            var i = 1
            // Sets inSampleSize to the largest power of two below scaleBy: 4.0 leaves it at 2,
            // which decodes 2000x1500. When scaleBy is 1 or less the default is kept.
            while (i < scaleBy) {
                sampleOptions.inSampleSize = i
                i *= 2
            }
            var bitmap = BitmapFactory.decodeFile(file.absolutePath, sampleOptions) ?: return null
            Log.d(LOG_TAG, "Decoding Bitmap of size ${bitmap.allocationByteCount}: ${bitmap.width}x${bitmap.height}")
            // Scales exactly to the limit (4000x3000 with 4.0 becomes 1000x750) and recycles the
            // subsampled bitmap in between.
            if (scaleBy > 1) {
                val newBitmap = Bitmap.createScaledBitmap(bitmap,
                                                          (srcW / scaleBy).toInt(), (srcH / scaleBy).toInt(), true)
                bitmap.recycle()
                bitmap = newBitmap
                Log.d(LOG_TAG, "Scaling bitmap to size ${bitmap.allocationByteCount}: ${bitmap.width}x${bitmap.height}")
            }
            return bitmap
        }
    }

    @Synchronized
    fun add(uriSpec: String?, imageView: ImageView) {
        if (uriSpec == null || uriSpec.isEmpty()) {
            Log.d(LOG_TAG, "Dude, empty URI spec!")
            return
        }
        dbgTrace("Requesting $uriSpec for image ${imageView.tag}")
        startThePoolIfDead()
        // Image views may swap urls, so remove the imageView if it has swapped its url
        for (job in pendingJobs.values.filter { job -> job.url != uriSpec && job.remove(imageView) }) {
            dbgTrace("Reassigning image view ${imageView.tag}: ${job.url} -> $uriSpec")
        }
        val bitmapF = ramCache[uriSpec]
        // If bitmap is in RAM, fill up the view and be done
        if (bitmapF != null) {
            dbgTrace("Uri: $uriSpec found in the RAM cache")
            // On a RAM hit the view is filled at once on the caller's thread.
            imageView.setImageBitmap(bitmapF)
            return
        }
        // Schedule an image fetch and rendering
        val existingJob = pendingJobs.putIfAbsent(uriSpec, RenderJobDescriptor(uriSpec, imageView))
        existingJob?.add(imageView)
        val pendingJob = existingJob ?: pendingJobs[uriSpec]
        if (pendingJob == null)
            return
        val job: RenderJobDescriptor = pendingJob
        dbgTrace("Added $uriSpec to job. Job queue size is now ${job.imageViewsCount()}")
        printPendingImageMap("After adding $uriSpec")
        // A task is submitted on every call; own() lets only one of them do the work, and the
        // others just trace and exit.
        executors?.submit(Runnable {
            try {
                dbgTrace("Processing fetch job for $uriSpec")
                if (job.forNoOne()) // return immediately if there are no image views to fill
                    return@Runnable
                if (job.own()) {
                    // The returned file is not used; the disk cache is read again, so a file that
                    // was empty and never stored leads to the missing branch.
                    downloadIfRequired(uriSpec)
                    // Read the downloaded file back from the disk cache
                    val cachedFile = diskCache.get(uriSpec)
                    if (cachedFile != null) {
                        // Decodes at full size, without the largestVertex scaling that the
                        // callback path uses.
                        val bitmap = BitmapFactory.decodeFile(cachedFile.absolutePath)
                        putToRamCache(uriSpec, bitmap)
                        // The job stays owned until the rendering posted to the main looper has
                        // run.
                        val handler = Handler(Looper.getMainLooper())
                        handler.post(Runnable {
                            // Reads the map again so that views added after this task started are
                            // rendered too.
                            renderAll(bitmap, pendingJobs[uriSpec])
                            job.release()
                            dbgTrace("Completed the work for $uriSpec")
                        })
                        return@Runnable
                    } else {
                        job.release()
                        dbgTrace("Uri: $uriSpec DOWNLOADED BUT MISSING FROM THE CACHE!")
                    }
                } else {
                    dbgTrace("Single ownership for ${job.url}")
                }
            } catch (ex: Exception) {
                dbgTrace("Fetching and rendering for ImgView fails on $ex")
                Log.printStackTrace(ex)
                // Releases ownership on failure so a later request can retry the URL.
                job.release()
            }
        })
    }

    private fun printPendingImageMap(label: String) {
        dbgTrace(
            label + "\n" +
                    "${pendingJobs.values.joinToString("\n") {
                        "For url ${it.url}: ${it.images.joinToString(",")}"
                    }}\n"
        )
    }

    /**
     * A bitmap is done with. Render all pending images (including missing ones) for the uri
     */
    private fun renderAll(
        bitmap: Bitmap?,
        jobDescriptor: RenderJobDescriptor?
    ) {
        if (jobDescriptor == null)
            return
        var view = jobDescriptor.next()
        // Keeps going while a live view is polled or entries remain; cleared weak references give
        // null and are skipped. With a null bitmap the views are drained without being set.
        while (view != null || !jobDescriptor.forNoOne()) {
            if (view == null) {
                dbgTrace("*** Image missing for ${jobDescriptor.url}")
                view = jobDescriptor.next()
                continue
            }
            if (bitmap != null) {
                dbgTrace("Rendering image (for ${view.tag}) with ${jobDescriptor.url} bitmap ${bitmap.width}x${bitmap.height}")
                view.setImageBitmap(bitmap)
            }
            view = jobDescriptor.next()
        }
    }

    @Synchronized
    private fun startThePoolIfDead() {
        if (executors == null)
            executors = Executors.newFixedThreadPool(POOL_SIZE)
    }

    internal fun downloadIfRequired(uri: String): File? {
        // A disk hit returns the cached file; otherwise the file is downloaded to the cache's path
        // for the URI, and download throws on failure.
        var file = diskCache.get(uri)
        if (file == null) {
            file = diskCache.filenameForUri(uri)
            download(uri, file)
            dbgTrace("Uri: $uri Downloaded to $file")
            // The file is returned even when putFileCache declines to store it.
            putFileCache(uri, file)
        } else {
            dbgTrace("Uri: $uri found in the disk cache")
        }
        return file
    }

    internal fun dbgTrace(what: String) {
        // Needs both a debug build and EXTRA_VERBOSE_LOG, which starts as false.
        if (isDebugVersion && EXTRA_VERBOSE_LOG) {
            Log.d(LOG_TAG, what)
        }
    }

    @Synchronized
    private fun putFileCache(uri: String, file: File) {
        // Zero-length or missing files are never stored.
        if (file.exists() && file.length() > 0)
            diskCache.put(uri, file)
    }

    @Synchronized
    internal fun putToRamCache(uri: String, bitmap: Bitmap?) {
        if (bitmap != null) ramCache.put(uri, bitmap)
    }

    // helpers
    fun has(uri: String, orInProgress: Boolean): Boolean =
        if (JStr.Utils.allValid(uri)) {
            val file = diskCache.filenameForUri(uri)
            // True only when the file exists, is non-empty or orInProgress is set, and the URI
            // also has an entry in pendingJobs or downloadJobs. A non-empty file with no job entry
            // gives false.
            !(!file.exists() || file.length() <= 0 && !orInProgress || !pendingJobs.containsKey(uri)
                    && !downloadJobs.containsKey(uri))
        } else false

    fun setLargestVertex(scaleLargerSideTo: Int): ImageCache {
        // Returns this for chaining; only decodeFile, on the callback path, reads this value.
        largestVertex = scaleLargerSideTo
        return this
    }

    interface OnBitmapReady {
        fun onBitmapReady(uri: String, bitmap: Bitmap?)
    }

    fun remove(onDone: OnBitmapReady?) {
        if (onDone == null) return
        // The callback is taken from every download job, so it receives no pending result;
        // matching uses equals on the callback.
        for (job in downloadJobs.values) {
            job.remove(onDone)
        }
    }

    fun removeByBitmapDescriptor(descriptor: BitmapJobDescriptor?): Boolean {
        // Returns false only for a null descriptor.
        if (descriptor == null)
            return false
        remove(descriptor.onDone)
        return true
    }

    class BitmapJobDescriptor(val onDone: OnBitmapReady)

    inner class BitmapJob(val uri: String) {
        val spinLock = AtomicBoolean()
        val onReadyCallbacks = ConcurrentLinkedQueue<OnBitmapReady>()

        fun add(onDone: OnBitmapReady) {
            onReadyCallbacks.add(onDone)
        }

        fun remove(onDone: OnBitmapReady) {
            onReadyCallbacks.remove(onDone)
        }

        fun concludeAll(bitmap: Bitmap?) {
            // Drains the queue inside JobManager.runMain; a callback added after the drain waits
            // for a later run of the job.
            JobManager.runMain(Runnable {
                while (!onReadyCallbacks.isEmpty()) {
                    val ready = onReadyCallbacks.poll()
                    ready?.onBitmapReady(uri, bitmap)
                }
            })
        }

        /**
         * A compare-and-set flag: only one caller gets true until release() is called.
         */
        fun own() = spinLock.compareAndSet(false, true)
        fun release() = spinLock.set(false)

        fun forNobody() = onReadyCallbacks.isEmpty()
    }

    /**
     * One outstanding fetch request per url
     */
    internal inner class RenderJobDescriptor(val url: String, imageView: ImageView) {
        /**
         * Views are held weakly, so a pending job does not keep a discarded view alive.
         */
        internal var imageViews = ConcurrentLinkedQueue<WeakReference<ImageView>>()
        private val spinLock = AtomicBoolean()

        init {
            imageViews.add(WeakReference(imageView))
        }

        internal fun next(): ImageView? {
            // Null means either an empty queue or a view that has already been collected.
            val view = imageViews.poll()
            return view?.get()
        }

        internal val images
            get() = imageViews.mapNotNull { it.get() }

        @Synchronized
        internal fun remove(imageView: ImageView): Boolean {
            // Compares by identity and removes every entry that holds this view.
            var rc = false
            val iterator = imageViews.iterator()
            while (iterator.hasNext()) {
                val view = iterator.next()
                if (view?.get() === imageView) {
                    iterator.remove()
                    rc = true
                }
            }
            return rc
        }

        @Synchronized
        internal fun add(imageView: ImageView) {
            // Becomes true when the view is already queued, and only then is the append skipped.
            var shouldAdd = false
            for (iterator in imageViews) {
                if (imageView === iterator?.get())
                    shouldAdd = true
            }
            if (!shouldAdd)
                imageViews.add(WeakReference(imageView))
        }

        @Synchronized
        internal fun forNoOne() = imageViews.isEmpty()

        internal fun own(): Boolean = spinLock.compareAndSet(false, true)
        internal fun release() { spinLock.set(false) }

        /**
         * Also counts cleared references.
         */
        internal fun imageViewsCount(): Int = imageViews.size
    }

    private class RamCache constructor(maxSize: Int) : LruCache<String, Bitmap>(maxSize) {
        /**
         * Counts bitmap bytes, so maxSize is a byte budget.
         */
        override fun sizeOf(key: String, value: Bitmap?) = value?.byteCount ?: 0
    }

    companion object {
        private const val LOG_TAG = "ImageCache"
        private const val POOL_SIZE = 5 // 5 parallel downloads
        /**
         * A private constant-like flag; nothing in this class sets it to true.
         */
        private var EXTRA_VERBOSE_LOG = false

        fun download(uri: String, file: File): File {
            // Copies the stream in 1 KB chunks until read returns a count of zero or less.
            val buffer = ByteArray(1024)
            try {
                URL(uri).openConnection().getInputStream().use { inputStream ->
                    FileOutputStream(file).use { fileOutputStream ->
                        var n = inputStream.read(buffer)
                        while (n > 0) {
                            fileOutputStream.write(buffer, 0, n)
                            n = inputStream.read(buffer)
                        }
                    }
                }
            } catch (ex: Exception) {
                // A partial file is deleted and the exception is rethrown, so the caller sees the
                // failure and no truncated file is left.
                file.delete()
                throw ex
            }
            return file
        }

    }
}
