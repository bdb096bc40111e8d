/*
 * Consumes every touch event by returning true, so the view's own touch handling never runs.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

internal object RadioTouchBlocker : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View?, event: MotionEvent?) = true
}
