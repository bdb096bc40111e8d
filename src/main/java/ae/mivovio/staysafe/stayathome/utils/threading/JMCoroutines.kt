/*
 * Runs work on one context made by Cor.fixedThreadContext. launch and withContext go through a
 * lazily built Cor on that context. defer hands a plain blocking clause to the context's executor
 * and reports its outcome through a CompletableDeferred, which withBlocking awaits.
 */
package ae.mivovio.staysafe.stayathome.utils.threading

import ae.mivovio.staysafe.stayathome.utils.coroutines.Cor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

object JMCoroutines {

    private val managedPool = Cor.fixedThreadContext(15, "JMCoroutines")

    private val cor by lazy {
        Cor(managedPool)
    }

    fun launch(
        f: suspend CoroutineScope.() -> Unit
    ): Job {
        return cor.launch(f)
    }

    suspend fun <T> withContext(
        f: suspend CoroutineScope.() -> T
    ): T {
        return cor.withContext(f)
    }

    suspend fun <T> withBlocking(clause: () -> T) = defer(clause).await()

    fun <T> defer(clause: () -> T): CompletableDeferred<T> {
        val deferred = CompletableDeferred<T>()
        val pool = managedPool.pool
        return if(pool != null) {
            pool.execute {
                // A throwable from the clause completes the deferred exceptionally, so awaiting it
                // in withBlocking rethrows that throwable instead of leaving the await suspended.
                try {
                    deferred.complete(clause())
                } catch (e: Throwable) {
                    deferred.completeExceptionally(e)
                }
            }
            deferred
        } else {
            deferred
        }
    }

    fun shutdown(){
        try{
            cor.cancel()

        } catch (e: Exception){

        }
    }
}
