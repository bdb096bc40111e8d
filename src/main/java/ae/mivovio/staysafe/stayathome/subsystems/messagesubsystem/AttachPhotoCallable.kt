/*
 * Fetches an image from a URL as a Bitmap through Picasso after invalidating its cached entry;
 * get() blocks the caller.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import android.graphics.Bitmap

import com.squareup.picasso.Picasso

internal class AttachPhotoCallable(
    private val url: String
) : () -> Bitmap {
    override fun invoke(): Bitmap {
        val picasso = Picasso.get()
        picasso.invalidate(url)
        return picasso.load(url).get()
    }

}
