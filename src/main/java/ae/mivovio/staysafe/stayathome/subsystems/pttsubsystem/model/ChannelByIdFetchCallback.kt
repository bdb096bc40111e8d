/*
 * Bridges a channel-by-id fetch from the WellaNor SDK back into a suspended coroutine. When the
 * fetch finishes, the incoming incident descriptor is bound to the fetched channel and run through
 * the model's cache, and the cache's result resumes the waiting caller.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.PttModel.IncidentGroupsApi
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttIncidentDescriptor
import ae.mivovio.staysafe.stayathome.utils.logcat.Log

import io.wellanor.wellanorSdk.WellaNorChannel
import io.wellanor.wellanorSdk.exceptions.WellaNorException
import io.wellanor.wellanorSdk.interfaces.WellaNorFetchCallback

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class ChannelByIdFetchCallback(
    private val continuation: Continuation<PttIncidentDescriptor>,
    private val api: IncidentGroupsApi,
    private val channelId: String,
    private val incomingStream: PttIncidentDescriptor
) : WellaNorFetchCallback<WellaNorChannel> {
    override fun onFetchComplete(
        fetchedChannel: WellaNorChannel?,
        exception: WellaNorException?
    ) {
        // A failure is only logged. The binding and resume below still run, with a channel that
        // may be null, so the caller is resumed in either case.
        if (exception != null)
            Log.w("PttModel", "Fetch channel by id fails on $exception")
        Log.v("PttModel", "Found channel for $channelId: $fetchedChannel")
        IncidentChatBinder(incomingStream, fetchedChannel)
        continuation.resume(api.cache.updateDescriptor(incomingStream))
    }
}
