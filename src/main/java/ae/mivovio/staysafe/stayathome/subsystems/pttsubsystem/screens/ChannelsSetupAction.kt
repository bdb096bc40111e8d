/*
 * Non-suspending callback that starts setupChannels(true) through launchUI, so its caller does not
 * need a coroutine.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI

class ChannelsSetupAction(private val fragment: PttChannelsFragment) : () -> Unit
{
    override fun invoke()
    {
        launchUI { fragment.setupChannels(true) }
    }
}
