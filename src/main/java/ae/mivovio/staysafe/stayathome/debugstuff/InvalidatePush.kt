package ae.mivovio.staysafe.stayathome.debugstuff

import com.google.firebase.iid.FirebaseInstanceId

/**
 * Invalidate the push token and instance id from Firebase.
 */
@Suppress("SameParameterValue")
internal suspend fun invalidatePush(token: String) {
    // Given the token, delete it.
    if (token.isNotBlank()) {
        // Blank tokens are skipped, but the instance ID is deleted regardless.
        FirebaseInstanceId.getInstance().deleteToken(token, "FCM")
    }

    // Always delete the instance ID too
    FirebaseInstanceId.getInstance().deleteInstanceId()
}
