/*
 * While the panic fragment's window is active, this applies a video state change: it re-attaches
 * or removes the viewfinder, resets the retry counter on IDLE, then refreshes the video controls
 * and spinner.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.controllers.videocontroller.VideoState
import ae.mivovio.staysafe.stayathome.utils.logcat.Log

internal class VideoStateChangeHandler(
    private val listener: PanicStateFragment.OnVideoStateListener,
    private val state: VideoState
) : () -> Unit {
    override fun invoke() {
        if (!listener.fragment.isWindowActive()) {
            return
        }
        Log.v("PanicStateFragment", "Video state changed to $state")
        when (state) {
            VideoState.RECORDING_VIDEO,
            VideoState.STARTING_VIDEO -> listener.fragment.restoreViewFinder(listener.fragment.view)
            VideoState.AFTER_ERROR -> listener.fragment.removeViewFinder()
            VideoState.IDLE -> listener.fragment.videoRetryCounter = 0
            else -> {
            }
        }
        // This runs for every state, including the ones the when leaves alone.
        listener.fragment.setupVideoBulk()
        listener.fragment.setSpinner()
    }
}
