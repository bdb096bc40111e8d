/*
 * Loads a local file into a Bitmap through Picasso, dropping any cached copy first so that a
 * changed file is read again.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import android.graphics.Bitmap

import com.squareup.picasso.Picasso

import java.io.File

internal class AttachPhotoBmpCallable(
    private val file: File
) : () -> Bitmap {
    override fun invoke(): Bitmap {
        val picasso = Picasso.get()
        picasso.invalidate(file)
        // get() loads synchronously, so this must run off the main thread.
        return picasso.load(file).get()
    }

}
