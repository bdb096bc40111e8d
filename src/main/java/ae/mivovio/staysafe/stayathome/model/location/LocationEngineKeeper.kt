/*
 * Keeps a single process-wide LocationPolicyManager and lets callers wait for it. Facades created
 * before the manager exists queue a setter callback in initRegistrar. The first
 * initIfNotAlreadyInitialised creates the manager, runs and empties that queue, then resolves
 * initPromise, so queued setters run before anything chained on the promise. shutdown tears the
 * manager down and drops the singleton, so the next getInstance starts with a fresh queue, promise
 * and flag.
 */
package ae.mivovio.staysafe.stayathome.model.location

import ae.mivovio.staysafe.stayathome.lifecycle.LifeCycleShell
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.SimpleMainPromise

import android.content.Context

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

class LocationEngineKeeper private constructor() {
    init {
        Log.d(LOG_TAG, "CTOR")
    }

    @Synchronized
    fun initIfNotAlreadyInitialised (context: Context): LocationEngineKeeper {
        // compareAndSet lets only the first call create the manager; later calls just return this
        // until shutdown resets the flag.
        if (alreadyInitialised.compareAndSet(false, true)) {
            Log.d(LOG_TAG, "Initialising")
            val locationManager =
                LocationPolicyManager(context).also { locMgr -> locationPolicyManager = locMgr }

            var cb = initRegistrar.poll()
            while (cb != null) {
                cb.invoke(locationManager)
                cb = initRegistrar.poll()
            }
            initPromise.resolve()
        }
        return this
    }

    var locationPolicyManager: LocationPolicyManager? = null
        private set

    private val initPromise: SimpleMainPromise = SimpleMainPromise()
    private val alreadyInitialised: AtomicBoolean = AtomicBoolean(false)

    val initRegistrar = ConcurrentLinkedQueue<(LocationPolicyManager)->Unit>()
    companion object {
        private var keeperInstance: LocationEngineKeeper? = null
        private const val LOG_TAG = "GpsKeeper"

        @Synchronized
        fun getInstance(): LocationEngineKeeper {
            if (null == keeperInstance) {
                Log.v(LOG_TAG, "Creating GPS KEEPER")
            }
            val locationEngineKeeper = keeperInstance ?: LocationEngineKeeper()
            keeperInstance = locationEngineKeeper
            return locationEngineKeeper
        }

        fun shutdown(context: Context) {
            keeperInstance?.let { instance ->
                Log.d(LOG_TAG, "Shutting down")
                instance.locationPolicyManager?.shutdown(context)
                instance.initPromise.clear()
                instance.locationPolicyManager = null
                instance.alreadyInitialised.set(false)
            }
            // Dropping the instance means a later getInitPromise returns the new keeper's promise,
            // not the one held before shutdown.
            keeperInstance = null
        }

        @Synchronized
        fun getInitPromise(): SimpleMainPromise {
            return getInstance().initPromise
        }

        // Returns null while LifeCycleShell reports a shutdown; otherwise it initialises if needed
        // and always returns a non-null manager, creating one when none is stored.
        fun createIfNeededAndAllowed(context: Context)=
            getInstance()
                .takeUnless { LifeCycleShell.isShuttingDown() }
                ?.run {
                    synchronized(this) {
                        initIfNotAlreadyInitialised(context)
                        locationPolicyManager
                            ?: LocationPolicyManager(context)
                                .also { locationPolicyManager = it }
                    }
                }.also {
                    if (it == null) {
                        Log.d(LOG_TAG, "Not initialised because LifeCycle says so")
                    }
                }
    }
}
