/*
 * Suspend callback that reloads the fragment's channels by calling setupChannels with false.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

class BroadcastChannelsReload(private val fragment: PttChannelsFragment) : suspend () -> Unit
{
    override suspend fun invoke()
    {
        fragment.setupChannels(false)
    }
}
