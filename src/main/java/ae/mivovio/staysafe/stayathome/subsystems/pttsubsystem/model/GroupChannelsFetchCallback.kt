/*
 * Turns a paginated channel-list response from the WellaNor SDK into PttChannelDescriptor objects
 * and resumes a suspended caller with them. A channel is kept only when its id is in
 * departmentIdSet and its name does not match PttModel.groupReservedRegex. On success it picks a
 * current channel if none is valid, merges the descriptors into rawChannelCache and reports the
 * SERVER source. When an error is reported or no channel survives the filter, it resumes with an
 * empty ERROR result instead.
 */
package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.UserDetails
import ae.mivovio.staysafe.stayathome.model.storage.Prefs
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttChannelDescriptor
import ae.mivovio.staysafe.stayathome.utils.date.DateHelpers
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.strings.orIfNullOrEmpty

import android.content.Context

import io.wellanor.wellanorSdk.PaginatedResponse
import io.wellanor.wellanorSdk.WellaNorChannel
import io.wellanor.wellanorSdk.WellaNorClient
import io.wellanor.wellanorSdk.exceptions.WellaNorException
import io.wellanor.wellanorSdk.interfaces.WellaNorFetchCallback

import java.util.HashMap

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class GroupChannelsFetchCallback<E>(
    private val continuation: Continuation<PttModel.ChannelFetchResult<PttChannelDescriptor>>,
    private val model: PttModel,
    private val wellaNorClient: WellaNorClient,
    private val departmentIdSet: List<String>,
    private val context: Context,
    private val channelIdToDepartmentLut: HashMap<String, UserDetails.Department>
) : WellaNorFetchCallback<PaginatedResponse<List<WellaNorChannel>>> {
    override fun onFetchComplete(
        it: PaginatedResponse<List<WellaNorChannel>>?,
        e: WellaNorException?
    ) {
        val originalWellaNorChannels = it?.result
        // A null response or null result gives an empty list, and a channel with a null name is
        // tested against the regex as an empty string.
        val wellaNorChannels = originalWellaNorChannels
            ?.filter {  it != null && it.id != null && departmentIdSet.contains(it.id) && !PttModel.groupReservedRegex.matches(it.name?:"") }
            ?: ArrayList<WellaNorChannel>()
        Log.v("PttModel", "Showing ${wellaNorChannels.size} of ${originalWellaNorChannels?.size}")

        // A fetch without error whose channels were all filtered out still takes the ERROR branch.
        if(e == null && wellaNorChannels.isNotEmpty()){
            if(!model.currentChannel.isValid()){
                val lastChannelId = Prefs.read(context, "PttLastSelectedChannel", "")
                // The channel saved under PttLastSelectedChannel is chosen if it is still listed;
                // for example, with three channels and a saved id not among them, the first
                // channel is chosen.
                val preferredChannel =
                    wellaNorChannels.find { it.id == lastChannelId } ?: wellaNorChannels.first()
                model.currentChannel =
                    PttModel.CurrentChannel(preferredChannel)
            }
            val descriptors = wellaNorChannels.map {
                PttChannelDescriptor().apply {
                    // A null or empty imageUrl is replaced by the department's iconUrl, or "".
                    avatarUrl = (it.imageUrl ?: "").orIfNullOrEmpty(
                        channelIdToDepartmentLut[it.id]?.iconUrl ?: ""
                    )
                    name = it.name
                    // The descriptor's own initial modifiedTimeStamp is compared with the
                    // channel's updatedAt converted to milliseconds, and the larger value is kept.
                    modifiedTimeStamp =
                        maxOf(modifiedTimeStamp, DateHelpers.iso2msec(it.updatedAt))
                    channelDesc = it
                }
            }
            model.rawChannelCache.merge(descriptors)
            // Each branch resumes the continuation exactly once, which wakes the suspended fetch
            // with its result.
            continuation.resume(
                PttModel.ChannelFetchResult(
                    descriptors,
                    PttModel.ChannelFetchSource.SERVER
                )
            )
        } else {
            continuation.resume(
                PttModel.ChannelFetchResult(
                    emptyList(),
                    PttModel.ChannelFetchSource.ERROR
                )
            )
        }
    }
}
