/*
 * Places the VideoFacade viewfinder into the panic fragment's video container, then shows and
 * brings forward the switch-camera and stop buttons and attaches their click listeners. It stops
 * early when the activity is gone or finishing, when no viewfinder comes back, or when the
 * viewfinder already sits in that container.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoFacade

import android.view.View
import android.view.ViewGroup

internal class RestoreViewFinder(val fragment: PanicStateFragment) : () -> Unit {
    override fun invoke() {
        val activity = fragment.activity
        if (activity == null || activity.isFinishing) {
            return
        }
        fragment.viewFinder = VideoFacade.getVideoViewFinder(activity)
        val viewFinder = fragment.viewFinder ?: return
        val existingParent = viewFinder.parent as? ViewGroup
        // Do nothing if the view is already correctly placed in the video container of this sos fragment
        if (viewFinder.parent == fragment.holder?.videoContainer) {
            return
        }
        // A View may have only one parent, so it must leave the old one before addView.
        existingParent?.removeView(viewFinder)
        fragment.holder?.videoContainer?.addView(viewFinder, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        fragment.holder?.switchCameraButton?.run {
            visibility = View.VISIBLE
            bringToFront()
            setOnClickListener(fragment.ToggleCameraListener())
        }
        fragment.holder?.stopButton?.run {
            alpha = 1f
            visibility = View.VISIBLE
            bringToFront()
            setOnClickListener(StopVideoClickListener(this@RestoreViewFinder))
        }
    }
}
