package ae.mivovio.staysafe.stayathome.ui.utils

import android.content.Context
import android.content.res.Resources
import kotlin.math.roundToInt

/**
 * Density-independent pixels to screen pixels, at the density of the context's display (the
 * system's when there is no context).
 */
class PixCalc(context: Context?) {
    private val density = densityOf(context)

    val dpLambda: (Int) -> Float = { dp -> dp * density }

    val dpIntLambda: (Int) -> Int = { dp -> (dp * density).roundToInt() }

    companion object {
        private fun densityOf(context: Context?): Float =
            (context?.resources ?: Resources.getSystem()).displayMetrics.density

        fun dpToPixels(context: Context?, dp: Int): Int = (dp * densityOf(context)).roundToInt()
    }
}
