package io.wellanor.wellanorSdk;

/** Describes an invitation to WellaNor for a phone number. */
public class WellaNorInvitation {
	/** Name of the user who is invited. */
	public String name;

	/** The phone number metadata. */
	public WellaNorPhoneNumber number;

	/**
	 * Creates the invitation by using user phone number.
	 *
	 * @param number Phone number to use.
	 */
	public WellaNorInvitation(WellaNorPhoneNumber number) {
		// Name stays null when only the number is known.
		this.name = null;
		this.number = number;
	}

	/**
	 * Creates the invitation by using a phone number and a user name related to the phone number.
	 *
	 * @param number Phone number to use.
	 * @param name Name of the user related to the phone number given.
	 */
	public WellaNorInvitation(WellaNorPhoneNumber number, String name) {
		this.name = name;
		this.number = number;
	}
}
