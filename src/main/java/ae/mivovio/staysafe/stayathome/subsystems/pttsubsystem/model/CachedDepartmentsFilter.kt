/*
 * Accepts a cached departments entry only when reload is false and TimeCalc.msSince of its
 * timestamp is below 60000.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

internal class CachedDepartmentsFilter(private val reload : Boolean) : (RawChannelCache.Departments) -> Boolean
{
    override fun invoke
    (
        c : RawChannelCache.Departments
    )
        : Boolean = !reload && TimeCalc.msSince(c.ts) < 60000
}
