package io.wellanor.wellanorSdk;

/** Describes the current state of WellaNorClient. */
public enum WellaNorConnectionState {
	/** Client is not currently connected to WellaNor servers. */
	DISCONNECTED,

	/** Connection to WellaNor is initiating. */
	CONNECTING,

	/** Client has successfully connected to WellaNor servers. */
	CONNECTED,

	/** Connection to WellaNor is currently terminating. */
	DISCONNECTING;

	/**
	 * Converts integer into one of the enum constants.
	 * @param value Value to find a constant for.
	 * @return Needed enum constant.
	 */
	public static WellaNorConnectionState fromInt(int value) {
		// Maps by declaration order, 0 DISCONNECTED through 3 DISCONNECTING, so reordering the
		// constants changes the mapping. Any other value throws ArrayIndexOutOfBoundsException.
		return WellaNorConnectionState.values()[value];
	}
}
