/*
 * Ties the visibility of the fragment holder's child container to the observed lifecycle:
 * ON_CREATE shows it and ON_DESTROY hides it. On destroy it then queues
 * fragment.setupChannels(true) on the UI coroutine. If the holder or its container is null, the
 * safe calls skip the visibility change without failing.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI

import android.view.View

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class PttChannelsLifecycleObserver(private val fragment: PttChannelsFragment) : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        fragment.holder?.childContainer?.visibility = View.VISIBLE
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        fragment.holder?.childContainer?.visibility = View.GONE
        // This runs later via launchUI, so the fragment may already be past ON_DESTROY when
        // setupChannels executes.
        launchUI { fragment.setupChannels(true) }
    }
}
