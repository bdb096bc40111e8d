/*
 * A ListView that runs onOverScroll when a touch-driven step passed to overScrollBy is longer than
 * 30 dp, at most once per 2000 ms.
 */
package ae.mivovio.staysafe.stayathome.ui.buildingblocks

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.ListView

class OverScrollingListView : ListView {
    var onOverScroll = {}

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private fun sq(x: Number): Float = x.toFloat() * x.toFloat()

    /**
     * 30 dp converted to pixels for the screen density, for example 60 px at density 2.
     */
    private val overScrollThresholdPx = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 30f,
        resources.displayMetrics)
    private var lastClampTime = 0L
    private val meanTimeBetweenScrolls = 2000L

    override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
    }

    override fun overScrollBy(
        deltaX: Int,
        deltaY: Int,
        scrollX: Int,
        scrollY: Int,
        scrollRangeX: Int,
        scrollRangeY: Int,
        maxOverScrollX: Int,
        maxOverScrollY: Int,
        isTouchEvent: Boolean
    ): Boolean {
        val allow = isTouchEvent &&
                (System.currentTimeMillis() - lastClampTime > meanTimeBetweenScrolls)

        // The caller's vertical limit is replaced by twice the threshold, which caps vertical
        // overscroll at 60 dp.
        val clamped = super.overScrollBy(
            deltaX, deltaY, scrollX,
            scrollY, scrollRangeX, scrollRangeY,
            maxOverScrollX, (overScrollThresholdPx * 2).toInt(),
            isTouchEvent
        )

        // Squared lengths avoid a square root. With a 60 px threshold, a deltaY of 70 gives 4900 >
        // 3600 and fires, while 50 does not.
        if (allow && sq(deltaX) + sq(deltaY) > sq(overScrollThresholdPx)) {
            lastClampTime = System.currentTimeMillis()
            onOverScroll()
        }
        return clamped
    }
}
