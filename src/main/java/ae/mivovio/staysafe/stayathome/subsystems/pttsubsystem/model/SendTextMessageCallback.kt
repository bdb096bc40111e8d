/*
 * Function object that takes a success flag and does nothing with it.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

internal object SendTextMessageCallback : (Boolean) -> Unit
{
    override fun invoke
    (
        success : Boolean,
    )
     = Unit
}
