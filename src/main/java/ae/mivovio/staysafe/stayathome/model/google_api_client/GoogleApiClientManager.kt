/*
 * Keeps one shared Google Play services client for the location API connected, and tries again
 * when location permission is granted, when the network comes back or when the connection is
 * suspended. Connection attempts go through ConnectionHandler, mostly posted to a dedicated looper
 * thread. Client callbacks reach GoogleApiListener, which notifies the registered
 * GoogleConnectionListener objects through Registrar and then runs the queued one-shot whenReady
 * callbacks on a background job. Callers get the singleton with getInstance, call retain for each
 * use and disconnect when done. When the count reaches zero, shutDown detaches every listener,
 * disconnects the client, stops the thread and clears the singleton, so the next getInstance
 * builds a fresh manager.
 */
package ae.mivovio.staysafe.stayathome.model.google_api_client

import ae.mivovio.staysafe.stayathome.ui.permissions.PermissionManager
import ae.mivovio.staysafe.stayathome.ui.permissions.PermissionManager.Permission
import ae.mivovio.staysafe.stayathome.utils.callbacks.WeakRegister
import ae.mivovio.staysafe.stayathome.utils.connectivity.NetworkConnectivityManager
import ae.mivovio.staysafe.stayathome.utils.connectivity.NetworkConnectivityManager.OnNetworkConnectivityListener
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager
import ae.mivovio.staysafe.stayathome.utils.threading.LooperThread

import android.content.Context
import android.os.Bundle

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

/**
 * Connection manager for Google Api
 */
class GoogleApiClientManager private constructor(context: Context) {

    /**
     * Permission grants and suspensions post connection attempts here, while networkUp calls run
     * directly on whatever thread delivers network events.
     */
    internal val looperThread: LooperThread = LooperThread().setName("GoogleApiConnector")
    internal val connectionHandler: ConnectionHandler = ConnectionHandler()
    private val registrar: Registrar
    /**
     * Holds retain calls minus disconnect calls; it is not changed by getInstance.
     */
    private val referenceCounter: AtomicInteger
    /**
     * Holds the one-shot callbacks from whenReady; it is a concurrent queue because whenReady and
     * the background job started in onConnected can both drain it.
     */
    private val onReadyRegistrar: ConcurrentLinkedQueue<(GoogleApiClient) -> Unit> by lazy{ ConcurrentLinkedQueue<(GoogleApiClient) -> Unit>()}
    /**
     * Only a LOCATION grant starts a connection attempt; init registers this listener only when
     * permission was missing, and shutDown unregisters it.
     */
    private val permissionListener: PermissionManager.Listener by lazy{ object :PermissionManager.Listener{
        override fun granted(permission: Permission) {
            if (permission == Permission.LOCATION) looperThread.post(connectionHandler)}
        override fun denied(permission: Permission) { }
        };}

    internal val googleApiClient: GoogleApiClient
    private val listener: GoogleApiListener

    inner class ConnectionHandler : Runnable, OnNetworkConnectivityListener {

        /**
         * looper thread
         */
        override fun run() {
            Log.v(LOG_TAG, "Google Api Trying to connect")
            // Because connect is skipped while the client is connected, the several triggers can
            // fire repeatedly without reconnecting an active client.
            if (!googleApiClient.isConnected) {
                googleApiClient.connect()
            }
        }

        override fun networkUp() {
            run()
        }

        override fun networkDown() {

        }

    }

    interface GoogleConnectionListener {
        fun onConnected(bundle: Bundle?)
        fun onConnectionSuspended(suspendedByReason: Int)
        fun onConnectionFailed(connectionResult: ConnectionResult)
    }

    inner class GoogleApiListener : GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

        override fun onConnected(bundle: Bundle?) {
            // Registered listeners are notified first, then the ready callbacks run on a
            // background job.
            registrar.callOnConnected(bundle)
            JobManager.submitOffMain { callOnReadyListeners(googleApiClient) }
        }

        override fun onConnectionSuspended(suspendedByReason: Int) {
            // The retry is scheduled RENEW_CONNECTION_DELAY (100) milliseconds later, before
            // listeners hear of the suspension.
            looperThread.postDelayed(connectionHandler, RENEW_CONNECTION_DELAY.toLong())
            registrar.callOnConnectionSuspended(suspendedByReason)
        }

