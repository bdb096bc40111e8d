/*
 * Schedules work through Firebase JobDispatcher, with each job sent to JobSchedulerService and
 * constrained to any network. Three kinds are built: a job carrying a PendingIntent, an HTTP call
 * described by uri, method and optional payload, and a bare callback job. Each tag combines the
 * Commands value with the caller's owner tag, and replaceCurrent is set, so scheduling the same
 * kind for the same owner again replaces the pending job. Callbacks are not put in the extras.
 * They go into JobSchedulerService's static registrars under that tag, written before mustSchedule
 * is called.
 */
package ae.mivovio.staysafe.stayathome.utils.jobschedwrapper

import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode
import android.app.PendingIntent
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.firebase.jobdispatcher.Constraint
import com.firebase.jobdispatcher.FirebaseJobDispatcher
import com.firebase.jobdispatcher.GooglePlayDriver
import com.firebase.jobdispatcher.Job
import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobTrigger
import com.firebase.jobdispatcher.RetryStrategy
import com.firebase.jobdispatcher.RetryStrategy.DEFAULT_EXPONENTIAL
import com.firebase.jobdispatcher.RetryStrategy.DEFAULT_LINEAR
import com.firebase.jobdispatcher.Trigger

class FirebaseJobWrapper(context: Context) {
    /**
     * Built lazily on the first schedule or cancel call, with a Play services driver over the
     * application context.
     */
    private val dispatcher by lazy { FirebaseJobDispatcher(GooglePlayDriver(context.applicationContext)) }

    /**
     * One-shot PendingIntent job; the private helper takes isRecurring, but this is the only call
     * to it and it passes false.
     */
    fun schedule(ownerTag: String, pendingIntent: PendingIntent, trigger: JobTrigger = Trigger.NOW) = scheduleAJob(ownerTag, pendingIntent, trigger, false)

    private fun scheduleAJob(jobTag: String, pendingIntent: PendingIntent, trigger: JobTrigger, isRecurring: Boolean) : Job {
        val textBundle = Bundle()
        textBundle.putString("Command", Commands.SCHEDULED_JOB.name)
        textBundle.putParcelable("PendingIntent", pendingIntent)

        val myJob = dispatcher.newJobBuilder()
            .setService(JobSchedulerService::class.java)
            .setExtras(textBundle)
            .setConstraints(Constraint.ON_ANY_NETWORK)
            .setTag(generateTag(Commands.SCHEDULED_JOB, jobTag))
            .setRecurring(isRecurring)
            .setReplaceCurrent(true)
            .setTrigger(trigger)
            .setRetryStrategy(DEFAULT_LINEAR)
            .build()
        // mustSchedule is used rather than schedule, so a failure to schedule reaches the caller
        // as an exception.
        dispatcher.mustSchedule(myJob)
        Log.d("FirebaseJobWrapper", "Job ${myJob.tag} Dispatched")
        return myJob
    }

    /**
     * JvmOverloads generates Java overloads for the trailing defaults; the default callback
     * returns false for any result.
     */
    @JvmOverloads
    fun schedulePost(uri: String, payload: String, ownerTag: String, callback: (HttpRetcode, Long) -> Boolean = {_, _ -> false},
                     trigger: JobTrigger = Trigger.NOW, retryStrategy: RetryStrategy = DEFAULT_EXPONENTIAL) =
        schedule(uri, "POST", payload, ownerTag, callback, trigger, retryStrategy)

    fun schedule(uri : String, method : String, payload: String, ownerTag: String, callback: ((HttpRetcode, Long) -> Boolean)?,
                 trigger: JobTrigger, retryStrategy: RetryStrategy): Job {
        val httpCallParams = Bundle()
        httpCallParams.putString("Command", Commands.SCHEDULED_HTTP.name)
        httpCallParams.putString("Uri", uri)
        // A blank or whitespace-only payload omits the PostPayload extra.
        if (payload.isNotBlank())
            httpCallParams.putString("PostPayload", payload)
        httpCallParams.putString("Method", method)

        val tag = generateTag(Commands.SCHEDULED_HTTP, ownerTag)
        // Passing null clears any callback left under this tag by an earlier call, so a
        // rescheduled job cannot pick up a stale one.
        if (callback != null) {
            JobSchedulerService.httpRegistrar.put(tag, HttpCallbackDescriptor(callback))
        } else {
            JobSchedulerService.httpRegistrar.remove(tag)
        }

        val myJob = dispatcher
            .newJobBuilder()
            .setService(JobSchedulerService::class.java)
            .setExtras(httpCallParams)
            .setConstraints(Constraint.ON_ANY_NETWORK)
            .setTag(tag)
            .setRecurring(false)
            .setReplaceCurrent(true)
            .setRetryStrategy(retryStrategy)
            .setTrigger(trigger)
            .build()
        dispatcher.mustSchedule(myJob)

        Log.d("FirebaseJobWrapper", "Job ${myJob.tag} Scheduled")
        return myJob
    }

    fun schedule(ownerTag: String, callback : ((JobParameters) -> Boolean)?,
                 trigger: JobTrigger = Trigger.NOW, retryStrategy: RetryStrategy = DEFAULT_EXPONENTIAL,
                 preSend : ((Job.Builder) -> Unit)? = null) : Job {
        val tag = generateTag(Commands.SCHEDULED_CALLBACK, ownerTag)
        if (callback != null) {
            JobSchedulerService.cbRegistrar.put(tag, callback)
        } else {
            JobSchedulerService.cbRegistrar.remove(tag)
        }

        val params = Bundle()
        params.putString("Command", Commands.SCHEDULED_CALLBACK.name)
        val myJobBuilder = dispatcher.newJobBuilder()
            .setService(JobSchedulerService::class.java)
            .setExtras(params)
            .setConstraints(Constraint.ON_ANY_NETWORK)
            .setTag(tag)
            .setRecurring(false)
            .setReplaceCurrent(true)
            .setRetryStrategy(retryStrategy)
            .setTrigger(trigger)
        // preSend runs after the defaults are set, so it can override any of them, such as the
        // trigger or constraints, before build.
        preSend?.invoke(myJobBuilder)
        val myJob = myJobBuilder
            .build()
        dispatcher.mustSchedule(myJob)
        return myJob
    }

    /**
     * Expects the full generated tag, such as Tag_SCHEDULED_HTTP_sync for owner sync, not the bare
     * owner tag; any exception from the dispatcher is ignored.
     */
    fun cancelJob(tag:String) {
        try {
            dispatcher.cancel(tag)
        } catch (e: Exception) {}
    }

    /**
     * Registrar entries in JobSchedulerService are not cleared here.
     */
    fun shutdown() {
        dispatcher.cancelAll()
    }

    /**
     * SCHEDULED_CALLBACK with owner tag refresh gives Tag_SCHEDULED_CALLBACK_refresh, which is
     * also the registrar key.
     */
    private fun generateTag(commands: Commands, ownerTag: String) = "Tag_${commands.name}_$ownerTag"
}
