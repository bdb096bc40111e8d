/*
 * Offers a fixed list of captioned debug actions, exposed as a key array for display and run by
 * index. Its one action shows a full-screen VideoPlayerFragment in the activity's overlay layout,
 * making the overlay visible and adding the fragment to the back stack, and hides the overlay
 * again when that fragment is destroyed.
 */
package ae.mivovio.staysafe.stayathome.debugstuff

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.ui.buildingblocks.videoplayer.VideoPlayerFragment
import ae.mivovio.staysafe.stayathome.ui.screens.navigators.ScreenNames
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.fragments.fragManager

import android.app.Activity
import android.os.Bundle
import android.view.View

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class OverlaysMenu(
    val activity: Activity,
    val onDone: () -> Unit
) {
    val entries = listOf<Pair<String, () -> Unit>>(
        "VMS for video" to { playBigBuckBunny() }
    )

    /**
     * Same order as entries, so an index chosen from keys can be passed straight to execute; an
     * index outside that range throws.
     */
    val keys = entries.map { it.first }.toTypedArray()

    fun execute(index: Int) {
        entries[index].second()
    }

    private fun playBigBuckBunny() {
        val fragment = VideoPlayerFragment()
        // Hides the overlay when the fragment is destroyed, for example after the back stack pops
        // it.
        fragment.lifecycle.addObserver(
            object : LifecycleObserver {
                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                fun onDestroyed() {
                    val overlay = activity.findViewById<View>(R.id.overlayLayout)
                    overlay.visibility = View.GONE
                }
            })
        fragment.arguments = Bundle().apply {
            putString("VideoPath", "https://vms.videohost.example/Store_Entrance_3_1512_20190324083632.mp4")
        }
        launchUI {
            val tag = ScreenNames.FULL_SCREEN_VIDEO.name
            val overlay = activity.findViewById<View>(R.id.overlayLayout)
            overlay.visibility = View.VISIBLE
            activity.fragManager.beginTransaction()
                .add(R.id.overlayLayout, fragment, tag)
                .addToBackStack(tag)
                .commit()
        }
    }
}
