package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.permresolvers.PermissionProfileResolver
import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttChannelQueryDesc
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttIncidentDescriptor
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttIncidentList
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttStream
import ae.mivovio.staysafe.stayathome.utils.callbacks.StrongRegistrar
import ae.mivovio.staysafe.stayathome.utils.coroutines.Cor
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import android.net.Uri
import io.wellanor.wellanorSdk.WellaNorChannel
import io.wellanor.wellanorSdk.WellaNorChannelFlag
import io.wellanor.wellanorSdk.WellaNorClient
import io.wellanor.wellanorSdk.WellaNorMessage
import io.wellanor.wellanorSdk.WellaNorResult
import io.wellanor.wellanorSdk.interfaces.WellaNorFetchCallback
import io.wellanor.wellanorSdk.interfaces.WellaNorMessageEventListener
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/** pttModel is the data management entity for Ptt.
 * It integrates the voice layer SDK to abstract PTT channel handling.
 * */
class PttModel {
    // region classes, structs, interfaces and aliases

    // this class implements the listener for the wellanor sdk.
    // specific methods forward to the onAnyEvent routine, where generic routines can be implemented,
    // and specific callbacks can derive from this class
    open class BaseMessageEvent: WellaNorMessageEventListener {
        /**
         * Only an id is known for a removed message, so onAnyEvent gets null and overrides must
         * accept it.
         */
        override fun onMessageRemoved(messageId: String, channel: WellaNorChannel) = onAnyEvent(null)
        override fun onMessageReuploaded(message: WellaNorMessage) = onAnyEvent(message)
        override fun onMessagePosted(message: WellaNorMessage) = onAnyEvent(message)
        override fun onMessageUpdated(message: WellaNorMessage) = onAnyEvent(message)
        /**
         * Missed messages are deliberately not forwarded to onAnyEvent.
         */
        override fun onMissedMessagesRetrieved(missedMessages: MutableMap<WellaNorChannel, MutableList<WellaNorMessage>>) {}
        open fun onAnyEvent(wellaNorMessage: WellaNorMessage?) {}
    }
    // endregion

    // this class handles the loading of paginated lists of incidents that have ptt active,
    // and deploying model objects (incident descriptors) capable of querying individual channels for messages
    class IncidentGroupsApi(incidentGroupsCache: PttIncidentCache) {
        companion object {
            /**
             * These values are sent comma-joined as UserInIncidentStatuses, i.e.
             * "110,111,115,120,121,200,201".
             */
            val relevantStatusesInIncident = arrayOf(110, 111, 115, 120, 121, 200, 201)
        }
        // the cache from which queried data is retrieved, and where channels are inserted
        val cache = incidentGroupsCache

        // initializes registrar callbacks
        init {
            // Each IncidentGroupsApi instance registers its own listener. If pttModel or its
            // registrar is null, nothing is registered and posted messages never touch cached
            // descriptors.
            pttModel?.messagesRegistrar()?.register (object: BaseMessageEvent() {
                override fun onMessagePosted(message: WellaNorMessage) {
                    // The super call forwards to onAnyEvent, so generic handling still runs before
                    // the cache lookup.
                    super.onMessagePosted(message)
                    // TODO: check if this is an event for our purposes. If yes, propagate PttIncidentDescriptor event listener

                    // if we find a ptt incident descriptor that has a channel whose channel id matches the posted message,
                    //   touch it.
                    cache.find { descriptor: PttIncidentDescriptor -> descriptor.channelDesc?.id == message.channelId }?.apply { touch() }
                }
            })
        }


        /** queries a range of incident descriptors through the cache, which is supplied with the
         * query3 request for the ranges it has to fetch.
         * @return the list of incident descriptors */
        fun queryIncidentDescriptors(startingIndex: Int = 0, forceQuery: Boolean = false): PttIncidentList {
            // each query covers 200 rows starting at startingIndex
            val desiredRange = startingIndex until startingIndex + 200
            // The fetch lambda yields null when the request fails, and forceQuery is handed to the
            // cache unchanged.
            return cache.getValues(desiredRange, { range ->
                HttpTransceiver()
                    .get (buildQuery3ForIndexRange(range))
                    .let{ response -> if (response.isSuccess) PttQuery3Result().fromJson (JsonParser(response.dataAsJson)) else null }
            }, forceQuery)
        }

