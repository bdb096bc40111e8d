/*
 * Turns the client's callback-based login into a suspending call that waits until onLoginComplete
 * fires. It then resumes with true when no error is given and false otherwise. The credentials
 * come from the user details, and trialsLeft is used only in the failure log.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.UserDetails
import ae.mivovio.staysafe.stayathome.utils.logcat.Log

import io.wellanor.wellanorSdk.WellaNorClient
import io.wellanor.wellanorSdk.WellaNorUser
import io.wellanor.wellanorSdk.exceptions.WellaNorException
import io.wellanor.wellanorSdk.interfaces.WellaNorLoginCallback

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal suspend fun PttModel.loginWithCallback
(
    wellaNorClient : WellaNorClient,
    userDetails : UserDetails,
    trialsLeft : Int,
)
    : Boolean? =
    suspendCoroutine { continuation ->

        wellaNorClient.login(userDetails.pttUserEmail, userDetails.pttPassword,
            object : WellaNorLoginCallback
            {
                override fun onLoginComplete
                (
                    user : WellaNorUser?,
                    primaryChannelId: String?,
                    error: WellaNorException?
                )
                {
                    // Only the lengths of the user name and the channel id are logged, never their
                    // values; a null shows as null.
                    Log.d("PttModel","Trying to log in with ${ user?.name?.length } and ${ primaryChannelId?.length }. Error is $error")
                    when ( error )
                    {
                        null ->
                        {
                            // The model is marked logged in before the caller resumes, so code
                            // after the call already sees that state.
                            markLoggedIn(true)
                            continuation.resume(true)
                        }

                        else ->
                        {
                            Log.e("PttModel", "Login failed $error. Trials left: $trialsLeft")
                            continuation.resume(false)
                        }
                    }
                }
            })
    }
