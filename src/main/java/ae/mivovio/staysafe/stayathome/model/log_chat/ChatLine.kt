/*
 * Holds one chat entry: contentId and userId are fixed, while source, sender name, message and
 * date change only through copy.
 */
package ae.mivovio.staysafe.stayathome.model.log_chat

import java.util.Date

class ChatLine(
	val contentId: String,

	source: ChatSource,
	userName: String,
	message: String,
	date: Date?,

	val userId: Long) {

	var source = source
		private set

	var userName: String = userName
		private set

	var message: String = message
		private set

	var date = date
		private set

	/**
	 * Mutates and returns this instance; other's contentId and userId are ignored.
	 */
	fun copy(other: ChatLine): ChatLine {
		source = other.source
		userName = other.userName
		message = other.message
		date = other.date
		return this
	}

	override fun toString(): String {
		return "ChatLine(contentId='$contentId', userId=$userId, source=$source, userName=$userName, message=$message, date=$date)"
	}
}
