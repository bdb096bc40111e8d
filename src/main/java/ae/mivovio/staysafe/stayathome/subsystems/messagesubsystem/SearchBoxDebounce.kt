/*
 * Suspends for one second only when the term is longer than three characters.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import kotlinx.coroutines.delay

internal class SearchBoxDebounce {
    suspend operator fun invoke(it: String) {
        if (it.length > 3)
            delay(1000)
    }
}
