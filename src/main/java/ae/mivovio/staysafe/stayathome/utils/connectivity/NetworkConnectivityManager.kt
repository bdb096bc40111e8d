/*
 * Watches network connectivity through one shared instance and passes each change to registered
 * listeners as networkUp or networkDown. getInstance builds the instance, and its init subscribes
 * to the system in one of two ways: from Lollipop on through a ConnectionStateMonitor network
 * callback, and below that through a connectivity broadcast receiver. Both paths lead to
 * onConnectivityChange, which turns the event into a boolean and hands the listener calls to
 * coroutineLauncher. shutdown undoes the registration that matches the API level and clears the
 * instance, so a later getInstance builds and registers a new one.
 */
package ae.mivovio.staysafe.stayathome.utils.connectivity

import ae.mivovio.staysafe.stayathome.utils.callbacks.WeakRegister
import ae.mivovio.staysafe.stayathome.utils.coroutines.Cor
import ae.mivovio.staysafe.stayathome.utils.logcat.Log

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.os.Build

class NetworkConnectivityManager private constructor(context: Context) {
  private val connectivityManager = context.getSystemService(
    Context.CONNECTIVITY_SERVICE
  ) as ConnectivityManager
  private val coroutineLauncher = Cor(
    Cor.singleThreadContext("NetworkConnectivityCaller")
  )

