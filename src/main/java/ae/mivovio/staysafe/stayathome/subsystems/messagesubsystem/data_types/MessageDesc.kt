/*
 * Holds one message with its choices, attachments and recipient responses, and converts it to and
 * from JSON in two formats. Server JSON carries ISO date strings; the app's own JSON carries
 * millisecond timestamps and is marked by the isInternalJson flag that toJson writes. fromJson
 * branches on that flag, so JSON written by toJson takes the millisecond branch when read back.
 * The nested MultipleChoices, Attachment and Response classes each parse and write their own array
 * entries. markOwnResponse picks the current user's response from the parsed list and caches it.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types

import ae.mivovio.staysafe.stayathome.utils.date.DateHelpers
import ae.mivovio.staysafe.stayathome.utils.json.JsonBuilder
import ae.mivovio.staysafe.stayathome.utils.json.JsonParser
import ae.mivovio.staysafe.stayathome.utils.json.Jsonable

import org.json.JSONObject

class MessageDesc(): Jsonable{
	companion object {
		/**
		 * Treats a parsed time of zero or less as absent: timeFallback(0, -1) returns -1, and
		 * timeFallback(1000, -1) returns 1000.
		 */
		private fun timeFallback(time: Long, fallback: Long): Long {
			return if (time <= 0) fallback else time
		}
	}

	var id = -1L
	var message: String? = ""
	var messageHtml: String? = ""
	var header: String? = ""
	var messageTime = -1L
	var multipleChoices = ArrayList<MultipleChoices>()
	var attachments = ArrayList<Attachment>()
	var responses = ArrayList<Response>()
	var validity = Long.MAX_VALUE
	var priority = 0
	var recipientCount = 0
	var creatorPictureUrl: String? = ""
	var creatorDisplayName: String? = ""
	var messageKind: MessageKind? = null
	var isRequestLocation = false
	var isRequestUserPhoto = false
	var userPhotoUrl: String? = null
	var ownResponse = Response()

	override fun fromJson(jsonParser: JsonParser): Jsonable {
		this.message = jsonParser.str("Message", "")
		this.messageHtml = jsonParser.str("MessageHtml", "")
		this.header = jsonParser.str("Header", "")
		this.multipleChoices = jsonParser.jsonArrayParser("MultipleChoices").asJsonableArrayList(MessageDesc.MultipleChoices::class.java)
		// toJson writes the picture under CreatorIconUrl, so that lookup is passed as the default
		// of the CreatorPictureUrl lookup and the app's own JSON still restores the picture.
		this.creatorPictureUrl = jsonParser.str("CreatorPictureUrl", jsonParser.str("CreatorIconUrl", this.creatorPictureUrl))
		this.id = jsonParser.lng("Id", this.id)
		this.priority = jsonParser.parseInt("Priority", this.priority)
		this.attachments = jsonParser.jsonArrayParser("UserMessageAttachments").asJsonableArrayList(MessageDesc.Attachment::class.java)
		this.responses = jsonParser.jsonArrayParser("UserMessageResponses").asJsonableArrayList(MessageDesc.Response::class.java)
		this.recipientCount = jsonParser.parseInt("RecipientsCount", 0)
		this.messageKind = MessageKind.valueOf(jsonParser.parseInt("KindId", -1))
		this.creatorDisplayName = jsonParser.str("CreatorDisplayName", this.creatorDisplayName)
		this.isRequestLocation = jsonParser.bool("RequestLocation", this.isRequestLocation)
		this.isRequestUserPhoto = jsonParser.bool("RequestPhoto", this.isRequestUserPhoto)
		this.userPhotoUrl = jsonParser.str("UserPhotoUrl", this.userPhotoUrl)
		var isInternalJson = jsonParser.bool("isInternalJson", false)
		// internal JSON stores millisecond timestamps, server JSON stores ISO dates
		if (isInternalJson) {
			// Unlike the server branch, a missing timestamp here resets messageTime to -1 instead
			// of keeping the current value.
			this.messageTime = jsonParser.lng("MessageTimeStampMs", -1)
			this.validity = jsonParser.lng("ValidityTimeStampMs", this.validity)
		}else {
			// If the ISO time parses to zero or less, the field keeps its current value, so
			// validity stays Long.MAX_VALUE when the server sends none.
			this.messageTime = timeFallback(DateHelpers.iso2msec(jsonParser.safeStr("MessageTime", "")), this.messageTime)
			this.validity = timeFallback(DateHelpers.iso2msec(jsonParser.safeStr("Validity", "")), this.validity)
		}

		return this
	}

	override fun toJson(): JSONObject {
		return JsonBuilder()
				.add("isInternalJson",  true)
				.add("Id", this.id)
				.add("CreatorIconUrl", this.creatorPictureUrl)
				.add("Message", this.message)
				.add("MessageHtml", this.messageHtml)
				.add("Header", this.header)
				.addArray("MultipleChoices", this.multipleChoices)
				.add("MessageTimeStampMs", this.messageTime)
				.add("ValidityTimeStampMs", this.validity)
				.add("Priority", this.priority)
				.add("RecipientsCount", this.recipientCount)
				.add("KindId", if(messageKind != null)this.messageKind!!.serverKey else MessageKind.NONE.serverKey)
				.addArray("UserMessageAttachments", this.attachments)
				.addArray("UserMessageResponses", this.responses)
				.add("CreatorDisplayName", this.creatorDisplayName)
				.add("RequestLocation", this.isRequestLocation)
				.add("RequestPhoto", this.isRequestUserPhoto)
				.add("UserPhotoUrl", this.userPhotoUrl)
				.get()
	}

	/**
	 * Searches only while the cached response is invalid (id below 0), matching the user as either
	 * recipient or mobile user. Once a valid response is cached, later calls return it whatever
	 * userId they pass. If nothing matches, a new empty Response is stored, which keeps the search
	 * open for the next call.
	 */
	fun markOwnResponse(userId: Long): Response {
		if (!ownResponse.isValid) {
			ownResponse = responses.firstOrNull { it.recipientId == userId || it.mobileUserId == userId } ?: Response()
		}
		return ownResponse
	}

	class MultipleChoices: Jsonable {
		var answerId = -1
		var testId = -1
		var answerText: String? = ""

		/**
		 * answerId defaults to -1, so a choice is valid only when it was parsed with a
		 * non-negative AnswerId.
		 */
		val isValid: Boolean get() {
			return answerId >= 0
		}

		override fun fromJson(jsonParser: JsonParser): Jsonable {
			this.answerId = jsonParser.parseInt("AnswerId", -1)
			this.testId = jsonParser.parseInt("TestId", -1)
			this.answerText = jsonParser.str("AnswerText", "")
			return this
		}

		override fun toJson(): JSONObject {
			return JsonBuilder()
					.add("AnswerId", this.answerId)
					.add("TestId", this.testId)
					.add("AnswerText", this.answerText)
					.get()
		}


	}

	class Attachment: Jsonable {
		var fileUrl: String? = ""
		var thumbnailUrl = ""
		var fileName: String? = ""

		override fun fromJson(jsonParser: JsonParser): Jsonable {
			this.fileUrl = jsonParser.str("FileUrl", this.fileUrl)
			// Inserts "_thumb" before the extension when the URL ends in word characters, a dot
			// and more word characters; for example "files/pic.jpg" becomes "files/pic_thumb.jpg".
			// A URL that ends otherwise, such as one with a query string, is kept unchanged.
			// toJson does not write the thumbnail, so it is rebuilt on each parse.
			this.thumbnailUrl = if (this.fileUrl == null) "" else this.fileUrl!!.replace(Regex("""(\w+)\.(\w+)$"""), "$1_thumb.$2")
			this.fileName = jsonParser.str("FileName", this.fileName)
			return this
		}

		override fun toJson(): JSONObject {
			return JsonBuilder()
					.add("FileUrl", this.fileUrl)
					.add("FileName", this.fileName)
					.get()
		}
	}

	class Response: Jsonable {
		var id = -1L
		/**
		 * Keeps the raw server integer; userMessageStatus maps it to a MessageState only when
		 * read.
		 */
		private var serverStatus = MessageState.NONE.serverEnum
		var userMessageStatusTime = -1L
		var answerText: String? = ""
		var answerId = -1L
		var recipientId = -1L
		var mobileUserId = -1L
		var isPinned = false
		var isDeleted = false
		var userPhotoUrl: String? = null

		override fun fromJson(jsonParser: JsonParser): Jsonable {
			this.id = jsonParser.lng("Id", -1)
			this.serverStatus = jsonParser.parseInt("UserMessageStatus", MessageState.NONE.serverEnum)
			// Prefers the server's ISO StatusTime. If that yields zero or less, the
			// StatusTimeStampMs value that toJson writes is used, and failing that, the current
			// value.
			this.userMessageStatusTime = MessageDesc.timeFallback(DateHelpers.iso2msec(jsonParser.safeStr("StatusTime", "")), jsonParser.lng("StatusTimeStampMs", this.userMessageStatusTime))
			this.answerText = jsonParser.str("AnswerText", this.answerText)
			this.answerId = jsonParser.lng("AnswerId", this.answerId)
			this.recipientId = jsonParser.lng("RecipientId", this.recipientId)
			this.mobileUserId = jsonParser.lng("MobileUserId", this.mobileUserId)
			this.isPinned = jsonParser.bool("IsPinned", this.isPinned)
			this.isDeleted = jsonParser.bool("IsDeleted", this.isDeleted)
			this.userPhotoUrl = jsonParser.str("UserPhotoUrl", this.userPhotoUrl)
			return this
		}

		override fun toJson(): JSONObject {
			return JsonBuilder()
					.setInvalidIntVal(-1)
					.add("Id", this.id)
					.add("UserMessageStatus", this.serverStatus)
					.add("StatusTimeStampMs", this.userMessageStatusTime)
					.add("AnswerText", this.answerText)
					.add("AnswerId", this.answerId)
					.add("RecipientId", this.recipientId)
					.add("MobileUserId", this.mobileUserId)
					.add("IsPinned", this.isPinned)
					.add("IsDeleted", this.isDeleted)
					.add("UserPhotoUrl", this.userPhotoUrl)
					.get()
		}

		val userMessageStatus: MessageState get() {
			return MessageState.valueOf(this.serverStatus)
		}

		fun setUserMessageStatus(userMessageStatus: MessageState?) {
			// A null status is stored as NONE's server value, -1.
			this.serverStatus = (userMessageStatus ?: MessageState.NONE).serverEnum
		}

		val isValid: Boolean get() = this.id >= 0
	}

}
