package ae.mivovio.staysafe.stayathome.utils.bitmap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.widget.ImageView
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream

/**
 * True for a bitmap that can still be drawn and has pixels.
 */
val Bitmap?.isValid: Boolean
    get() = this != null && !isRecycled && width > 0 && height > 0

object BitmapUtils {

    /**
     * The largest power of two that, used as inSampleSize, still leaves the image at least
     * targetWidth x targetHeight. 1 when the file can't be read or is already small enough.
     */
    fun getSampleSize(path: String, targetWidth: Int, targetHeight: Int): Int {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        var sampleSize = 1
        if (options.outWidth <= 0 || options.outHeight <= 0 || targetWidth <= 0 || targetHeight <= 0) return sampleSize
        while (options.outWidth / (sampleSize * 2) >= targetWidth && options.outHeight / (sampleSize * 2) >= targetHeight) {
            sampleSize *= 2
        }
        return sampleSize
    }

    /**
     * Decodes every sampleSize-th pixel of the file; null when it is no image.
     */
    fun coarseDecodeAndScale(path: String, sampleSize: Int): Bitmap? =
        BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sampleSize })

    /**
     * Writes the file decoded at sampleSize as a JPEG of the given quality beside the original and
     * returns its path. With nothing to reduce (sampleSize 1 or less) the original path is
     * returned; null when the image can't be read or written.
     */
    fun resampleFileToSize(path: String, sampleSize: Int, jpegQuality: Int): String? {
        if (sampleSize <= 1) return path
        val bitmap = coarseDecodeAndScale(path, sampleSize) ?: return null
        val original = File(path)
        val target = File(original.parentFile, "${original.nameWithoutExtension}_$sampleSize.jpg")
        return try {
            FileOutputStream(target).use { bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, it) }
            target.absolutePath
        } catch (e: Exception) {
            null
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * The drawable resource as a bitmap; vector and other non-bitmap drawables are drawn at their
     * intrinsic size.
     */
    fun decodeResource(context: Context, resourceId: Int): Bitmap {
        BitmapFactory.decodeResource(context.resources, resourceId)?.let { return it }
        val drawable = ContextCompat.getDrawable(context, resourceId)!!
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth.coerceAtLeast(1),
            drawable.intrinsicHeight.coerceAtLeast(1),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * A width x height bitmap holding a filled ellipse of colour on a transparent ground.
     */
    fun circleOfColour(width: Int, height: Int, colour: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        Canvas(bitmap).drawOval(
            RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()),
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colour }
        )
        return bitmap
    }

    /**
     * A bitmap the size of mask: the ground is colour, source is drawn over it scaled into the area
     * inset by marginX / marginY on each side, and only the pixels where mask is opaque are kept.
     */
    fun mask(source: Bitmap, colour: Int, marginX: Int, marginY: Int, mask: Bitmap): Bitmap {
        val out = Bitmap.createBitmap(mask.width, mask.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(colour)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        canvas.drawBitmap(source, null, Rect(marginX, marginY, mask.width - marginX, mask.height - marginY), paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        canvas.drawBitmap(mask, 0f, 0f, paint)
        return out
    }

    /**
     * The source inside a circle of the given diameter filled with colour, inset by paddingX /
     * paddingY on each side.
     */
    fun circledBitmap(source: Bitmap, colour: Int, diameter: Int, paddingX: Int, paddingY: Int): Bitmap {
        val circle = circleOfColour(diameter, diameter, colour)
        return mask(source, colour, paddingX, paddingY, circle)
    }

    fun roundAvatar(imageView: ImageView, source: Bitmap, colour: Int, diameter: Int, paddingX: Int, paddingY: Int) {
        imageView.setImageBitmap(circledBitmap(source, colour, diameter, paddingX, paddingY))
    }

    /**
     * The source turned by rotationDegrees and then scaled down to fit maxWidth x maxHeight
     * (never up). keepAspect keeps its proportions, else it fills the box exactly; filter smooths
     * the scaling. Null for a missing source.
     */
    fun autoScaledBitmap(
        source: Bitmap?, rotationDegrees: Int, maxWidth: Int, maxHeight: Int,
        keepAspect: Boolean, filter: Boolean
    ): Bitmap? {
        source ?: return null
        val rotated = if (rotationDegrees % 360 == 0) source else Bitmap.createBitmap(
            source, 0, 0, source.width, source.height,
            Matrix().apply { postRotate(rotationDegrees.toFloat()) }, filter
        )
        var scaleX = minOf(1f, maxWidth.toFloat() / rotated.width)
        var scaleY = minOf(1f, maxHeight.toFloat() / rotated.height)
        if (keepAspect) {
            scaleX = minOf(scaleX, scaleY)
            scaleY = scaleX
        }
        if (scaleX == 1f && scaleY == 1f) return rotated
        return Bitmap.createScaledBitmap(
            rotated,
            (rotated.width * scaleX).toInt().coerceAtLeast(1),
            (rotated.height * scaleY).toInt().coerceAtLeast(1),
            filter
        )
    }
}
