/*
 * Tells whether a job has finished, either by cancellation or by completion.
 */
package ae.mivovio.staysafe.stayathome.model.panic

import kotlinx.coroutines.Job

internal object CallSosJobCheck : (Job) -> Boolean {
    override fun invoke(job: Job): Boolean {
        return job.isCancelled || job.isCompleted
    }

}
