package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.configuration.datastructs.Permissions
import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttChatDescriptor
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttEditedGroupDescriptor
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttStream
import ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model.datastructs.PttUserDescriptor
import ae.mivovio.staysafe.stayathome.utils.json.JsonArrayParser
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.threading.FuturePromise
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc
import ae.mivovio.staysafe.stayathome.utils.typeutils.isOneOf

import io.wellanor.wellanorSdk.FetchResult
import io.wellanor.wellanorSdk.WellaNorChannel
import io.wellanor.wellanorSdk.WellaNorMessage
import io.wellanor.wellanorSdk.interfaces.WellaNorFetchCallback
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONArray
import org.json.JSONObject

class PttModel {
	enum class GroupType (val kindAtServer: Int) {
		CUSTOM   (1),
		INCIDENT (2)
	}

	private enum class State {
		NOT_INITIALISED,
		INITIALISING,
		INITIALISED,
		INITIALISATION_FAILED
	}

	internal enum class TalkingButtonState {
		IDLE,
		STARTING,
		TALKING,
		STOPPING
	}

	internal data class TalkingState (private val state: TalkingButtonState,
									  private val since: Long = TimeCalc.currMs()) {
		fun getSince(): Long { return since }
		fun getState(): TalkingButtonState { return state }
		/**
		 * STOPPING does not count as talking, even though the button has not reached IDLE.
		 */
		fun isTalking(): Boolean {
			return state.isOneOf(TalkingButtonState.STARTING, TalkingButtonState.TALKING)
		}
		val ageSec: Long
			get() = TimeCalc.secSince(since)
	}

	internal val rawChannelCache: RawChannelCache

	enum class ChannelFetchSource {
		SERVER,
		CACHED,
		ERROR;

		/**
		 * Cached and server results are both usable. Only ERROR is not.
		 */
		fun isValid(): Boolean { return this == SERVER || this == CACHED }
	}

	class ChannelFetchResult<out T>(val data: List<T> = emptyList(),
									val source: ChannelFetchSource) {
		constructor(source: ChannelFetchSource): this(emptyList(), source)
	}

	data class MessagesResult(val channelId: String) {
		val messages = ArrayList<WellaNorMessage>()
		/**
		 * Existing messages keep their order and take the new duration. If an id repeats in
		 * newData, the last copy sets the duration, but every copy of an unseen id is appended.
		 */
		fun merge(newData: Collection<WellaNorMessage>) {
			// Known messages take the new durations, unseen messages are appended
			val oldIDs = messages.map { it.id }.toSet()
			// Messages with a non-positive duration are logged newest first. They are still
			// merged.
			Log.v("PttModel", "Suspected of being invalid:\n" + newData.asSequence().filter { !(it.duration > 0) }.sortedByDescending { it.timestamp }.joinToString(separator = "\n") {
				"${it.id}" +
						" info = [name = ${it.channelID}" +
						" len = ${it.length}" +
						" dur = ${it.duration}" +
						" time = ${it.timestamp}" +
						" path = ${it.path}]"
			})
			val newDataMap = newData.associateBy { it.id }
			messages.forEach {
				newDataMap.get(it.id)?.let { newMsg -> it.duration = newMsg.duration }
			}
			messages.addAll(newData.filterNot { oldIDs.contains(it.id) })
		}
	}

	data class ConnectionEvent(val connected: Boolean?, val exception: Exception? = null)

	class GroupEditorApi(private val adHocGroupsApi: AdHocGroupsApi) {
		fun getUsers(searchTerms: String): List<PttUserDescriptor> {
			val configStore = ConfigurationStore.instance
			val userId = configStore.userId
			val orgId = configStore.orgId
			val permissionIds = listOf(
				Permissions.PermissionIds.isAllowedToUsePttInMobile.id,
				Permissions.PermissionIds.isLDUserPTTFeature.id)
			val uri = UriComposer().appendPath("redis/autocomplete_redis/json/#org/#org")
				.appendQueryParameter("userid", userId.toString())
				.appendQueryParameter("orgid", orgId.toString())
				.appendQueryParameter("options", 34.toString())
				.appendQueryParameter("showAllTypeUsers", "true")
				.appendQueryParameter("showDisableUsers", "false")
				.appendQueryParameter("filterUserFieldName", "")
				.appendQueryParameter("DispatchFilterPolicy", 2.toString())
				.appendQueryParameter("searchText", searchTerms)
				.appendQueryParameter("userPermissionIds", permissionIds.joinToString(","))
				.build()
			val retcode = HttpTransceiver().get(uri.toString(), null, null)
			// A failed request returns an empty list, the same as a search with no matches.
			return if (retcode.isSuccess)
				JsonArrayParser(retcode.data).asJsonableArrayList(PttUserDescriptor::class.java)
			else emptyList()
		}

