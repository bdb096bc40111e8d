/*
 * A SeekBar restyled as a pill-shaped track with a round thumb bitmap, which can be mirrored left
 * to right. Each constructor first reads styled attributes into the private fields through
 * attrsParser and then calls render, which builds the track background and the thumb from those
 * fields, so parsing must come before rendering. When reverse is set, onDraw mirrors the canvas
 * about the view centre and onTouchEvent mirrors the touch x the same way, so what is drawn and
 * what is touched line up. revertToStart animates progress back to zero, and
 * setBackgroundHippodromeColour changes the track colour and schedules a fresh render.
 */
package ae.mivovio.staysafe.stayathome.ui.buildingblocks

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.DecelerateInterpolator
import android.widget.SeekBar
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat

class PanicSlider : SeekBar
{
    constructor(context: Context) : super(context)
    {
        attrsParser(context, null, 0)
        this.render()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    {
        attrsParser(context, attrs, 0)
        this.render()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    {
        attrsParser(context, attrs, defStyleAttr)
        this.render()
    }

    // Track height in pixels; it also sets the side of the square thumb bitmap and, halved, the
    // corner radius of the track.
    private var backgroundHippodromeHeight: Float = 0.0f

    @ColorInt private var backgroundHippodromeColour: Int = 0

    // Diameter of the filled circle drawn in the thumb; it is replaced by the track height unless
    // both a corona colour and a positive diameter were configured.
    private var thumbCoronaDiameter: Float = 0.0f

    /**
     * Space between the edge of the corona and the thumb image
     */
    private var thumbCoronaPadding: Float = 0.0f

    @ColorInt private var thumbCoronaColour: Int = 0

    // Image centred inside the corona; when the attribute is absent it falls back to the
    // null_drawable resource.
    private var thumbCoronaDrawable: Drawable? = null

    // When true, drawing and touch handling are both mirrored left to right.
    private var reverse: Boolean = false

    // Holds the running revert animation and is set back to null when that animation ends.
    private var revertAnimator: ObjectAnimator? = null

    override fun onDraw(canvas: Canvas)
    {
        if (reverse)
            // Scaling x by -1 about the centre maps x to width - x, so in a 200 px wide view a
            // thumb drawn at 50 appears at 150.
            canvas.scale(-1.0f, 1.0f, width / 2.0f, height / 2.0f)

        super.onDraw(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean
    {
        if (reverse)
            // Applies the same width - x mapping as onDraw, so a tap at visible x 150 in a 200 px
            // view reaches the SeekBar as 50, which is where the mirrored thumb really lies.
            event.setLocation(width - event.x, event.y)

        return super.onTouchEvent(event)
    }

    fun revertToStart(onDone: Runnable?)
    {
        // Animates the progress property through its setter, from the current value down to 0. A
        // second call replaces the stored reference but does not stop an earlier animator.
        revertAnimator = ObjectAnimator.ofInt(this, "progress", progress, 0)
        revertAnimator?.duration = 300 // in milliseconds
        revertAnimator?.interpolator = DecelerateInterpolator()
        revertAnimator?.addListener(object : Animator.AnimatorListener
        {
            // Clears the stored animator before running onDone, and any exception thrown by onDone
            // is discarded.
            override fun onAnimationEnd(animator: Animator)
            {
                try
                {
                    revertAnimator = null
                    onDone?.run()
                }
                catch (ex: Exception)
                {
                }
            }

            override fun onAnimationRepeat(animator: Animator)
            {
            }

            override fun onAnimationCancel(animator: Animator)
            {
            }

            override fun onAnimationStart(animator: Animator)
            {
            }

        })

        revertAnimator?.start()
    }

    private fun attrsParser(context: Context, attrs: AttributeSet?, defStyle: Int)
    {
        // Values come from the XML attributes first and then from the default style attribute; no
        // default style resource is given, and the array is recycled in finally.
        val attrsArray: TypedArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.PanicSlider,
            defStyle,
            0
        )
        try
        {
            // Thumb icon

            thumbCoronaColour = attrsArray.getColor(R.styleable.PanicSlider_thumbCoronaColour, 0)
            thumbCoronaDiameter = attrsArray.getDimension(R.styleable.PanicSlider_thumbCoronaDiameter, 0.0f)

            // Computed from the raw attributes before any fallback is applied. A corona counts as
            // configured only when the colour is non-zero and the diameter is positive, so colour
            // 0 with diameter 40 still counts as unconfigured.
            val hasCoronaPalette: Boolean = thumbCoronaColour != 0 && thumbCoronaDiameter > 0

            thumbCoronaDrawable = attrsArray.getDrawable(R.styleable.PanicSlider_thumbCoronaImage)
            thumbCoronaDrawable = if (thumbCoronaDrawable != null)
                thumbCoronaDrawable
            else
                ContextCompat.getDrawable(this.context, R.drawable.null_drawable)

            // Falls back to the panicSliderCoronaPadding dimension resource when the attribute is
            // missing.
            thumbCoronaPadding = attrsArray.getDimension(
                R.styleable.PanicSlider_thumbCoronaPadding,
                resources.getDimension(R.dimen.panicSliderCoronaPadding)
            )

            // Background hippodrome

            backgroundHippodromeColour = attrsArray.getColor(R.styleable.PanicSlider_backgroundHippodromeColour, 0)
            // The track height is read from the backgroundHippodromeDiameter attribute and
            // defaults to a dimension resource.
            backgroundHippodromeHeight = attrsArray.getDimension(
                R.styleable.PanicSlider_backgroundHippodromeDiameter,
                resources.getDimension(R.dimen.panicSliderHippodromeDiameter)
            )

            // Common properties

            reverse = attrsArray.getBoolean(R.styleable.PanicSlider_reverse, false)

            // If the thumb corona colour scheme is unspecified then by default the thumb corona diameter equals the Hippodrome height
            if (!hasCoronaPalette)
                thumbCoronaDiameter = backgroundHippodromeHeight
        }
        catch (ex: Exception)
        {
        }
        finally
        {
            attrsArray.recycle()
        }
    }

    private fun render()
    {
        // Replaces the progress drawable with null_drawable, so the SeekBar draws no progress fill
        // of its own and the view background is the only visible track.
        progressDrawable = ContextCompat.getDrawable(context, R.drawable.null_drawable)

        // Background hippodrome
        val hippodromeShape: RoundRectShape

        // All eight corner radii are half the height, so each end of the track is a semicircle; a
        // 40 px height gives 20 px radii.
        hippodromeShape = RoundRectShape(
            floatArrayOf(
                backgroundHippodromeHeight / 2,
                backgroundHippodromeHeight / 2,
                backgroundHippodromeHeight / 2,
                backgroundHippodromeHeight / 2,
                backgroundHippodromeHeight / 2,
                backgroundHippodromeHeight / 2,
                backgroundHippodromeHeight / 2,
                backgroundHippodromeHeight / 2
            ), null, null
        )
        val hippodromeDrawable = ShapeDrawable(hippodromeShape)
        hippodromeDrawable.paint.style = Paint.Style.FILL
        hippodromeDrawable.paint.color = backgroundHippodromeColour

        // Replaces any background that was set in XML.
        background = hippodromeDrawable

        // Thumb image
        val size: Int = thumbCoronaDiameter.toInt()
        val bitmapCanvasSize = backgroundHippodromeHeight
        // The thumb bitmap is a square whose side equals the track height, and its centre is half
        // that side truncated, so a 41 px side gives 20.
        val center = (bitmapCanvasSize.toDouble() / 2).toInt()

        //  -----

        val bitmap = Bitmap.createBitmap(
            backgroundHippodromeHeight.toInt(),
            backgroundHippodromeHeight.toInt(),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)

        // Overlay circle
        val overlayPaint = Paint()
        overlayPaint.style = Paint.Style.FILL
        overlayPaint.color = thumbCoronaColour
        // The radius is half the truncated diameter; with the fallback diameter the circle spans
        // the full width of the bitmap.
        canvas.drawCircle(center.toFloat(), center.toFloat(), (size / 2).toFloat(), overlayPaint)

        // Central circle picture
        val symbolSize: Int = (size / 2 - thumbCoronaPadding).toInt()
        // The image is inset from the corona edge by the padding. Diameter 40 and padding 6 give
        // symbolSize 14, so the bounds run from center-14 to center+13 on each axis.
        thumbCoronaDrawable?.setBounds(
            center - symbolSize,
            center - symbolSize,
            center + symbolSize - 1,
            center + symbolSize - 1
        )
        thumbCoronaDrawable?.draw(canvas)

        // Thumb icon
        thumb = BitmapDrawable(resources, bitmap)

        // Thumb offset
        thumbOffset = (paddingLeft + paddingRight) / 2
    }

    // Returns this so calls can be chained; the new colour shows only after triggerRender's job
    // has rebuilt both the background and the thumb.
    fun setBackgroundHippodromeColour(@ColorInt backgroundHippodromeColour: Int): PanicSlider
    {
        this.backgroundHippodromeColour = backgroundHippodromeColour
        triggerRender()

        return this
    }

    private fun triggerRender()
    {
        // render is queued through JobManager.postMain instead of being run inline.
        JobManager.postMain(object : Runnable
        {
            override fun run()
            {
                render()
            }

        })
    }
}
