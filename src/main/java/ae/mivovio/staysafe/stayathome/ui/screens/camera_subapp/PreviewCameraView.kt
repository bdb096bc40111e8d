/*
 * Hosts a single SurfaceView created at construction time. Its holder is set to opaque and
 * push-buffer type, and this view registers itself as the holder's callback. Each surface
 * lifecycle event is forwarded to the optional listener and dropped when no listener is set. The
 * holder is exposed so a caller can pass it to the camera driver.
 */
package ae.mivovio.staysafe.stayathome.ui.screens.camera_subapp

import android.content.Context
import android.graphics.PixelFormat
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout

class PreviewCameraView : FrameLayout, SurfaceHolder.Callback {
    /**
     * Assigned once in setup and never changed afterwards.
     */
    var holder: SurfaceHolder? = null
        private set

    var listener: PreviewViewListener? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setup(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setup(context)
    }

    @Suppress("DEPRECATION")
    private fun setup(context: Context) {
        val view = SurfaceView(context)

        this.addView(view)

        val holder = view.holder
        holder?.setFormat(PixelFormat.OPAQUE)
        holder?.addCallback(this)
        holder?.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
        this.holder = holder
    }

    override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
        listener?.surfaceCreated(surfaceHolder)
    }

    override fun surfaceChanged(surfaceHolder: SurfaceHolder, format: Int, width: Int, height: Int) {
        listener?.surfaceChanged(surfaceHolder, format, width, height)
    }

    override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
        // The holder is not passed on, because the listener's destroy method takes no arguments.
        listener?.surfaceDestroyed()
    }

    interface PreviewViewListener {
        fun surfaceCreated(surfaceHolder: SurfaceHolder)
        fun surfaceChanged(surfaceHolder: SurfaceHolder, format: Int, width: Int, height: Int)
        fun surfaceDestroyed()
    }
}
