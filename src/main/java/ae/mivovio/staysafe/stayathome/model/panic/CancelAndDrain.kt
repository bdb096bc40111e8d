/*
 * Cancels a job and ignores any exception the cancel call throws.
 */
package ae.mivovio.staysafe.stayathome.model.panic

import kotlinx.coroutines.Job

private val cancelAndDrain: (Job) -> Unit = { job ->
    try {
        job.cancel()
    } catch (e: Exception) { }
}
