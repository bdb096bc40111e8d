package ae.mivovio.staysafe.stayathome.utils.jobschedwrapper

import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.utils.exceptions.CaughtException
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.app.PendingIntent

import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService

import java.util.concurrent.ConcurrentHashMap

/**
 * JobDispatcher service that runs scheduled jobs. The "Command" extra picks the handler, and the
 * job tag is the key into both registries.
 */
internal class JobSchedulerService(): JobService()
{
    companion object
    {
        private const val LOG_TAG = "FBJobSchedulerService"
        // These maps are keyed by job tag. They are concurrent because they are read from
        // JobManager worker threads while other code may register or remove entries.
        internal val httpRegistrar = ConcurrentHashMap<String, HttpCallbackDescriptor>()
        internal val cbRegistrar = ConcurrentHashMap<String, (JobParameters)->Boolean>()
    }

    override fun onStopJob(job: JobParameters?): Boolean
    {
        // Stays true for an unknown or missing command.
        var indicateSecondaryAction = true
        val command = job?.extras?.getString("Command")

        if (command == Commands.SCHEDULED_CALLBACK.name)
        {
            // A matching command implies the job and its extras are non-null.
            indicateSecondaryAction = processCallbackJob(job!!, true)
        }
        else if (command == Commands.SCHEDULED_HTTP.name)
        {
            job?.run { // tell the HTTP job that it is being stopped
                // The flag goes into the job's own extras before the request is issued again.
                job.extras?.putBoolean("onStop", true)
                indicateSecondaryAction = processHttp(job)
            }
        }

        return indicateSecondaryAction
    }

    override fun onStartJob(job: JobParameters?): Boolean
    {
        val order = job?.extras?.getString("Command")
        return when (order)
        {
            // Only a non-null job can yield a matching command, so the !! cannot throw here. Any
            // other command returns false: there is nothing to run.
            Commands.SCHEDULED_JOB.name     -> processIntentEcho(job!!)
            Commands.SCHEDULED_HTTP.name    -> processHttp(job!!)
            Commands.SCHEDULED_CALLBACK.name-> processCallbackJob(job!!)
            else                            -> false
        }
    }

    private fun processIntentEcho(job: JobParameters): Boolean
    {
        // If no PendingIntent is present, nothing is sent. The job is done either way, so false.
        job.extras?.getParcelable<PendingIntent>("PendingIntent")?.send()
        return false
    }

    private fun processHttp(job: JobParameters): Boolean
    {
        Log.v(LOG_TAG, "Processing HTTP Job ${job.tag}")

        val uri = job.extras?.getString("Uri")
        // With no "Uri" extra the job ends with no callback. A blank Uri is reported as an invalid
        // request below.
        if (uri == null)
        {
            return false
        }

        val postPayload = job.extras?.getString("PostPayload")
        // An explicit "Method" extra wins. Otherwise a null or blank payload means GET, and
        // anything else means POST.
        val method = job.extras?.getString("Method")
            ?: (if (postPayload.isNullOrBlank()) "GET" else "POST")
        val jobCallback = httpRegistrar[job.tag]?.jobCallback

        if (uri.isBlank())
        {
            // invalid request: report it to the registered callback, if any
            jobCallback?.invoke(
                HttpRetcode(CaughtException("Invalid request")),
                0
            )
            return false
        }

        // The request runs off the calling thread, and jobFinished is reported from the worker
        // once it completes.
        JobManager.submit {
            val retCode = HttpTransceiver().http(uri, method, postPayload, null, null)

            // it could have been unregistered (canceled) while it was running...
            val callbackDescriptor = httpRegistrar[job.tag]

            // Tell scheduler, if needed, that execution was not succeeded
            jobFinished(
                job,
                callbackDescriptor
                    ?.run {  this.jobCallback(retCode, TimeCalc.msSince(placed)) }
                    ?: false
            )
        }

        // True means the work was handed to JobManager; jobFinished ends the job.
        return true
    }

    private fun processCallbackJob(job: JobParameters, onStop: Boolean = false): Boolean
    {
        val callbackId = job.tag
        val callback = cbRegistrar[callbackId]

        return if (callback != null)
        {
            JobManager.submit {
                // The callback reads "onStop" from the shared extras to tell a stop from a start.
                job.extras?.putBoolean("onStop", onStop)
                // The callback's result is passed to jobFinished. True means the run failed.
                val executionFailed = callback(job)
                this.jobFinished(job, executionFailed)
            }

            true
        }
        else
        {
            false
        }
    }
}
