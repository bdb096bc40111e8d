/*
 * Builds a messaging contact (a user or a group) from a JSON object. equals and hashCode use only
 * id and type, while compareTo orders contacts by display name and then by search value when
 * sorting.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types

import ae.mivovio.staysafe.stayathome.utils.strings.JStr
import ae.mivovio.staysafe.stayathome.utils.strings.orIfNullOrEmpty

import org.json.JSONObject

class MessageContactDescriptor(json:JSONObject): Comparable<MessageContactDescriptor> {
	val searchValue = json.optString("Value", "")
	val iconUri = json.optString("PictureUrl", "")
	val type = Type.fromContactListId(json.optInt("Type", -1))
	/**
	 * Users read "UserName"; every other case, including an unknown type, reads "UnitName". The
	 * result then passes through orIfNullOrEmpty with searchValue.
	 */
	val name = json.optString(if (type == Type.USER) "UserName" else "UnitName", "").orIfNullOrEmpty(searchValue)
	val id = json.optLong("id", -1)
	val unitId = json.optLong("UnitId", -1)

	override fun compareTo(other: MessageContactDescriptor): Int {
		if (other === this) return 0
		if (id == other.id && type == other.type) return 0

		// Names decide the order only when both are non-empty; otherwise the search values decide.
		var result = if (other.name.isNotEmpty() && this.name.isNotEmpty()) {
			this.name.compareTo(other.name)
		} else 0

		if (result == 0 && JStr.Utils.allValid(other.searchValue, this.searchValue)) {
			result = this.searchValue.compareTo(other.searchValue)
		}


		return result
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is MessageContactDescriptor) return false
		return id == other.id && type == other.type
	}

	override fun hashCode(): Int {
		var result: Int = type?.hashCode() ?: 0
		// Folds the 64-bit id into 32 bits. For id -1 the high and low halves cancel out, giving
		// 0.
		result = 31 * result + (id xor (id ushr 32)).toInt()
		return result
	}

	enum class Type private constructor(
			val sendingId: Int,
			private val contactListId: Int
	) {
		USER(1, 2),
		GROUP(2, 32);

		companion object {
			/**
			 * An id with no match, such as the -1 default for a missing "Type", returns null.
			 */
			fun fromContactListId(contactListId: Int): Type? {
				for (type in Type.values()) {
					if (type.contactListId == contactListId) {
						return type
					}
				}
				return null
			}

			fun fromRecipientType(recipientType: Int): Type? {
				for (type in Type.values()) {
					if (type.sendingId == recipientType) {
						return type
					}
				}
				return null
			}
		}
	}
}
