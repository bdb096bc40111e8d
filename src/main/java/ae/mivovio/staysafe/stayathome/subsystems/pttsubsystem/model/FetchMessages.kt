/*
 * Asks the channel for up to readMaxItems messages, passing earliestId, and returns the response's
 * result; a null response, or any exception (which is logged), gives null.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.utils.logcat.Log

import io.wellanor.wellanorSdk.WellaNorChannel
import io.wellanor.wellanorSdk.WellaNorMessage

internal suspend fun fetchMessages
(
    channel : WellaNorChannel,
    earliestId : String?,
    readMaxItems : Int
)
    : List<WellaNorMessage>?
{
    // Read back the messages
    return try
    {
        val response = channel.getMessages(earliestId, readMaxItems)
        response?.result
    }
    catch ( e : Exception )
    {
        Log.v("PttModel", "Get Messages fails on $e")
        null
    }
}
