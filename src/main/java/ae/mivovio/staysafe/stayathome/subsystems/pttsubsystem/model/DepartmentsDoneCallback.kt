package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.utils.threading.FuturePromise
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

// Callback used when fetching the departments list completes.
internal class DepartmentsDoneCallback
(
    private val promise : FuturePromise<ArrayList<PttDepartment>>, /* is there a better way to do it, rather than pass value as a parameter? */
    private val departments : ArrayList<PttDepartment>,
) : JobManager.OnDone
{
    // Resolves with the list instance given at construction; on error it rejects with an empty
    // list.
    override fun onDone
    (
        e : Throwable?
    )
    {
        when ( e )
        {
            null -> promise.resolve(departments)

            else -> promise.reject(arrayListOf<PttDepartment>())
        }
    }
}
