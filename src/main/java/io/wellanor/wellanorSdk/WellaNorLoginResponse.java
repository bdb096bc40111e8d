package io.wellanor.wellanorSdk;

import com.google.gson.annotations.SerializedName;

/** Response that is received after logging in. */
public class WellaNorLoginResponse {
	/** Identifier of the WellaNor user. */
	@SerializedName("id")
	public String id;

	/** External identifier of the WellaNor user. */
	@SerializedName("external_id")
	public String externalId;

	/** Whether this user is a team administrator. */
	@SerializedName("app_admin")
	public boolean isTeamAdmin;

	/** Full name of this user. */
	@SerializedName("name")
	public String name;

	/** Email address for the user. */
	@SerializedName("email")
	public String email;

	/** Avatar URL of the user. */
	@SerializedName("avatar_url")
	public String avatarUrl;

	/** Authorization token for the current application. */
	@SerializedName("token")
	public String token;

	/**
	 * Gets the user object from the response.
	 *
	 * @return Extracted user.
	 */
	public WellaNorUser getUser() {
		// The token is not copied, and the user's data field is not set here. The returned user
		// carries only the profile fields.
		WellaNorUser user = new WellaNorUser();
		user.id = this.id;
		user.externalId = this.externalId;
		user.isTeamAdmin = this.isTeamAdmin;
		user.name = this.name;
		user.email = this.email;
		user.avatarUrl = this.avatarUrl;
		return user;
	}
}
