/*
 * On every layout change of the observed view, renders a bitmap the size of that view with one
 * vertical line and one centred label for each entry of tickLabels. The entries are spaced evenly
 * across the width minus the seek bar's horizontal padding. The label text is sized once from all
 * labels joined together, then lines and labels are drawn onto a transparent canvas. The finished
 * bitmap goes to the image view through a Handler post instead of being set inside the layout
 * callback.
 */
package ae.mivovio.staysafe.stayathome.ui.buildingblocks

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.utils.strings.StrUtils
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Handler
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import androidx.core.content.ContextCompat

/**
 * Draws tick marks and their labels for a seek bar into an image view on layout changes.
 */
class SeekBarTickBuildListener : View.OnLayoutChangeListener
{
    private val imageView: ImageView

    private val seekBar: SeekBar

    private val tickLabels: Array<String>

    constructor(imageView: ImageView, seekBar: SeekBar, tickLabels: Array<String>)
    {
        this.imageView = imageView
        this.seekBar = seekBar
        this.tickLabels = tickLabels
    }

    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    )
    {
        val context = view.context
        // Adds one to the right - left span, so left 0 and right 300 give a 301 px bitmap.
        val width = right - left + 1
        val height = bottom - top + 1
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawTranslucent(canvas)

        val textPaint = createTextPaint()
        val linePaint: Paint = createLinePaint(context)

        val tickableWidth = width - seekBar.paddingLeft - seekBar.paddingRight
        // Integer division that needs at least two labels, because a single label makes the
        // divisor zero and the division throws; 600 px of tickable width and 5 labels give 150 px
        // per gap.
        val bestDisplaySpacingUnit = tickableWidth / (tickLabels.size - 1)

        // A sample made of all the tick labels sizes the text, so its bounds give the maximum possible height
        val textRect = adjustTextToOptimalSize(
            context,
            height * 0.4f,
            StrUtils.join("", *tickLabels),
            textPaint
        )

        // Ticks
        val tickTopMargin = height - textRect.height()
        // Lines run down to 80% of the space above the text band. The baseline is placed so that
        // the text's bottom bound sits at the view's bottom edge: height 100 with a bounds bottom
        // of 4 gives baseline 96.
        val vMargin = height - textRect.bottom
        val xTrans: (Int) -> Int
        // In RTL, index 0 sits at the right end and each later index moves left. With paddingStart
        // 20, tickable width 600 and a 150 px gap, index 1 lands at 170 in LTR and at 470 in RTL.
        if (seekBar.layoutDirection == View.LAYOUT_DIRECTION_RTL)
            xTrans = { x -> seekBar.paddingStart + tickableWidth - bestDisplaySpacingUnit * x }
        else
            xTrans = { x -> seekBar.paddingStart + bestDisplaySpacingUnit * x }
        for ((index, tickLabel) in tickLabels.withIndex())
        {
            val tickX = xTrans(index).toFloat()
            canvas.drawLine(tickX, 0f, tickX, 0.8f * tickTopMargin, linePaint)

            // Text
            canvas.drawText(tickLabel, tickX, vMargin.toFloat(), textPaint)
        }

        // A Handler made with no arguments is bound to the calling thread's looper, so
        // setImageBitmap runs after the current layout callback has returned.
        Handler().post(object : Runnable
        {
            override fun run()
            {
                imageView.setImageBitmap(bitmap)
            }

        })
    }

    private fun createLinePaint(context: Context): Paint
    {
        val linePaint = Paint()
        linePaint.strokeWidth = 4f
        linePaint.color =
            ContextCompat.getColor(context, R.color.greyish)

        return linePaint
    }

    private fun drawTranslucent(canvas: Canvas)
    {
        val backgroundPaint = Paint()
        backgroundPaint.color = Color.TRANSPARENT
        canvas.drawPaint(backgroundPaint)
    }

    private fun createTextPaint(): Paint
    {
        val textPaint = Paint()
        textPaint.strokeWidth = 4f
        textPaint.color = Color.BLACK
        textPaint.textAlign = Paint.Align.CENTER

        return textPaint
    }

    private fun adjustTextToOptimalSize(
        context: Context,
        requiredHeight: Float,
        sample: String,
        textPaint: Paint
    ): Rect
    {
        // Compute optimal size
        val textBounds = Rect()
        val resources: Resources = context.resources
        textPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, requiredHeight,
                                                       resources.displayMetrics)
        textPaint.getTextBounds(sample, 0, sample.length, textBounds)
        // Scales the trial size by target height over measured height. Both calls treat
        // requiredHeight as an sp value: trying 40 and measuring 50 px gives 40 * 40 / 50 = 32,
        // which is then applied as 32 sp.
        val optimalTextSize = requiredHeight * requiredHeight / textBounds.height()

        // Compute bounds based on optimal size
        textPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, optimalTextSize,
                                                       resources.displayMetrics)
        textPaint.getTextBounds(sample, 0, sample.length, textBounds)

        // The bounds are relative to the baseline, so top is negative and bottom is the depth of
        // the text below the baseline.
        return textBounds
    }
}