        // builds the uri for the bulk incident query as ptt for the given index range
        private fun buildQuery3ForIndexRange(range: IntRange): String
        {
            // startRow and maxRows come from the range. For example, startingIndex 200 gives range
            // 200 until 400, which sends startRow=200 and maxRows=200.
            val baseUriBuilder = UriComposer()
                .appendPath("incident/DynamicQuery3/json/#org/#org")
                .appendQueryParameter("Profile",                "IncidentMobilePtt")
                .appendQueryParameter("showAllUsers",           if (PermissionProfileResolver().isSupervisor()) "true" else "false")
                .appendQueryParameter("startRow",               range.first.toString())
                .appendQueryParameter("maxRows",                range.count().toString())
                .appendQueryParameter("sortDir",                "desc")
                .appendQueryParameter("sortField",              "PttLastConversationDate")
                .appendQueryParameter("IsAllDone",              "false")
                .appendQueryParameter("UserInIncidentStatuses", relevantStatusesInIncident.joinToString(",") )

            // and compute between two in-query parameters versions, depending on whether we're in supervisor mode
            // or no. In the former, we include every incident within the status filter, and in the latter, we
            // restrict it to the ones dispatched to us.
            if (PermissionProfileResolver().isSupervisor())
                // Supervisors get every incident within the status filter, while other users are
                // limited to incidents dispatched to their userId.
                baseUriBuilder.appendQueryParameter("IncludePttInStatusesFilter", "true")
            else
                baseUriBuilder.appendQueryParameter("DispatchedUserId", ConfigurationStore.getInstance().userId.toString())
            return baseUriBuilder.toString()
        }

        // builds the uri requesting the Query3 descriptor of a specific incident id
        private fun buildQuery3ForIndexRange(incidentId: Long): String =
            UriComposer().appendPath    ("incident/DynamicQuery3/json/#org/#org")
                .appendQueryParameter   ("Profile", "IncidentMobilePtt")
                .appendQueryParameter   ("incidentId", incidentId.toString())
                .toString()


        /** given a wellanor channel id, this function queries and returns the incident object that owns it.
         *
         * @param channelId the wellanor channel id to query for
         * @return an incident group descriptor holding the incident data and the wellanor channel object,
         *         or null if there is no wellanor instance or the channel could not be fetched
         */
        suspend fun findIncidentChatById(channelId: String, incomingStream: PttIncidentDescriptor)
                : PttIncidentDescriptor? = suspendCoroutine { suspender ->
            safeVlInstance()?.getChannel(channelId, object: WellaNorFetchCallback<WellaNorChannel>() {
                // The continuation must be resumed exactly once on every path; resuming it a
                // second time throws IllegalStateException.
                override fun onSuccess(vlChannel: WellaNorChannel?, flags: MutableSet<WellaNorChannelFlag>?) {
                    Log.v ("PttModel", "findIncidentChatById got $vlChannel");
                    // A descriptor already in the cache wins over incomingStream, so the cached
                    // object is the one that receives the channel and is returned.
                    cache.find(vlChannel!!.id)?.let {knownIncident ->
                        suspender.resume(knownIncident.advanceChannel(vlChannel))
                        // This return keeps the fallback resume below from running after a cached
                        // descriptor has already resumed the caller.
                        return
                    }
                    // otherwise sets the server channel into the supplied incident descriptor
                    suspender.resume(incomingStream.advanceChannel(vlChannel))
                }
                override fun onError(error: WellaNorResult) {
                    Log.v        ("PttModel", "findIncidentChatById $channelId error")
                    Log.w        ("PttModel", "findIncidentChatById got error: $error");
                    // Resuming with null here keeps the suspended caller from waiting forever when
                    // the channel fetch fails.
                    suspender.resume (null)
                }
            }) ?: suspender.resume(null)
        } // findIncidentChatById

