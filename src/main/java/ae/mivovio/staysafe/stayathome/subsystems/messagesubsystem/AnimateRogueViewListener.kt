/*
 * Tints a view as its animation runs: each frame uses the animated Int as the alpha over a fixed
 * RGB of 255, 100, 100. A null view makes every update a no-op.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import android.animation.ValueAnimator
import android.graphics.Color
import android.view.View

internal class AnimateRogueViewListener(
    private val view: View?
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        if (view != null) {
            // The cast means the animator must produce Int values; a float animator would throw
            // here.
            view.setBackgroundColor(Color.argb(animation.animatedValue as Int, 255, 100, 100))
        }
    }

}
