/*
 * Shows one thumbnail page per attachment of the current message in a ViewPager, each page taking
 * 0.3 of the pager width. When a page is created, its ViewDescriptor is filed under the
 * attachment's thumbnail URL in urlToDescLut, and the image cache is asked for that URL. A bitmap
 * returned right away is shown; otherwise a file-type icon stays until BitmapReadyListener updates
 * every page filed under that URL. destroyItem takes the descriptor back out of the lookup.
 * setMessage creates the cache, so thumbnails load only after it has run and before destroy.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessageDesc
import ae.mivovio.staysafe.stayathome.utils.collectionsutils.putIfAbsentLazy
import ae.mivovio.staysafe.stayathome.utils.image_cache.ImageCache
import ae.mivovio.staysafe.stayathome.utils.regexp.RegExpFind
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class MessageAttachmentsThumbnailAdapter : PagerAdapter() {

    private var imageCache : ImageCache? = null
    private var message : MessageDesc? = null
    // Thumbnail URL to the descriptors of the pages showing it
    private val urlToDescLut = ConcurrentHashMap<String, ArrayList<ViewDescriptor>>()

    var onItemClickedListener : (MessageDesc.Attachment) -> Unit = {}

    override fun getCount() = message?.attachments?.size ?: 0

    override fun isViewFromObject(view: View, item: Any) : Boolean {
        // The view is held weakly, so after cleanup or collection it is null and matches no view.
        return (item as? ViewDescriptor)?.view == view
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        val viewDescriptor = item as? ViewDescriptor
        viewDescriptor?.also {
            container.removeView(it.view)
            // Unregistering here stops later bitmap callbacks for this URL from reaching a page
            // that has been removed.
            it.data?.thumbnailUrl?.also { url -> urlToDescLut[url]?.remove(viewDescriptor) }
            it.cleanup()
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int) : ViewDescriptor {
        val view = View.inflate(container.context, R.layout.message_attachment_thumbnail, null)
        val thumb = view.findViewById<View>(R.id.messageReaderAttachmentThumb) as ImageView
        container.addView(view)

        val attachment = message?.attachments?.get(position)
        val descriptor = ViewDescriptor(attachment, view, position)
        attachment?.also { attachm ->
            attachm.thumbnailUrl?.also { thumbUrl ->
                thumbUrl.takeIf { it.isNotEmpty() } ?: return@also
                // Several pages can share one URL, so each URL keeps a list and one callback
                // updates all of them.
                urlToDescLut.putIfAbsentLazy(thumbUrl) { ArrayList() }.add(descriptor)
                view.setOnClickListener { onItemClickedListener.invoke(attachm) }
                imageCache?.also { cache ->
                    val resource = resourceForFileSuffix(attachm.fileName ?: "")
                    // A non-null bitmap from add is shown now; on null the type icon stays until
                    // the listener fires.
                    cache.add(thumbUrl, BitmapReadyListener(resource))?.also { thumb.setImageBitmap(it) }
                        ?: thumb.setImageResource(resource)
                }
            }
        }

        return descriptor
    }

    fun setMessage(context: Context, message: MessageDesc) : MessageAttachmentsThumbnailAdapter {
        // The cache is built once and reused by later calls, and is rebuilt only after destroy has
        // cleared it.
        imageCache = imageCache ?: ImageCache(context, 524288)
        // The message swap and notifyDataSetChanged go through JobManager.runMain, so getCount
        // sees the new attachments only once that block runs.
        JobManager.runMain {
            this.message = message
            notifyDataSetChanged()
        }
        return this
    }

    fun destroy() {
        // With the cache gone, instantiateItem skips image loading until setMessage builds a new
        // one.
        imageCache?.destroy()
        imageCache = null
    }

    override fun getPageWidth(position: Int) = 0.3f

    class ViewDescriptor(internal var data: MessageDesc.Attachment?, view: View, private var position: Int) {
        /**
         * The lookup holds descriptors, and the weak reference keeps them from holding their
         * pages' views strongly.
         */
        private val viewRef = WeakReference(view)
        val view get() = viewRef.get()
        internal fun cleanup() {
            viewRef.clear()
            data = null
            position = -1
        }
    }

    // Shows the loaded bitmap on every page using the URL, or the fallback icon when loading failed
    private inner class BitmapReadyListener(resource: Int) : ImageCache.OnBitmapReady {
        /**
         * A non-positive resource id is replaced by the question icon.
         */
        private val fallbackResource = if (resource <= 0) R.drawable.ic_message_question_icon else resource
        override fun onBitmapReady(uri: String, bitmap: Bitmap?) {
            try {
                urlToDescLut[uri]?.forEach {
                    val thumb = it.view?.findViewById<View>(R.id.messageReaderAttachmentThumb) as? ImageView
                    if (bitmap != null && thumb != null) {
                        thumb.setImageBitmap(bitmap)
                    } else {
                        thumb?.setImageResource(fallbackResource)
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    companion object {
        fun resourceForFileSuffix(fileName: String): Int {
            // For example, "Report.DOCX" is lowercased to "report.docx" and its suffix "docx"
            // gives word_thumb; "a.docm" and a name without a dot both give other_thumb.
            val resource =
                RegExpFind.find(".*\\.(\\w+)", fileName.lowercase(Locale.getDefault()))?.takeIf { it.isNotEmpty() }?.let { suffix ->
                    when {
                        "xlsx?".toRegex().matches(suffix) -> R.drawable.excel_thumb
                        "docx?".toRegex().matches(suffix) -> R.drawable.word_thumb
                        "pdf".toRegex().matches(suffix) -> R.drawable.pdf_thumb
                        "pptx?".toRegex().matches(suffix) -> R.drawable.powerpoint_thumb
                        else -> R.drawable.other_thumb
                    }
                } ?: R.drawable.other_thumb

            return resource
        }
    }
}