        // queries the mdr for a particular incident id to obtain its ptt channel data.
        fun getChannelQueryDescForIncidentId(incidentId: Long): PttChannelQueryDesc? =
            UriComposer().appendPath    ("PTT/GetByObject/json/#org/#org")
                .appendQueryParameter   ("PttGroupType",   "2")
                .appendQueryParameter   ("ObjectId",       incidentId.toString())
                .build().toString()
                .let    { query -> HttpTransceiver().get (query)  }
                .let    { response -> if (response.isSuccess) response else null  }
                ?.let   { PttChannelQueryDesc(it.dataAsJson)  }



        /** retrieves the wellanor channel data for a specific incident id following the algorithm below:
         * a) look up the cache. if it's there, get it.
         * b1) query for the channel.
         * b2) query for the incident as ptt by id
         * c) combine in a identical fashion to begin query and return it
         * @param incidentId the incident ID to query the ptt descriptor for
         * @return perhaps a complete descriptor*/
        suspend fun setChannelTo(incidentId: Long): PttIncidentDescriptor? {
            // part a: ask for it in the cache
            (cache.find (incidentId))?.let { descriptor -> if (descriptor.channelDesc != null) return descriptor }
            // Without a coroutine helper no request is made at all, even when the cache held the
            // incident without a channel.
            val lcoroutine = coroutine ?: return null
            // part b1: ask for the channel desc
            val channelData = lcoroutine.withContext {
                // An invalid channel descriptor is treated the same as a failed request.
                getChannelQueryDescForIncidentId(incidentId)?.let { response ->
                    if (response.isValid) response
                    else null
                }
            } ?: return null


            // part b2: ask for the incident as ptt
            val newCache = coroutine?.withContext {
                // The result is null if the coroutine helper is missing or the request fails, and
                // it is passed to fromQuery3 as is.
                HttpTransceiver()
                    .get (buildQuery3ForIndexRange(incidentId))
                    .let { response -> if (response.isSuccess) PttQuery3Result().fromJson (JsonParser(response.dataAsJson)) else null }
            }

            // part c - combine with original
            val partialByQ3 = PttIncidentDescriptor().fromQuery3(newCache)
                .apply { channelQueryDesc = channelData }

            // A valid channel descriptor can still lack a channel id. In that case no wellanor
            // lookup happens and null is returned.
            val pttChannelId = channelData.pttChannelId
            if (pttChannelId == null) {
                Log.v ("PttModel", "setChannel to - CHANNEL IS EMPTY")
                return null
            }
            // partialByQ3 is returned only when the cache holds no descriptor for the fetched
            // channel.
            return findIncidentChatById(pttChannelId, partialByQ3)
                .also   { Log.v("PttModel", "setChannelTo $it") }
        }

        // clears the cache entries for the specified incident id
        fun invalidateCacheForIncidentId(incidentId: Long) {
            cache.invalidateForIncidentId(incidentId)
        }
    } // IncidentGroupsApi

    // this class manages the underlying muting placeholder mechanism.
    class MutePlaceholderApi(val model: PttModel) {
        // replaces a placeholder with a target wellanor channel id so the mute is associated with it.
        // This DOES NOT mute or unmute the channel itself, just moves the mute record.
        fun fillPlaceholderForChannel(channel: PttStream, wellaNorChannelId: String) {
            // Only incident descriptors produce a placeholder, so for any other stream nothing is
            // moved.
            placeholderForPttStreamChannel(channel)?.let { placeholder ->
                model.mutes.findMuteById(placeholder)?.let { muteRecord ->
                    model.mutes.set(wellaNorChannelId, muteRecord)
                    // The record is stored under the channel id before the placeholder key is
                    // removed, so it is never absent from mutes and ends up under a single key.
                    model.mutes.remove(placeholder)
                }
            }
        }

        // builds a placeholder id for a channel that does not have a wellanor channel id yet but perhaps has
        // a mute associated.
        fun placeholderForPttStreamChannel(channel: PttStream): String? {
            // For example, incidentId 42 gives the key "Placeholder for incident #42".
            return if (channel is PttIncidentDescriptor)
                "Placeholder for incident #" + channel.incidentId
            else null
        }
    }

}
