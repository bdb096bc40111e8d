package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.UserDetails.Department
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.utils.callbacks.SimpleStrongRegistrar
import ae.mivovio.staysafe.stayathome.utils.controlflow.Retry
import ae.mivovio.staysafe.stayathome.utils.coroutines.Cor
import ae.mivovio.staysafe.stayathome.utils.coroutines.launchUI
import ae.mivovio.staysafe.stayathome.utils.json.JsonArrayParser
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.FuturePromise
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.content.BroadcastReceiver
import android.content.Context

import com.google.firebase.messaging.RemoteMessage
import io.wellanor.wellanorSdk.WellaNorClient
import io.wellanor.wellanorSdk.interfaces.WellaNorLogoutCallback

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred

class PttModel {

    companion object {
        private var coroutine: Cor? = null
        private var pttModel: PttModel? = null
        private val state = AtomicReference(State.NOT_INITIALISED)
        private val lifeCycleHandler = SimpleStrongRegistrar<LifeCycleData>()
    }

    private enum class State {
        NOT_INITIALISED,
        INITIALISING,
        INITIALISED,
        SHUTTING_DOWN,
        PENDING_RESTART,
        ERROR
    }

    private enum class TalkingButtonState {
        IDLE,
        STARTING,
        TALKING,
        STOPPING
    }

    private var contextRef: WeakReference<Context>? = null
    private val serviceHandler = VoiceServiceHandler()
    private val wellaNorMessageEventRegistrar: MessageEventListener
    private val onStreamChangeRegistrar: StreamChangeRegistrar
    private val broadcastReceiverRegistrar: BroadcastRegistrar
    private val rawChannelCache: RawChannelCache
    private val onLogin: SimpleStrongRegistrar<Boolean> // external listeners
    private val onTalkingState: ArrayList<WeakReference<(Boolean, Boolean) -> Unit>>
    private val onLoginTasks: ConcurrentLinkedQueue<OnLoginTask>
    private val deferredVlInstance: CompletableDeferred<WellaNorClient>
    private val loginGuard: AtomicBoolean
    private val connectionRegistrar: SimpleStrongRegistrar<ConnectionEvent>
    private val messageBroadcastReceiver: BroadcastReceiver

    fun populateDepartments(reload: Boolean): Future<ArrayList<Department>> {
        val promise = FuturePromise.create<ArrayList<Department>>()
        // With reload set the lambda yields false. On a cache hit the promise resolves at once and
        // no job is started.
        val cached = rawChannelCache.getDepartmentsIfValid { !reload }
        if (null != cached) {
            promise.resolve(cached.departments)
            return promise
        }
        val output = ArrayList<Department>()
        JobManager.submit({
                              val cd = ConfigurationStore.instance
                              // The list is filled only inside the job and handed out through the
                              // completion callback, never before.
                              output.clear()
                              if (PermissionProfileResolver().isSupervisor) {
                                  val url = UriComposer()
                                          .appendPath("Departments/Query/json/#org/#org")
                                          .appendQueryParameter("DispatchFilterPolicy", "3")
                                          .toString()
                                  HttpTransceiver().get(url, null, null)
                                          .also { rcode ->
                                              if (rcode.isSuccess) {
                                                  val items = JsonArrayParser(rcode.data)
                                                  output.addAll((0 until items.jsonArray.length()).map {
                                                      try {
                                                          val parser =
                                                                  items.getJsonParser(it)
                                                          Department::class.java.newInstance()
                                                                  .fromJson(parser) as Department
                                                      } catch (e: Exception) {
                                                          // A row that fails to parse becomes a blank
                                                          // Department, so the list keeps one entry per array
                                                          // item. A supervisor response with any rows
                                                          // therefore skips the fallback below.
                                                          Department::class.java.newInstance()
                                                      }
                                                  })
                                              } else {
                                                  Log.w(
                                                          "PttModel",
                                                          "Could not fetch departments for supervisor. Using departments for a user"
                                                  )
                                              }
                                          }
                              }
                              // Reached when the user is not a supervisor, the request failed or
                              // it returned no rows. Only departments with a PTT channel id are
                              // kept, and only this fallback list is written to the cache.
                              if (output.isEmpty()) {
                                  output.addAll(cd.userDetails.departments.filter {
                                      !it.pttChannelId.isNullOrEmpty()
                                  })
                                  rawChannelCache.setDepartments(output)
                              }
                          }, "DepPopulate", {
            // The job reports a throwable on failure or null on success. The promise settles
            // exactly once either way.
            if (null != it) {
                promise.reject(it)
            } else {
                promise.resolve(output)
            }
        })
        return promise
    }

    fun forwardMessageToVL(context: Context, remoteMessage: RemoteMessage) {
        // Push messages wait on the UI until the client instance is available.
        launchUI {
            awaitVlInstance().handlePushMessage(context, remoteMessage)
        }
    }

    private fun callLoginListeners(status: Boolean) {
        onLogin.callWith(status)
        // Lifecycle listeners are told only about a successful login, and they get the application
        // context.
        if (status) contextRef?.get()?.applicationContext?.let {
            lifeCycleHandler.callWith(LifeCycleData(it, true))
        }
    }

    private fun callTalkingStateListeners(from: Boolean, to: Boolean) {
        // Owners may have been collected. Dead references are pruned before the remaining
        // listeners are invoked.
        onTalkingState.removeAll { it.get() == null }
        onTalkingState.forEach { it.get()?.invoke(from, to) }
    }

