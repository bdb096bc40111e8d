package ae.mivovio.staysafe.stayathome.utils.animation

import android.view.View
import android.view.animation.Animation

/**
 * Plays this animation on view and calls onEnd with the view when it ends. Without a duration of
 * its own, the animation takes the platform's short animation time. Nothing happens for a null
 * view.
 */
fun Animation.animateViewWith(view: View?, onEnd: (View) -> Unit) {
    view ?: return
    if (duration == 0L) duration = view.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
    setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {}
        override fun onAnimationRepeat(animation: Animation?) {}
        override fun onAnimationEnd(animation: Animation?) {
            onEnd(view)
        }
    })
    view.startAnimation(this)
}
