/*
 * Maps numeric chat source codes to constants; one constant may own several codes, and unmatched
 * codes fall back to SYSTEM.
 */
package ae.mivovio.staysafe.stayathome.model.log_chat

import ae.mivovio.staysafe.stayathome.utils.strings.StrUtils

@Suppress("unused")
enum class ChatSource(vararg val indices: Int) {
	NONE(Integer.MIN_VALUE),       // Not set
	SYSTEM_EVENTS(0),
	RESPONDER(1),
	DISPATCHER(2),
	DISPATCHER_FLASH(4),

	REPORTER(8,16),
	SYSTEM(32, -1),

	CHECKLIST(64);

	companion object {
		/**
		 * Scans constants in declaration order, e.g. 16 yields REPORTER and 3 yields SYSTEM.
		 */
		fun valueOf(value: Int): ChatSource {
			for (source in values()) {
				if (source.indices.filter { element -> value == element }.isNotEmpty()) {
					return source
				}
			}
			return SYSTEM
		}

		fun fromString(arg: String): ChatSource = valueOf(StrUtils.toInt(arg, -1))
	}
}
