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
        var cont2: Continuation<String?>? = cont
        // Clearing cont2 after resuming stops a later listener callback from resuming the same
        // continuation again.
        val onToken: (InstanceIdResult) -> Unit = { result: InstanceIdResult ->
            cont2?.safeResume(result.token)
            cont2 = null
        }
        val onFail: (Exception) -> Unit = { d: Exception ->
            cont2?.safeResume(null)
            cont2 = null
        }

        FirebaseInstanceId.getInstance().instanceId
                .addOnSuccessListener { onToken(it) }
                .addOnFailureListener { onFail(it) }
                .run {
                    // The task may already be finished by the time the listeners are attached
                    if(isCanceled || isComplete) cont2?.safeResume(if (isSuccessful) result?.token else null)
                }
    }

    // newToken is null when the fetch failed.
    Log.v("DebugMenu", "Renewed token = $newToken")
}