  private val receiver = ConnectivityListener()
  private val weakRegister = Registrar()
  /**
   * This is null below Lollipop, so every use goes through a safe call; the lambda routes monitor
   * events into onConnectivityChange.
   */
  private val connectionCallback: ConnectionStateMonitor? by lazy {
    when {
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
        ConnectionStateMonitor { state ->
          onConnectivityChange(state)
        }
      }
      else -> null
    }
  }

  companion object {
    /**
     * Shared by the monitor's network request and by isNetworkAvailable; a network counts only if
     * it uses one of these three transports.
     */
    private val transportTypes by lazy {
      when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> listOf(
          NetworkCapabilities.TRANSPORT_CELLULAR,
          NetworkCapabilities.TRANSPORT_WIFI,
          NetworkCapabilities.TRANSPORT_ETHERNET
        )
        else -> emptyList()
      }
    }

    /**
     * A log tag for network state.
     */
    private const val LOG_TAG = "NetworkState"
    /**
     * The event name used for network state change update
     */
    private const val NETWORK_EVENT = "NetworkEvent"
    /**
     * The singleton instance of the network state manager
     */
    private var instance: NetworkConnectivityManager? = null

    /**
     * Synchronized so that concurrent first calls build and register only one instance; once the
     * instance exists, the context passed in is ignored.
     */
    @JvmStatic
    @Synchronized
    fun getInstance(context: Context): NetworkConnectivityManager = instance
      ?: NetworkConnectivityManager(context).also {
        instance = it
      }

    /**
     * Retrieves the Network state manager instance
     */
    @Synchronized
    fun checkInstance(): NetworkConnectivityManager? {
      // Unlike getInstance, this never creates the instance, so callers get null before
      // getInstance runs or after shutdown.
      if (instance == null) {
        Log.e(LOG_TAG, "Network connectivity is not started! Please investigate!")
      }
      return instance
    }

    /**
     * The shutdown function kills the singleton
     */
    @Synchronized
    fun shutdown(context: Context) {
      try {
        Log.d(LOG_TAG, "Network connectivity is being destroyed")
        // Must mirror the API-level branch in init so that the registration made there is the one
        // undone here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          instance?.connectionCallback?.shutdown(instance?.connectivityManager)
        } else {
          // The broadcast receiver is only registered below Lollipop
          context.applicationContext.unregisterReceiver(instance?.receiver)
        }
        instance = null
      } catch (e: Exception) {
      }
    }
  }

  init {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      connectionCallback?.enable(connectivityManager)
    } else {
      val intentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
      context.applicationContext.registerReceiver(receiver, intentFilter)
    }
    Log.d(LOG_TAG, "Network connectivity manager created")
  }

  /**
   * Checks if the network is available
   */
  fun isNetworkAvailable(): Boolean {
    return when {
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
        // Returns true as soon as any known network reports one of transportTypes. A network with
        // only some other transport, or whose capabilities come back null, is skipped, and the
        // connected state is not checked on this path.
        connectivityManager.allNetworks.filterNotNull()
          .find { network ->
            transportTypes.find { type ->
              connectivityManager.getNetworkCapabilities(network)
                ?.hasTransport(type) ?: false
            } != null
          } != null
      }
      else -> {
        val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
        activeNetwork?.isConnected ?: false
      }
    }
  }

  fun addListener(listener: OnNetworkConnectivityListener): NetworkConnectivityManager {
    // Every listener is kept under the single NETWORK_EVENT key, which Registrar.call reads;
    // returning this lets calls be chained.
    weakRegister.register(NETWORK_EVENT, listener)
    return this
  }

  fun removeListener(listener: OnNetworkConnectivityListener): NetworkConnectivityManager {
    weakRegister.unregister(NETWORK_EVENT, listener)
    return this
  }

  internal fun onConnectivityChange(networkEvent: ConnectivityEventType) {
    Log.d(LOG_TAG, "network state report: $networkEvent")
    // Logging and listener calls run inside coroutineLauncher rather than directly in the system
    // callback. AVAILABLE and WITNESSED_AVAILABLE lead to networkUp, while LOST and UNAVAILABLE
    // lead to networkDown.
    coroutineLauncher.launch {
      val hasNetwork = networkEvent.asBoolean
      when {
        hasNetwork -> {
          Log.i(LOG_TAG, "Network is up again")
        }
        else -> {
          Log.w(LOG_TAG, "Network is down")
        }
      }
      weakRegister.call(hasNetwork)
    }
  }

  fun onNetworkWitness() {
    coroutineLauncher.launch {
      // A WITNESSED_AVAILABLE event is sent only when the system reports no usable network, and
      // since it counts as connected, listeners hear networkUp. If the system already sees a
      // network, nothing is sent.
      if (!isNetworkAvailable()) {
        onConnectivityChange(ConnectivityEventType.WITNESSED_AVAILABLE)
      }
    }
  }

  internal enum class ConnectivityEventType {
    LOST,
    UNAVAILABLE,
    AVAILABLE,
    WITNESSED_AVAILABLE;

    val asBoolean : Boolean
      get() {
        return when (this) {
          AVAILABLE -> true
          WITNESSED_AVAILABLE -> true
          UNAVAILABLE -> false
          LOST -> false
        }
      }

  }

  private inner class ConnectivityListener : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
      // Make sure we have started the network state instance
      getInstance(context)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // Connectivity broadcasts are not handled from Android P on
        return
      }
      if (intent?.action == ConnectivityManager.CONNECTIVITY_ACTION) {
        val extras = intent?.extras
        // The extra is read with a safe cast, so if it is missing or of another type, no event is
        // sent. A connected info gives AVAILABLE; anything else gives LOST.
        val networkInfo = extras?.get(ConnectivityManager.EXTRA_NETWORK_INFO) as? NetworkInfo
        networkInfo?.let {
          onConnectivityChange(
            if (it.isConnected) ConnectivityEventType.AVAILABLE
            else ConnectivityEventType.LOST
          )
        }
      }
    }
  }

  internal class ConnectionStateMonitor(
    val callback: (ConnectivityEventType) -> Unit
  ) : ConnectivityManager.NetworkCallback() {
    val networkRequest: NetworkRequest
    /**
     * Holds the networks currently reported up, so that LOST is sent only when the last of them
     * goes.
     */
    private val activeNetworks = mutableSetOf<Network>()

    init {
      val builder = NetworkRequest.Builder()
      // When several transport types are added, the request matches a network that has any one of
      // them.
      for (transportType in transportTypes) {
        builder.addTransportType(transportType)
      }
      networkRequest = builder.build()
    }

    fun enable(connectivityManager: ConnectivityManager) {
      connectivityManager.registerNetworkCallback(
        networkRequest,
        this
      )
    }

    fun shutdown(connectivityManager: ConnectivityManager?) {
      connectivityManager?.unregisterNetworkCallback(this)
    }

    override fun onLost(network: Network?) {
      network?.let {
        super.onLost(network)
        activeNetworks.remove(network)
        // Example: with Wi-Fi and cellular both up, losing Wi-Fi leaves one entry and sends
        // nothing; losing cellular after that empties the set and sends LOST.
        if (activeNetworks.isEmpty()) {
          callback(ConnectivityEventType.LOST)
        }
      }
    }

    override fun onUnavailable() {
      super.onUnavailable()
      callback(ConnectivityEventType.UNAVAILABLE)
    }

    override fun onAvailable(network: Network?) {
      network?.let {
        super.onAvailable(network)
        activeNetworks.add(network)
        // AVAILABLE is sent for every network that comes up, even when another network is already
        // active.
        callback(ConnectivityEventType.AVAILABLE)
      }
    }
  }

  /**
   * The subscription interface for network change report
   */
  interface OnNetworkConnectivityListener {
    /**
     * The internet connection is up again
     */
    fun networkUp()

    /**
     * The internet connection is down
     */
    fun networkDown()
  }

  private class Registrar :
    WeakRegister<OnNetworkConnectivityListener>() {
    /**
     * Calls all listeners to report network change
     */
    fun call(isConnected: Boolean) {
      // Each callee registered under NETWORK_EVENT gets networkUp when isConnected is true and
      // networkDown otherwise.
      getCallees(NETWORK_EVENT).forEach {
        when {
          isConnected -> it.networkUp()
          else -> it.networkDown()
        }
      }
    }

  }


}
