/*
 * Starts PttVoiceService, binds to it and exposes the bound instance through pttVoiceService,
 * reporting the outcome through a CompletableDeferred. canStart gates the bind callback:
 * startWellaNorService sets it, the first onServiceConnected consumes it, and reset clears it
 * before unbinding, so a connection that arrives after reset leaves pttVoiceService null. shutdown
 * unbinds through reset and then shuts the service down.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.services.PttVoiceService

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CompletableDeferred

class VoiceServiceHandler {
    var connection: ServiceConnection? = null
    var pttVoiceService: PttVoiceService? = null
    val canStart : AtomicBoolean = AtomicBoolean(false)

    companion object {
        const val LOG_TAG = "VoiceServiceHandler"
    }

    fun shutdown() {
        pttVoiceService?.let {
            reset(it.applicationContext)
            it.shutdown()
        }
    }

    fun startWellaNorService(context: Context?): CompletableDeferred<Boolean> {
        val returnVal = CompletableDeferred<Boolean>()
        canStart.set(true)
        // Without a context the deferred completes false at once, and nothing is started or bound.
        if (context != null && context.applicationContext != null) {
            val appContext = context.applicationContext!!
            val intent = Intent(appContext, PttVoiceService::class.java)
            appContext.startService(intent)
            connection = object : ServiceConnection {
                override fun onServiceDisconnected(className: ComponentName) {
                    // A deferred completes only once, so a disconnect after a successful connect
                    // does not change the true already reported.
                    returnVal.complete(false)
                    pttVoiceService = null
                }

                override fun onServiceConnected(className: ComponentName, serviceVal: IBinder) {
                    val binder = serviceVal as PttVoiceService.LocalBinder
                    // compareAndSet lets only the first connection after a start take the service;
                    // later connections, or one after reset, store null yet still complete true.
                    this@VoiceServiceHandler.pttVoiceService = if (canStart.compareAndSet(true, false)) binder.service else null
                    this@VoiceServiceHandler.pttVoiceService?.startPttSequence()
                    returnVal.complete(true)
                }
            }
            if (connection != null) {
                appContext.bindService(intent, connection!!, Context.BIND_AUTO_CREATE)
            } else {
                returnVal.complete(false)
            }
        } else {
            returnVal.complete(false)
        }
        return returnVal
    }

    fun reset(context: Context) {
        connection?.let {
            canStart.set(false)
            // Unbind errors, such as unbinding a connection that is not bound, are ignored.
            try {
                context.unbindService(it)
            } catch (ex: Exception) {
            }
        }
    }
}