    /**
     * A missing client counts as not logged in, as does a blank session token.
     */
    val isAlreadyLoggedIn: Boolean
        get() = !safeVlInstance()?.sessionToken.isNullOrBlank()

    private suspend fun awaitVlInstance(): WellaNorClient = deferredVlInstance.await()

    suspend fun login(): Boolean {
        // Runs once the client is logged in
        val loginCompletion: suspend (Context) -> Unit = { loginContext ->
            serviceHandler.reset(loginContext)
        }
        // Without a live context login fails before the guard is taken.
        val context = contextRef?.get() ?: return false
        if (isAlreadyLoggedIn) {
            Log.v("PttModel", "Found to be already logged in")
            // This runs the queued login tasks and notifies listeners before the service is reset.
            markLoggedIn(true)
            loginCompletion(context)
            return true
        }
        val userDetails = ConfigurationStore.instance.userDetails
        val userEmail = userDetails.pttUserEmail
        val password = userDetails.pttPassword
        return if (userEmail.isNullOrBlank() || password.isNullOrBlank()) {
            // Only the credential lengths are logged, never their values.
            Log.w("PttModel",
                  "NOT REGISTERED ${userEmail?.length}/${password?.length}")
            false
        } else {
            // Only one login may run at a time; a concurrent caller gets false instead of waiting.
            if (!loginGuard.compareAndSet(false, true)) {
                Log.printStackTrace(
                        "PttModel", "Login already takes place. Dismissing with false")
                return false
            }

            val vlInstance = awaitVlInstance()
            val ret = Retry.untilSuccess { loginSuccess(vlInstance, userDetails) } as Boolean
            loginGuard.set(false)
            // On success the state is left as is here. On failure the state becomes ERROR and
            // listeners are told false.
            if (ret) loginCompletion(context) else markLoggedIn(false)
            return ret
        }
    }

    @Synchronized
    fun shutdown() {
        Log.i("PttModel", "Shutting down")
        // Set first so that a PENDING_RESTART stored by another thread during shutdown can be
        // detected below.
        state.set(State.SHUTTING_DOWN)
        deferredVlInstance.cancel()
        onLoginTasks.clear()
        try {
            deletePlayerAndRecorderListeners()
        } catch (e: Exception) {
        }
        serviceHandler.shutdown()
        deferredVlInstance.cancel()
        safeVlInstance()?.also {
            it.disconnect()
            it.logout(WellaNorLogoutCallback { })
            it.clearCurrentUser()
        }
        try {
            val srvc = serviceHandler.connection
            if (null != srvc) {
                serviceHandler.pttVoiceService?.unbindService(srvc)
            }
        } catch (e: Exception) {
        }
        callLoginListeners(false)
        // The talking state is reset to IDLE with id -1.
        setTalkingState(TalkingState(TalkingButtonState.IDLE, -1))
        rawChannelCache.invalidate()
        try {
            contextRef?.get()?.unregisterReceiver(messageBroadcastReceiver)
        } catch (ex: Exception) {
            Log.w("PttModel", "Cannot unregister broadcast receiver $ex")
        }
        broadcastReceiverRegistrar.clear()
        onStreamChangeRegistrar.clear()
        wellaNorMessageEventRegistrar.clear()
        connectionRegistrar.clear()
        // The context is captured before the reference is cleared so that a restart can still use
        // it.
        val context = contextRef?.get()
        pttModel = null
        contextRef = null
        // A restart happens only if PENDING_RESTART was set while shutting down. Either way the
        // state ends as NOT_INITIALISED.
        if (null != context && state.compareAndSet(
                    State.PENDING_RESTART,
                    State.NOT_INITIALISED
            )) launchUI { restartAfterShutdown(context) }
        else state.set(State.NOT_INITIALISED)
        coroutine?.shutdown()
        Log.i("PttModel", "Finished shutting down")
    }

    fun markInitError(context: Context) {
        state.set(State.NOT_INITIALISED)
        try {
            // The receiver may not be registered yet, so an exception here is ignored.
            context.unregisterReceiver(messageBroadcastReceiver)
        } catch (e: Exception) {
        }
        serviceHandler.reset(context)
    }

    private fun pttIsRegisteredInTheServer(): Boolean {
        val userDetails = ConfigurationStore.instance.userDetails
        // Registration also counts as missing while the debug API forces re-registration.
        return !userDetails.pttUserId.isNullOrEmpty() &&
                !userDetails.pttPassword.isNullOrEmpty() &&
                !debugApi.forceReg
    }

    fun markLoggedIn(status: Boolean) {
        Log.v("PttModel", "Marked as ${if (status) "LoggedIn" else "NOT logged in"}")
        state.set(if (status) State.INITIALISED else State.ERROR)
        // The tasks are not removed, so they run again on every later successful login until
        // shutdown clears the queue.
        if (status) onLoginTasks.forEach { it.callback() }
        callLoginListeners(status)
    }

    fun addOnLoginTask(name: String, callback: () -> Unit) {
        onLoginTasks.add(OnLoginTask(name, callback))
    }

    fun registerForLogin(onStateChange: (Boolean) -> Unit): String? {
        // A caller registering while already logged in is told true at once, before it is added.
        if (isAlreadyLoggedIn) {
            onStateChange(true)
        }
        return onLogin.register(onStateChange)
    }

    fun unRegisterForLogin(handle: String?): Unit? = handle?.let { onLogin.unregister(it) }

    fun registerForTalkingState(talkingStateRef: WeakReference<(Boolean, Boolean) -> Unit>) {
        onTalkingState.add(talkingStateRef)
    }
}
