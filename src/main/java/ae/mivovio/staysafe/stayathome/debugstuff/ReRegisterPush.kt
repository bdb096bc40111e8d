package ae.mivovio.staysafe.stayathome.debugstuff

import ae.mivovio.staysafe.stayathome.utils.coroutines.safeResume
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import kotlin.coroutines.Continuation
import kotlin.coroutines.suspendCoroutine

suspend fun reRegisterPush() {
    // Suspends until the token arrives, or resumes with null if fetching it fails.
    val newToken = suspendCoroutine<String?> { cont ->
        var pendingContinuation: Continuation<String?>? = cont
        // Clearing pendingContinuation after resuming stops a later listener callback from resuming
        // the same continuation again.
        val onToken: (InstanceIdResult) -> Unit = { result: InstanceIdResult ->
            pendingContinuation?.safeResume(result.token)
            pendingContinuation = null
        }
        val onFail: (Exception) -> Unit = { _: Exception ->
            pendingContinuation?.safeResume(null)
            pendingContinuation = null
        }

        FirebaseInstanceId.getInstance().instanceId
                .addOnSuccessListener { onToken(it) }
                .addOnFailureListener { onFail(it) }
                .run {
                    // The task may already be finished by the time the listeners are attached
                    if(isCanceled || isComplete) pendingContinuation?.safeResume(if (isSuccessful) result?.token else null)
                }
    }

    // newToken is null when the fetch failed.
    Log.v("DebugMenu", "Renewed token = $newToken")
}
