/*
 * A View that draws a circular countdown as two arcs starting at twelve o'clock: a solid arc that
 * sweeps clockwise by angle degrees, and a complementary arc that covers the rest of the circle
 * counter-clockwise. The constructors read paint colours, stroke widths and the starting angle
 * from styled attributes into a private Config. The fluent setters change that Config, and all of
 * them except the pattern setter request a redraw. The companion helper builds a dash pattern for
 * setMakeAndBreakPattern, so the complementary arc can look like clock ticks.
 */
package ae.mivovio.staysafe.stayathome.ui.buildingblocks

import ae.mivovio.staysafe.stayathome.R
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt

class RoundCountdownIndicator : View
{
    // Holds both paints and the sweep; onDraw reads them on every frame.
    private var config = Config()

    constructor(context: Context) : super(context)
    {
        parseAttrs(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    {
        parseAttrs(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
    {
        parseAttrs(context, attrs, defStyle)
    }

    private fun parseAttrs(context: Context, attrs: AttributeSet?, defStyle: Int)
    {
        val attrsArray: TypedArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.RoundCountdownIndicator,
            defStyle,
            0
        )
        try
        {
            // Fresh paints replace the Config defaults; only the complementary paint has
            // antialiasing turned on explicitly.
            config.arcPaint = Paint()
            config.arcPaint.style = Paint.Style.STROKE
            config.arcPaint.color = attrsArray.getColor(R.styleable.RoundCountdownIndicator_arcColor, 0)
            config.arcPaint.strokeWidth = attrsArray.getDimension(R.styleable.RoundCountdownIndicator_arcThickness,
                                                                  0f)
            config.complementaryArcPaint = Paint()
            config.complementaryArcPaint.style = Paint.Style.STROKE
            config.complementaryArcPaint.color = attrsArray.getColor(
                                                                    R.styleable.RoundCountdownIndicator_complementaryArcColor,
                                                                    0
            )
            config.complementaryArcPaint.strokeWidth = attrsArray.getDimension(
                                                                              R.styleable.RoundCountdownIndicator_complementaryThickness,
                                                                              0f
            )
            config.complementaryArcPaint.isAntiAlias = true
            // Sweep in degrees; 0 draws no solid arc and leaves the complementary arc covering the
            // whole circle.
            config.angle = attrsArray.getFloat(R.styleable.RoundCountdownIndicator_angle, 0f)
        }
        catch (ex: Exception)
        {
            ex.printStackTrace()
        }
        finally
        {
            attrsArray.recycle()
        }
    }

    /**
     * @param pattern An array of floats playing an equivalent role to the pattern array in {@link DashPathEffect}.
     */
    fun setMakeAndBreakPattern(pattern: FloatArray): RoundCountdownIndicator
    {
        // This setter does not invalidate the view, so the dashes appear on the next redraw from
        // any other cause.
        config.complementaryArcPaint.pathEffect = DashPathEffect(pattern, 0f)

        return this
    }

    fun setArcColour(@ColorInt colour: Int): RoundCountdownIndicator
    {
        config.arcPaint.color = colour
        postInvalidate()

        return this
    }

    fun setComplementaryArcColour(@ColorInt colour: Int): RoundCountdownIndicator
    {
        config.complementaryArcPaint.color = colour
        postInvalidate()

        return this
    }

    fun setAngle(angle: Float): RoundCountdownIndicator
    {
        // postInvalidate lets this setter be called from a non-UI thread.
        config.angle = angle
        postInvalidate()

        return this
    }

    // Reused between frames so that onDraw does not allocate.
    private val canvasSize = RectF()

    override fun onDraw(canvas: Canvas)
    {
        super.onDraw(canvas)

        // The oval is inset by the arc stroke width truncated to an integer, which keeps the
        // stroke inside the canvas; a 100 px canvas with a 6 px stroke gives an oval from 6 to 93.
        canvasSize.set(0f, 0f, (canvas.width - 1).toFloat(), (canvas.height - 1).toFloat())
        canvasSize.inset(
            config.arcPaint.strokeWidth.toInt().toFloat(),
            config.arcPaint.strokeWidth.toInt().toFloat()
        )
        canvas.drawColor(Color.TRANSPARENT)
        // -90 degrees is the top. With angle 90 the solid arc ends at three o'clock, and the
        // second call sweeps -270, covering the other three quarters counter-clockwise from the
        // top.
        canvas.drawArc(canvasSize, -90f, config.angle, false, config.arcPaint)
        canvas.drawArc(
            canvasSize,
            -90f,
            config.angle - 360f,
            false,
            config.complementaryArcPaint
        ) // To have an exclusive countdownIndicator as well as a filling barTimer effect, we just say the (360deg-angle) segment of the arc is unfilled
    }

    // Mutable holder for the paints and the sweep, shared by attribute parsing, the setters and
    // onDraw.
    private class Config
    {
        var angle: Float = 0f

        var arcPaint = Paint()

        var complementaryArcPaint = Paint()
    }

    companion object
    {
        /**
         * Splits each tick's share of the circumference into a 20% dash and an 80% gap.
         *
         * @param diameter The arc line diameter.
         * @param nTicks   The number of ticks.
         */
        fun computeClockMakeAndBreakPattern(diameter: Float, nTicks: Float): FloatArray
        {
            // Arc length per tick on a circle of this diameter; diameter 100 and 12 ticks give
            // about 26.18, which splits into dashes of 5.24 and gaps of 20.94. An nTicks of 0
            // yields infinite lengths.
            val circumferenceEquivalent = Math.PI * diameter / nTicks

            return floatArrayOf((0.2 * circumferenceEquivalent).toFloat(), (0.8 * circumferenceEquivalent).toFloat())
        }
    }
}
