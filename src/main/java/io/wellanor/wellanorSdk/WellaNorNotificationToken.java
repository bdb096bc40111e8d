package io.wellanor.wellanorSdk;

import com.google.gson.annotations.SerializedName;

/**
 * Represents the push notification service token that should be sent over to the WellaNor
 * server so that it can send notifications to your application.
 */
public class WellaNorNotificationToken {
    
    /**
     * The push notification token.
     */
    @SerializedName("token")
    public String token;
    
    /**
     * The notification type of this token, "android" for tokens created by this class.
     */
    @SerializedName("type")
    public String type;
    
    /**
     * Creates a WellaNorNotificationToken object instance for the specified push notification
     * token.
     *
     * @param   token       The push notification token to use to send remote notifications to
     *                      the current application.
     */
    public WellaNorNotificationToken(String token)
    {
        // The token is serialized under the "token" key and the type under "type", as named by
        // @SerializedName.
        this.token = token;
        // The type is always "android" for tokens built by this constructor.
        this.type = "android";
    }
}
