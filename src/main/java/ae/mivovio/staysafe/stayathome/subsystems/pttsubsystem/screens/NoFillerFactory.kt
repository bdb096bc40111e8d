/*
 * Factory that returns a new Filler built with null on every call.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.screens

object NoFillerFactory : () -> PttChannelsFragment.Filler
{
    override fun invoke(): PttChannelsFragment.Filler
    {
        return PttChannelsFragment.Filler(null)
    }
}
