package ae.mivovio.staysafe.stayathome.lifecycle.sequences

import ae.mivovio.staysafe.stayathome.utils.exceptions.CaughtException
import ae.mivovio.staysafe.stayathome.utils.logcat.Log

import android.app.Application
import android.content.Context
import android.os.Bundle

/**
 * Something to execute, possibly asynchronously.
 */
abstract class Sequence(val context: Context, val type: SequenceType) {

    /**
     * Thrown to terminate a sequence, carrying a prognosis on whether it may be retried.
     */
    class SequenceFaultException(message: String, public val prognosis : FaultPrognosis) : CaughtException(message)


    /**
     * What to do now with this sequence.
     */
    enum class FaultPrognosis {
        /**
         * Go ahead and use those sequence parameters, for they are likely to succeed on a later attemp.
         * May repeat this and future sequences of this type.
         * Does not offer other parameters.
         */
        RETRIABLE,

        /**
         * Go ahead and use those sequence parameters, for they are likely to succeed on a later attempt.
         * May repeat this and future sequences of this type.
         * Offer other options (parameters) if available.
         */
        MAY_RETRY_SIMILAR,

        /**
         * Future sequences of this type and parameters are never going to succeed.
         * Seuquence should either offer other parameters for that sequence type, or
         * attempt other sequence types, or wait to be recalled later, or by next incremental round.
         */
        NEVER_RETRY_SUCH_SEQUENCES
    }

    /**
     * The default is an empty Bundle rather than null, but the property stays nullable, so
     * subclasses must handle null.
     */
    var parameters : Bundle? = Bundle()

    /**
     * Holds the reason from the latest fail() call, whether or not that call terminated the
     * sequence.
     */
    private var failureReason : String? = null
    protected var application : Application? = null

    /**
     * Fail the execution reporting the reason.
     */
    protected fun fail(reason: String, andTerminate : Boolean, recoverable : FaultPrognosis=FaultPrognosis.RETRIABLE ) {
        Log.w(LOG_TAG, "Sequence ${this.javaClass.simpleName} marked fail with reason $reason and will ${if(andTerminate) "terminate" else "continue for now"}");
        this.failureReason = reason;
        // With andTerminate false the sequence keeps running, and the fault is kept only in
        // failureReason.
        if(andTerminate) {
            throw SequenceFaultException(reason, recoverable)
        }
    }

    internal var LOG_TAG="SequenceType";

    /**
     * A SequenceFaultException is rethrown unchanged so its prognosis reaches the caller. Any
     * other Exception, including CancellationException, goes to onUncontrolledException; an
     * override that swallows it also hides cancellation. Errors pass straight through.
     */
    internal suspend fun execute() {
        try {
            executeInternal()
        } catch (e: SequenceFaultException) {
            throw e
        } catch (e: Exception){
            onUncontrolledException(e);
        }
    }

    /**
     * This method is called if you did have an uncontrlled exception.
     *
     * By default it prints the stack trace and rethrows the exception.
     * If this is not the desired behavior, simply override this method.
     *
     */
    protected open fun onUncontrolledException(e: Exception) {
        Log.printStackTrace(e)
        throw e;
    }

    /**
     * Returns this so the call can be chained right after construction.
     */
    fun withApplication(application: Application): Sequence {
        this.application = application
        return this
    }


    /**
     * Execute internally. This one may throw an exception to indicate failure. This is only useful if a coroutine
     * can catch the exception. It may be simpler to call fail(), which throws a SequenceFaultException when asked to terminate.
     */
    @Throws(InterruptedException::class)
    protected abstract suspend fun executeInternal()

    /**
     * Hook to run after execution; does nothing by default.
     */
    internal open fun finallyExecute() {

    }
}
