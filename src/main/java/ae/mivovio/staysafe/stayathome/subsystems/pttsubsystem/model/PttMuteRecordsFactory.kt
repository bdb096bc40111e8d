/*
 * Function object that builds a new PttMuteRecords on each call.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

internal object PttMuteRecordsFactory : () -> PttMuteRecords
{
    override fun invoke(): PttMuteRecords = PttMuteRecords()
}
