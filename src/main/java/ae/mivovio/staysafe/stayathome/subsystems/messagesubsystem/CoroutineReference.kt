/*
 * Returns a bound mutable reference to the fragment's coroutine property, so callers can read or
 * replace it.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import ae.mivovio.staysafe.stayathome.utils.coroutines.Cor
import kotlin.reflect.KMutableProperty0

internal fun coroutineReference(fragment: MessageFrameFragment): KMutableProperty0<Cor> =
    fragment::coroutine
