/*
 * Gson model pairing an id with its list of messages.
 */
package io.wellanor.wellanorSdk;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WellaNorChannelHistory {

    @SerializedName("id")
    public String id;

    @SerializedName("messages")
    public List<WellaNorMessage> messages;

}
