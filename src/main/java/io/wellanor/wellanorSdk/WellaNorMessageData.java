package io.wellanor.wellanorSdk;

import java.util.HashMap;

/** Message data that mostly represents text message. */
public class WellaNorMessageData extends HashMap<String, Object> {
	/** Reads text of the message. */
	public String getText() {
		// Returns null when no text is stored. A non-String value throws ClassCastException.
		return (String)this.get(WellaNorMessage.PROPERTY_TEXT);
	}
}
