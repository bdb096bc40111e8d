package io.wellanor.wellanorSdk;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/** Response that retrieved after inviting WellaNor users via their phone numbers. */
public class WellaNorInvitationResponse extends BaseResponse {
	/** Name of the request. */
	private final static String REQUEST = "inviteAppUsersByPhoneNumber";

	/** List of registered WellaNor users related to the input phone numbers. */
	@SerializedName("users")
	public ArrayList<WellaNorUser> users;

	/**
	 * Parses result and extracts WellaNorInvitationResponse from json.
	 *
	 * @param json
	 *          Result of call.
	 * @return API Response containing WellaNorInvitationResponse extracted from json.
	 */
	static ApiResponse<WellaNorInvitationResponse> parse(JsonObject json) {
		// REQUEST names the API call for parseResponse. The anonymous TypeToken subclass keeps the
		// generic type available to Gson at runtime.
		return ApiResponse.parseResponse(WellaNorInvitationResponse.REQUEST, json,
				new TypeToken<WellaNorInvitationResponse>() {});
	}
}
