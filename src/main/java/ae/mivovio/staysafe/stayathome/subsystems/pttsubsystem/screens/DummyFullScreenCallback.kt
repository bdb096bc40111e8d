/*
 * No-op full-screen callback that ignores its fragment, name and flag, and only writes a verbose
 * log entry under the ChannelFrag tag.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.utils.logcat.Log

import androidx.fragment.app.Fragment

object DummyFullScreenCallback : (Fragment, String, Boolean) -> Unit
{
    override fun invoke(fragment: Fragment, name: String, isFullScreen: Boolean)
    {
        Log.v("ChannelFrag", "Dummy full screen callback")
    }
}