		fun addGroup(group: PttEditedGroupDescriptor): HttpRetcode {
			val configStore = ConfigurationStore.instance
			// A set removes duplicate members. With the creator added, a group of 3 where one
			// entry is the creator sends 3 ids, not 4.
			val members = group.members.asSequence().map { it.userId }.toMutableSet()
			// The creator is always a member of the group
			members.add(configStore.userId)
			val uri = UriComposer().appendPath("PTT/UpsertGroup/json/#org/#org").toString()
			val groupJson = JsonBuilder().add("PttGroupName", group.name)
			val nestedJson = members.asSequence().map { JSONObject().put("UserId", it) }
			var arr = JSONArray()
			for (json in nestedJson) {
				arr = arr.put(json)
			}
			val groupWithMembers = groupJson.addJsonArray("PttGroupMembers", arr)
			// PttGroupId is sent only when the edited group already carries one.
			if (group.id != null) {
				groupWithMembers.add("PttGroupId", group.id)
			}
			val retcode = HttpTransceiver()
				.post(uri, JsonBuilder().add("PttGroup", groupWithMembers).toString(), null, null)
			if (retcode.isSuccess) {
				// Forcing the query skips the 60-second cache so the saved group shows up at once.
				adHocGroupsApi.queryGroups(GroupType.CUSTOM, true)
			}
			return retcode
		}
	}

	class AdHocGroupsApi(rawChannelCache: RawChannelCache) {
		private val rawCache = rawChannelCache

		fun queryGroups(groupType: GroupType, forceQuery: Boolean = false): ChannelFetchResult<PttChatDescriptor> {
			// Cached groups are served only when the cache is valid within 60 seconds and holds at
			// least one chat descriptor. Otherwise the server is queried, and forceQuery always
			// queries.
			if (!forceQuery && rawCache.isValidBySec(60)) {
				val filtered = rawCache.getAll { it is PttChatDescriptor }.filterIsInstance<PttChatDescriptor>()
				if (filtered.isNotEmpty()) {
					return ChannelFetchResult(filtered, ChannelFetchSource.CACHED)
				}
			}
			val uri = UriComposer().appendPath("ptt/QueryGroups/json/#org/#org")
				.appendQueryParameter("sortField", "LastConversationDate")
				.appendQueryParameter("sortDir", "desc")
				.appendQueryParameter("PttGroupType", groupType.kindAtServer.toString())
				.toString()
			val retcode = HttpTransceiver().get(uri, null, null)
			// The WellaNor channel fetch starts before the HTTP result is checked, so both
			// requests are in flight together.
			val channelFuture = FuturePromise.create<HashMap<String, WellaNorChannel>>()
			val client = PttModel.safeVlInstance()
			if (client != null) {
				client.getChannels(1, 1000, object : WellaNorFetchCallback<List<WellaNorChannel>> {
					override fun onFetchResultAvailable(fetchResult: FetchResult<List<WellaNorChannel>>?) {
						val channels = HashMap<String, WellaNorChannel>()
						fetchResult?.data?.forEach { channels[it.id] = it }
						channelFuture.done(channels)
					}
				})
			}
			return if (retcode.isSuccess) {
				val channels = channelFuture.get()
				val groupsJson = retcode.dataAsJson.optJSONArray("PttGroups")
					?: return ChannelFetchResult(ChannelFetchSource.ERROR)
				val groups = (0 until groupsJson.length())
					.mapNotNull { PttChatDescriptor().fromJson(JsonArrayParser(groupsJson).getJsonParser(it)) }
					.filter { channels.containsKey(it.channelId) }
				groups.forEach { it.setChannelDesc(channels[it.channelId]) }
				// Only groups from a successful query are merged into the cache.
				rawCache.merge(groups)
				ChannelFetchResult(groups, ChannelFetchSource.SERVER)
			} else {
				ChannelFetchResult(ChannelFetchSource.ERROR)
			}
		}

		fun deleteGroup(pttStream: PttStream): HttpRetcode? {
			// Streams that are not chat descriptors send no request and return null.
			if (pttStream !is PttChatDescriptor) {
				return null
			}
			val uri = UriComposer().appendPath("PTT/DeleteGroup/json/#org/#org").toString()
			val body = JsonBuilder().add("PttGroupId", pttStream.groupId).toString()
			return HttpTransceiver().post(uri, body, null, null)
		}
	}

	companion object {
		private val state = AtomicReference(State.NOT_INITIALISED)
	}
}
