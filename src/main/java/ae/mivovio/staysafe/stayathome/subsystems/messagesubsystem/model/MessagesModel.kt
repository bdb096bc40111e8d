/*
 * Talks to the messaging server for the current user. It searches contacts to address, builds and
 * sends outgoing messages, fetches inbox and outbox lists, and posts read, reply, delete and pin
 * status updates. A list fetched without a search term is kept twice, in miniCache per list mode
 * and in a JSON file per mode, and a status change the server accepts is written into both. Answer
 * choices for a multiple-choice message are collected here before createOutgoingMessage copies
 * them. Apart from uploadPhoto, requests hand their result straight back to the caller.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.model

import ae.mivovio.staysafe.stayathome.model.alert_model.AlertModel
import ae.mivovio.staysafe.stayathome.model.configuration.ConfigurationStore
import ae.mivovio.staysafe.stayathome.model.storage.FileStorage
import ae.mivovio.staysafe.stayathome.model.transport.Downloader
import ae.mivovio.staysafe.stayathome.model.transport.HttpRetcode
import ae.mivovio.staysafe.stayathome.model.transport.HttpTransceiver
import ae.mivovio.staysafe.stayathome.model.transport.UriComposer
import ae.mivovio.staysafe.stayathome.model.transport.appendOrgIdQuery
import ae.mivovio.staysafe.stayathome.model.transport.appendUserIdQuery
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.AppMessageKind
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessageContactDescriptor
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessageDesc
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessageKind
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessageState
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessagesListMode
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MultipleAnswerOutgoingMessage
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.OpenEndedQuestionMessage
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.OutgoingMessage
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.SimpleTextOutgoingMessage
import ae.mivovio.staysafe.stayathome.utils.exceptions.CaughtException
import ae.mivovio.staysafe.stayathome.utils.files.AttachFileProvider
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.json.mapTo
import ae.mivovio.staysafe.stayathome.utils.logcat.Log
import ae.mivovio.staysafe.stayathome.utils.strings.StrUtils
import ae.mivovio.staysafe.stayathome.utils.strings.orIfNullOrEmpty
import ae.mivovio.staysafe.stayathome.utils.threading.JMCoroutines
import ae.mivovio.staysafe.stayathome.utils.time.TimeCalc

import android.content.Context
import android.location.Location
import android.net.Uri
import android.util.Pair

import java.io.File
import java.io.IOException
import java.util.EnumMap
import java.util.concurrent.ConcurrentSkipListSet

import org.json.JSONArray

class MessagesModel {

    /**
     * Results of the last successful contact search; lastFilteredContactsData hands out this same
     * list, not a copy.
     */
    private val contactDescriptors = ArrayList<MessageContactDescriptor>()

    fun lastFilteredContactsData() : ArrayList<MessageContactDescriptor> = contactDescriptors

    /**
     * Kept in the descriptors' natural ordering, so an item that compares equal to one already
     * present is not added twice; the add and remove methods return this live set.
     */
    private val selectedContacts = java.util.concurrent.ConcurrentSkipListSet<MessageContactDescriptor>()

    fun selectedContactsList () : ConcurrentSkipListSet<MessageContactDescriptor> = selectedContacts

    fun addContactToSelectedList (item : MessageContactDescriptor) : ConcurrentSkipListSet<MessageContactDescriptor> {
        selectedContacts.add(item)
        return selectedContacts
    }

    fun removeSelectedContact (item : MessageContactDescriptor) : ConcurrentSkipListSet<MessageContactDescriptor> {
        selectedContacts.remove(item)
        return selectedContacts
    }

    /**
     * Updated whenever a search request succeeds, even if its body then fails to parse.
     */
    private var searchTermsForLastSearch = ""

    /**
     * On HTTP failure returns an empty list and keeps the previous results and search term. If
     * parsing fails, the error is swallowed, the stored results stay as they were and the returned
     * list is empty.
     */
    fun requestFilteredUsers (searchText: String) : ArrayList<MessageContactDescriptor> {

        val ret = ArrayList<MessageContactDescriptor>()

        val uri = UriComposer()
            .appendPath("redis/autocomplete_redis/json/#org/#org")
            .appendUserIdQuery()
            .appendOrgIdQuery()
            .appendQueryParameter("options", 34.toString())
            .appendQueryParameter("showAllTypeUsers", true.toString())
            .appendQueryParameter("showDisableUsers", false.toString())
            .appendQueryParameter("filterUserFieldName", "")
            .appendQueryParameter("DispatchFilterPolicy", 2.toString())
            .appendQueryParameter("searchText", searchText)
            .build()

        val rc = HttpTransceiver().get(uri.toString())
        if (rc.isSuccess) {
            searchTermsForLastSearch = searchText
            try {
                val jsonArray = JSONArray(rc.data)
                val search = jsonArray.mapTo { array, i -> MessageContactDescriptor(array.getJSONObject(i)) }
                ret.addAll(search)
                // The stored results are replaced only after the whole array has parsed.
                lastFilteredContactsData().clear()
                lastFilteredContactsData().addAll(ret)
            } catch (ex: Exception) {
                // silently do nothing...
            }
        } else {
            ret.clear()
        }

        return ret
    }

    fun searchTermsForLastSearch () = searchTermsForLastSearch


    /**
     * MULTIPLE_CHOICE_QUESTION takes the collected answers with blank entries dropped, e.g.
     * ["Yes", " ", "No"] gives ["Yes", "No"]; any kind other than the three listed throws.
     */
    fun createOutgoingMessage (type : MessageKind) : OutgoingMessage {
        val ret : OutgoingMessage
        when (type) {
            MessageKind.MESSAGE -> ret = SimpleTextOutgoingMessage()
            MessageKind.OPEN_ENDED_QUESTION -> ret = OpenEndedQuestionMessage()
            MessageKind.MULTIPLE_CHOICE_QUESTION -> ret = MultipleAnswerOutgoingMessage().also {
                it.setChoices(multipleAnswers.filter(String::isNotBlank))
            }
            else ->
                throw RuntimeException ("Under construction")
        }

        return ret
    }


    /**
     * Stamps the current user as creator before serialising, overwriting any earlier value.
     */
    fun sendMessage (message : OutgoingMessage) : HttpRetcode {
        message.creatorMobileUserId = ConfigurationStore.getInstance().userId

        return HttpTransceiver().post (
            UriComposer()
                .appendPath("Messages/Send/json/#org/#org")
                .toString(),
            message.toJson().toString()
        )
    }

    /**
     * Returns null on HTTP failure and a possibly empty list on success, and accepts only INBOX
     * and OUTBOX. INBOX selects messages by recipient, ignores validity and skips deleted ones;
     * OUTBOX selects by creator.
     */
    fun requestMessages (context : Context, mode: MessagesListMode, searchText: String = "" ) : ArrayList<MessageDesc>? {

        val ret = ArrayList<MessageDesc>()

        val uri = when(mode) {

            MessagesListMode.INBOX ->
                UriComposer()
                    .appendPath("Messages/Query/json/#org/#org")
                    .appendUserIdQuery("MobileUserId")
                    .appendQueryParameter("ShowUserMessageStatuses", true.toString() )
                    .appendQueryParameter("TimeFramePolicy", "1" )
                    .appendQueryParameter("IgnoreValidity", true.toString() )
                    .appendQueryParameter("IsDeleted", false.toString() )
                    .apply {
                        if (searchText.isNotEmpty())
                            appendQueryParameter("MsgTextSearch", searchText)
                    }
                    .build ()

            MessagesListMode.OUTBOX ->
                UriComposer()
                    .appendPath("Messages/Query/json/#org/#org")
                    .appendUserIdQuery("CreatorMobileUserId")
                    .appendQueryParameter("ShowUserMessageStatuses", true.toString() )
                    .appendQueryParameter("TimeFramePolicy", "1" )
                    .apply {
                        if (searchText.isNotEmpty())
                            appendQueryParameter("MsgTextSearch", searchText)
                    }
                    .build ()

            else -> throw RuntimeException ("mode = $mode")
        }

        val rc = HttpTransceiver().get (uri.toString())

        if (rc.isSuccess) {
            val list = JsonParser(rc.data).jsonArrayParser("Messages").asJsonableArrayList(MessageDesc::class.java)
            Log.d(LOG_TAG, "Received ${list.size} messages")

            ret.addAll(list)

            markOwnResponses (ret, ConfigurationStore.getInstance().userId)

            // Search results are not cached, so a filtered fetch never replaces the stored full
            // list.
            if (searchText.isNullOrEmpty())
                cacheInResults(context, mode, ret)
        } else {
            Log.d(LOG_TAG, rc.toString())
            return null
        }

        return ret
    }

    /**
     * Keeps the list in memory and writes it to the file for its mode; save also marks the user's
     * own responses.
     */
    @Synchronized
    private fun cacheInResults(context: Context, mode: MessagesListMode, search: ArrayList<MessageDesc>) {
        miniCache[mode] = search
        save (context, mode, search)
    }

    /**
     * An absent or empty in-memory list counts as a miss and is reloaded from the file, so an
     * empty inbox causes a file read on every call.
     */
    @Synchronized
    fun getCachedMessages (context : Context, messagesListMode: MessagesListMode) : ArrayList<MessageDesc> {
        var ret : ArrayList<MessageDesc>? = miniCache[messagesListMode]?.takeIf { it.isNotEmpty() }
        if (ret == null) {
            ret = load(context,messagesListMode)
            miniCache[messagesListMode] = ret
            markOwnResponses (ret, ConfigurationStore.getInstance().userId)
        }
        return ret
    }

    @Synchronized
    fun refreshAndGetCachedMessages(context: Context, messagesListMode: MessagesListMode, cacheOnly: Boolean): ArrayList<MessageDesc> {
        // Dropping the in-memory entry first makes the final lookup return either the fresh fetch,
        // which stores itself again, or the file contents when cacheOnly is true or the fetch
        // fails.
        miniCache.remove(messagesListMode)
        if (!cacheOnly)
            requestMessages(context, messagesListMode)
        return getCachedMessages(context, messagesListMode)
    }

    /**
     * A null message gives a failed HttpRetcode holding a NullPointerException, and no request is
     * made.
     */
    fun sendMessageStatusReport(context: Context, message: MessageDesc?, messageState: MessageState, location: Location?): HttpRetcode {
        if (message != null) {
            val bodyBuilder = buildJsonForReply(message.id, messageState, location)
            if (!message.userPhotoUrl.isNullOrEmpty())
                bodyBuilder.add ("UserPhotoUrl", message.userPhotoUrl)
            return sendMessageReportAndUpdateCache(context, bodyBuilder, message.id, messageState)
        } else
            return HttpRetcode(NullPointerException())
    }

    /**
     * The answer id is sent only for a valid choice; otherwise the status report goes out without
     * an answer.
     */
    fun sendMessageReplyToTheServer (context : Context, message: MessageDesc, messageState: MessageState, choice: MessageDesc.MultipleChoices?, location: Location?): HttpRetcode {
        val bodyBuilder = buildJsonForReply(message.id, messageState, location)
        if (choice != null && choice.isValid)
            bodyBuilder.add ("UserMessageAnswer", choice.answerId)
        if (!message.userPhotoUrl.isNullOrEmpty())
            bodyBuilder.add ("UserPhotoUrl", message.userPhotoUrl)
        return sendMessageReportAndUpdateCache(context, bodyBuilder, message.id, messageState)
    }

    /**
     * Text replies need non-null text; an empty string is still sent as the answer.
     */
    fun sendMessageReplyToTheServer (context : Context, message: MessageDesc, messageState: MessageState, responseText: String?, location: Location?): HttpRetcode {
        if (responseText == null)
            return HttpRetcode(NullPointerException())

        val bodyBuilder = buildJsonForReply(message.id, messageState, location)
        bodyBuilder.add ("AnswerText", responseText)
        if (!message.userPhotoUrl.isNullOrEmpty())
            bodyBuilder.add ("UserPhotoUrl", message.userPhotoUrl)
        return sendMessageReportAndUpdateCache(context, bodyBuilder, message.id, messageState)
    }

    /**
     * Nagging stops as soon as the state counts as read, before the send and whatever its result.
     * The cache is updated only after the server accepts the report.
     */
    private fun sendMessageReportAndUpdateCache(context: Context, bodyBuilder: JsonBuilder, messageId: Long, messageState: MessageState): HttpRetcode {
        if (messageState.readAlready())
            AlertModel.getInstance().stopNaggingAboutMessage(messageId)

        // On success, sendMessageReport has already refetched the inbox, so the status written
        // next is applied to the fresh list.
        val rc: HttpRetcode = sendMessageReport(context, bodyBuilder)
        if (rc.isSuccess) {
            updateMessageStatusInCache(context, messageId, messageState)
        }

        return rc
    }

    @Synchronized
    private fun updateMessageStatusInCache(context: Context, messageId: Long, state: MessageState) {
        try {
            getCachedMessages(context, MessagesListMode.INBOX ).let { messages ->
                messages.firstOrNull { it.id == messageId }?.let {
                    it.markOwnResponse(ConfigurationStore.getInstance().userId).setUserMessageStatus (state)
                    cacheInResults(context, MessagesListMode.INBOX, messages)
                }
            }
        } catch (ex : Exception) {
            // silently fall through
        }
    }

    /**
     * Common body of every status report: user, message, status and organisation, plus coordinates
     * only when a location is given.
     */
    private fun buildJsonForReply(messageId: Long, messageState: MessageState, location: Location?): JsonBuilder {
        val instance = ConfigurationStore.getInstance()
        val reply = JsonBuilder(
                "UserID" to instance.userId,
                "MessageId" to messageId,
                "UserMessageStatus" to messageState.serverEnum,
                "OrganizationId" to instance.orgId )

        if (location != null) {
            reply.add("Lat", location.latitude)
            reply.add("Long", location.longitude)
        }
        return reply
    }

    private fun sendMessageReport(context: Context, bodyBuilder: JsonBuilder): HttpRetcode {

        val uri = UriComposer()
                .appendPath("Messages/UpsertUserStatus/json/#org/#org")
                .toString()

        // One attempt plus up to 3 retries, stopping at the first success
        var attemptsLeft = 3
        var rc: HttpRetcode
        while (true) {
            rc = HttpTransceiver().post(uri, bodyBuilder.toString(), null,
                    HttpTransceiver.ConnectionParams().setTimeoutsSec(30, 30))
            // The post-decrement tests the old value, so the checks see 3, 2, 1 and then 0, and
            // the fourth failed post ends the loop.
            if (attemptsLeft-- <= 0 || rc.isSuccess)
                break
        }

        // A successful report refreshes the INBOX list from the server before returning.
        if (rc.isSuccess) {
            requestMessages(context, MessagesListMode.INBOX )
        }
        return rc
    }

    /**
     * A move is allowed to a state with a higher server value, or to the same state when
     * allowUpdate is set. With values 1 and 2, moving 1 to 2 passes, 2 to 1 fails, and 2 to 2
     * passes only with allowUpdate.
     */
    fun checkTransitionLegality(message: MessageDesc, newState: MessageState, allowUpdate: Boolean): Boolean {
        val status = message.markOwnResponse(ConfigurationStore.getInstance().userId).userMessageStatus

        return (status.serverEnum < newState.serverEnum) ||
                ( (allowUpdate) && (status == newState) )
    }

    /**
     * Answer texts for the next multiple-choice message, kept until clearMultipleChoice; a
     * position may hold an empty string.
     */
    private val multipleAnswers = ArrayList<String>()

    fun removeMultipleAnswer (position: Int) = multipleAnswers.removeAt(position)

    fun addMultipleAnswer (answer : String) = multipleAnswers.also { it.add(answer) }

    /**
     * Pads with empty strings up to position and then sets it. With 2 answers and position 4, the
     * range 2..4 adds three blanks so that index 4 exists; a position below the size adds nothing.
     */
    fun updateMultipleAnswer(position: Int, answer: String) = (multipleAnswersCount() .. position).also {
        for (i in it)
            multipleAnswers.add("")
    }. run { multipleAnswers.set(position, answer) }

    fun multipleAnswersCount() = multipleAnswers.size

    /**
     * A position out of range reads as an empty string instead of throwing.
     */
    fun multipleAnswerAt(position: Int) = multipleAnswers.getOrNull(position) ?: ""

    fun clearMultipleChoice() = multipleAnswers.clear()

    /**
     * Asks the server for a summary file URL, downloads the file into a shared attachment file
     * named after the message id and returns its content URI with a MIME type. A failed request, a
     * blank URL, no file path or a failed download all throw CaughtException. The MIME type is the
     * server's ContentType, or the one derived from the URL's extension when that is null or
     * empty.
     */
    fun downloadSummaryResponseFileForMessage(context: Context, messageId: Int): Pair<Uri?, String?> {
        val uri = UriComposer()
            .appendPath("Messages/ResponsesSummaryFile/json/#org/#org")
            .appendQueryParameter("MessageId", messageId.toString())
            .appendQueryParameter("ShowUserMessageStatuses", true.toString())
            .appendQueryParameter("IgnoreValidity", true.toString())
            .appendQueryParameter("FileFormat", "1")
            .build()

        val rc = HttpTransceiver().get(uri.toString())
        return (if (! rc.isSuccess)
            throw CaughtException(rc.exception)
        else {
            val parser = JsonParser(rc.data)
            val url = parser.str("URL", "") ?: ""
            val contentType = parser.str("ContentType", "")
            url.let { u ->
                AttachFileProvider.detectMimeForFileExtension(url).let {
                    u to contentType.orIfNullOrEmpty(it)
                }
            }
        }).let { ( url, mime) ->
            Pair((if (url.isNotBlank())
                AttachFileProvider.getPathForSharedFile(context,AttachFileProvider.Share.ATTACHMENT, "report_for_send_message_${messageId}.xls")?.let {
                    if (Downloader().download(url, it)) it else null
                }
            else
                null).also { file ->
                if (file == null)
                    throw CaughtException("Failed to download", IOException())
            }!!.let {
                AttachFileProvider.getContentUriForFile(context, it)
            }, mime)
        }
    }

    /******************** DELETION OF MESSAGES ********************/


    fun deleteMessage (context : Context, item : MessageDesc, mode: MessagesListMode = MessagesListMode.INBOX) : Boolean =
            if (TimeCalc.isFuture(item.validity) && item.ownResponse.userMessageStatus != MessageState.USER_REPLIED) {
                // Only messages whose validity has passed, or that the user has already replied
                // to, may be deleted.
                Log.w(LOG_TAG, "Refusing to delete a message not replied yet")
                false
            } else {
                Log.v(LOG_TAG, "Deleting $item")

                val uri = UriComposer()
                        .appendPath("Messages/UpsertUserStatus/json/#org/#org")
                        .toString()

                val instance = ConfigurationStore.getInstance()
                // Deletion is sent as a status upsert with IsDeleted and UpdatePolicy 1, to the
                // same endpoint as status reports.
                JsonBuilder(
                        "UpdatePolicy" to 1,
                        "UserID" to instance.userId,
                        "MessageId" to item.id,
                        "IsDeleted" to true,
                        "OrganizationId" to instance.orgId
                ).toString()
                        .let { body ->
                            HttpTransceiver().post(uri, body)
                        }
                        .isSuccess
                        .apply {
                            // Once the server accepts it, the message is removed from this mode's
                            // in-memory list and the file is rewritten. When no in-memory list is
                            // held for the mode, the method returns false and the file is left
                            // alone.
                            if (this) {
                                miniCache[mode]?.also { all ->
                                    all.filter { it.id == item.id }
                                    .let { all.removeAll(it) }

                                    save (context, mode, all)
                                } ?: return false
                            }
                        }
            }

    /**
     * Sends the pin flag as a status upsert. On success it sets the flag on the current user's
     * response in the in-memory list and saves; as with deletion, a mode with no in-memory list
     * gives false.
     */
    fun pinMessage (context: Context, item: MessageDesc, isPinned: Boolean, mode: MessagesListMode = MessagesListMode.INBOX) : Boolean {
                Log.v(LOG_TAG, "Pinning $item as $isPinned")
                val uri = UriComposer()
                    .appendPath("Messages/UpsertUserStatus/json/#org/#org")
                    .toString()

                val instance = ConfigurationStore.getInstance()
                return JsonBuilder(
                        "UpdatePolicy" to 1,
                        "UserID" to instance.userId,
                        "MessageId" to item.id,
                        "IsPinned" to isPinned,
                        "OrganizationId" to instance.orgId
                ).toString()
                    .let { body ->
                        HttpTransceiver().post(uri, body)
                    }
                    .isSuccess
                    .apply {
                        if (this) {
                            val all = miniCache[mode] ?: return false
                            all.firstOrNull { it.id == item.id }?.also {
                                it.userResponse()?.isPinned = isPinned
                            }

                            save(context,mode, all)
                        }
                    }
            }

    /******************** MESSAGE KIND FILTER ********************/

    private val messageKindFilter = mutableMapOf(
            MessagesListMode.INBOX to messageKindTautology,
            MessagesListMode.OUTBOX to messageKindTautology
    )

    /**
     * A null mode maps to NONE, which has no entry until one is set, so the result is then null;
     * INBOX and OUTBOX start with the accept-all filter.
     */
    fun messageKindFilter (mode: MessagesListMode?) = messageKindFilter[mode ?: MessagesListMode.NONE]

    /**
     * A null mode is ignored.
     */
    fun setMessageKindFilter(mode: MessagesListMode?, filter : (AppMessageKind)-> Boolean) {
        mode?.let {
            messageKindFilter.put(it, filter)
        }
    }

    /******************** UPLOADING ********************/

    suspend fun uploadPhoto (file : File, cloudFileName: String) =
            try { JMCoroutines.withBlocking {
                // The whole file is read into memory and sent base64-encoded in the JSON body. Any
                // exception becomes a failed HttpRetcode. The result is the URL from the reply, or
                // null when the upload fails or the URL is missing or empty.
                HttpTransceiver().post (
                        UriComposer()
                                .appendPath("Files/UploadFile/json/#org/#org")
                                .toString(),
                        JsonBuilder(
                                "StorageSettingsType" to 9,
                                "FileName" to cloudFileName,
                                "FileExtension" to "jpeg",
                                "ByteArray" to StrUtils.base64(file.readBytes()) )
                                .toString()
                )
            } } catch (ex : Exception) { HttpRetcode(ex) }
                    .run {
                        if (isSuccess) {
                            dataAsJson?.let {
                                val uploaded = it.optString("URL")
                                if (!uploaded.isNullOrEmpty()) {
                                    Log.v (LOG_TAG, "Uploaded photo to $uploaded")
                                    uploaded
                                } else null
                            }
                        } else null
                    }

    /**
     * In-memory copy of the last list per mode. Entries are set by cacheInResults and
     * getCachedMessages and changed in place by delete, pin and status updates.
     */
    private val miniCache = EnumMap<MessagesListMode, ArrayList<MessageDesc>>(MessagesListMode::class.java)

    companion object {
        private val LOG_TAG = "MessagesModel"

        // Default kind filter that accepts every kind.
        val messageKindTautology : (AppMessageKind) -> Boolean = { true }

        // Counts the responses whose status is not notAnswered; null counts as 0.
        fun countResponses(responses: Collection<MessageDesc.Response>?): Int {
            if (responses == null)
                return 0
            return responses.count { !it.userMessageStatus.notAnswered() }
        }

        /******************** MANUALLY INSERTING MESSAGES ********************/

        @Synchronized
        fun insertMessageId (context: android.content.Context, mode: MessagesListMode, testId: Long) = getMessageByIdFromServer(testId) .also { fromServer ->
            if (fromServer != null) {
                // Prepends the fetched message to the file copy only. miniCache is not touched, so
                // an in-memory list for the mode keeps its old contents until it is reloaded.
                load(context, mode)
                        .also { it.add(0, fromServer) }
                        .also { save(context, mode, it) }
            } else
                Log.w(LOG_TAG, "Could not fetch info about message #" + testId + " from the server")
        }

        // Returns the first message of a successful query, or null when the request fails or the
        // list is empty.
        private fun getMessageByIdFromServer (messageId: Long) : MessageDesc? {

            val uri = UriComposer()
                .appendPath("Messages/Query/json/#org/#org")
                .appendUserIdQuery("MobileUserId")
                .appendQueryParameter("MessageId", messageId.toString())
                .appendQueryParameter("ShowUserMessageStatuses", true.toString())
                .appendQueryParameter("TimeFramePolicy", "1")
                .build()

            var ret: MessageDesc? = null

            HttpTransceiver().get(uri.toString()).also { rc ->
                if (rc.isSuccess) {
                    JsonParser(rc.data)
                            .jsonArrayParser("Messages")
                            .asJsonableArrayList(MessageDesc::class.java).also {
                                if (!it.isEmpty()) {
                                    ret = it[0]
                                }
                            }
                }
            }

            return ret
        }


        /******************** PERSISTENT CACHE ********************/

        @Synchronized
        private fun save(context: Context, mode: MessagesListMode, data: ArrayList<MessageDesc>) {
            markOwnResponses(data, ConfigurationStore.getInstance().userId)
            // The file holds one object with a single "Messages" array, which load reads back.
            FileStorage(context).writeJson (

                    // Filename
                    getMessageCacheFile(mode = mode),

                    // Content
                    JsonBuilder()
                            .addArray("Messages", data)
                            .get()
            )
        }

        // Companion methods marked @Synchronized lock the companion object, not the model
        // instance.
        @Synchronized
        private fun load(context: Context, mode: MessagesListMode): ArrayList<MessageDesc> {
            val ret = ArrayList<MessageDesc>()

            val ownUserId = ConfigurationStore.getInstance().userId

            return ret.apply {
                addAll(
                        JsonParser(
                                FileStorage(context).readJson(getMessageCacheFile(mode))
                        ).jsonArrayParser("Messages").asJsonableArrayList(MessageDesc::class.java)
                )

                // Marks each loaded message's own response for the current user, as save does
                // before writing.
                forEach { it.markOwnResponse(ownUserId) }
            }

        }

        // One file per mode, e.g. INBOX gives "Messages_INBOX.json".
        private fun getMessageCacheFile(mode: MessagesListMode): String {
            return "Messages_" + mode.name + ".json"
        }

        // Returns the same collection it was given.
        private fun markOwnResponses(messages: Collection<MessageDesc>, ownUserId: Long) = messages.also { all -> all.forEach { it.markOwnResponse(ownUserId) }}
    }
}

/**
 * Finds the response from the given user, the current one by default; returns null when that user
 * has no entry in responses.
 */
fun MessageDesc.userResponse(userId: Long = ConfigurationStore.getInstance().getUserId()): MessageDesc.Response? {
    return this.responses.find { it.mobileUserId == userId }
}