        override fun onConnectionFailed(connectionResult: ConnectionResult) {
            registrar.callOnConnectionFailed(connectionResult)
        }
    }

    init {
        registrar = Registrar()
        listener = GoogleApiListener()
        // The same GoogleApiListener serves as both the connection callback and the failure
        // listener, and only LocationServices.API is added.
        googleApiClient = GoogleApiClient.Builder(context)
                .addConnectionCallbacks(listener)
                .addOnConnectionFailedListener(listener)
                .addApi(LocationServices.API).build()
        referenceCounter = AtomicInteger(0)
        referenceCounter.set(0)
        var permissionManager = PermissionManager.getInstance();
        // Connect now if permission is already held, otherwise wait for the grant callback.
        if(permissionManager.isGranted(context,Permission.LOCATION)){
            looperThread.post(connectionHandler)
        }else{
            permissionManager.register(context,Permission.LOCATION,permissionListener)
        }
        // The network listener is added in both branches, so networkUp can trigger connection
        // attempts too.
        NetworkConnectivityManager.getInstance(context).addListener(connectionHandler)
    }

    /**
     * Call for report the Api client is being used
     */
    fun retain(): GoogleApiClientManager {
        // Each user must call retain once to balance its later disconnect.
        referenceCounter.incrementAndGet()
        return this
    }

    /**
     * Register Google Api Listener
     */
    fun register(listener: GoogleConnectionListener):GoogleApiClientManager {
        registrar.register(ON_CONNECTED_REG_KEY, listener)
        registrar.register(ON_CONNECTION_SUSPENDED_REG_KEY, listener)
        registrar.register(ON_CONNECTION_FAILED_REG_KEY, listener)
        return this
    }

    /**
     * Report a caller won't use it in the future
     * If nobody calls it more time than needed.
     * This function might cut the communication.
     */
    fun disconnect() {
        // For example, two retains give 2; the first disconnect leaves 1, and the second reaches 0
        // and shuts down.
        if (referenceCounter.decrementAndGet() == 0) {
            shutDown()
        }
        // A disconnect at 0 takes the counter to -1, which does not shut down; it is reset to 0
        // and logged.
        if (referenceCounter.compareAndSet(-1, 0)) {
            Log.w(LOG_TAG, "Somebody disconnects more than they connect")
        }
    }

    /**
     * Synchronized on this manager instance, not on the companion lock used by getInstance.
     */
    @Synchronized
    private fun shutDown() {
        PermissionManager.getInstance().unregister(permissionListener)
        NetworkConnectivityManager.checkInstance()?.removeListener(connectionHandler)
        googleApiClient.unregisterConnectionCallbacks(listener)
        googleApiClient.unregisterConnectionFailedListener(listener)
        googleApiClient.disconnect()
        // Once instance is null, whenReady drops new callbacks and isConnected returns false until
        // getInstance creates a new manager with a new looper thread.
        referenceCounter.set(0)
        looperThread.shutdown()
        instance = null
    }

    /**
     * Dispatches connection events to the registered listeners
     */
    private inner class Registrar: WeakRegister<GoogleConnectionListener>() {

        /**
         * Each method notifies the listeners stored under one key; register stores each listener
         * under all three keys.
         */
        internal fun callOnConnected(bundle: Bundle?){
            for (callee in getCallees(ON_CONNECTED_REG_KEY)) {
                callee.onConnected(bundle)
            }
        }

        internal fun callOnConnectionSuspended(suspendedByReason: Int){
            for (callee in getCallees(ON_CONNECTION_SUSPENDED_REG_KEY)) {
                callee.onConnectionSuspended(suspendedByReason)
            }
        }

        internal fun callOnConnectionFailed(connectionResult: ConnectionResult){
            for (callee in getCallees(ON_CONNECTION_FAILED_REG_KEY)) {
                callee.onConnectionFailed(connectionResult)
            }
        }
    }

    /**
     * Polls until the queue is empty: a callback returns Unit, which is non-null, so the loop
     * continues, while poll returning null ends it. Each callback is removed before it runs, so it
     * runs once.
     */
    internal fun callOnReadyListeners(googleApiClient: GoogleApiClient) {
        do {
            val function = onReadyRegistrar.poll();
        } while (function?.invoke(googleApiClient) != null);
    }

    companion object {

        private val LOG_TAG = "GoogleApiManager"
        private val ON_CONNECTED_REG_KEY = "OnConnected"
        private val ON_CONNECTION_SUSPENDED_REG_KEY = "OnConnectionSuspended"
        private val ON_CONNECTION_FAILED_REG_KEY = "OnConnectionFailed"
        private val RENEW_CONNECTION_DELAY = 100

        /**
         * Set by getInstance and cleared by shutDown.
         */
        private var instance: GoogleApiClientManager? = null

        /**
         * Gives the instance of the connection manager
         */
        @Synchronized
        fun getInstance(context: Context): GoogleApiClientManager {
            var localInstance =  instance
            if (localInstance == null) {
                localInstance = GoogleApiClientManager(context)
                instance = localInstance
            }
            return localInstance
        }

        /**
         * Check the status of the connection
         * @return true if the connection is established
         */
        fun isConnected(): Boolean {
            // Returns false when no manager exists.
            return instance != null && instance?.googleApiClient?.isConnected?:false
        }

        /**
         * Register when Google Api is ready
         * @param onReadyListener
         */
        fun whenReady(onReadyListener: (GoogleApiClient) -> Unit) {
            // Without a live manager the callback is dropped, not queued.
            val instance = instance?: return
            instance.onReadyRegistrar.add(onReadyListener)
            // If the client is already connected, the queue is drained on the caller's thread;
            // otherwise the callback waits for the next onConnected.
            if (isConnected()) {
                instance.callOnReadyListeners(instance.googleApiClient)
            }
        }
    }

}
