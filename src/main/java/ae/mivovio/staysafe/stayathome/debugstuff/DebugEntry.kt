/*
 * Runtime-retained annotation tagging a member with a menu name, readable by reflection.
 */
package ae.mivovio.staysafe.stayathome.debugstuff

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Retention(AnnotationRetention.RUNTIME)
annotation class DebugEntry(val menuName: String)
