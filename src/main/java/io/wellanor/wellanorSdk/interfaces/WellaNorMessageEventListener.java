/*
 * Receives message events. Posting, updating and reuploading pass the whole WellaNorMessage, while
 * removal passes only the message id and its channel.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.WellaNorChannel;
import io.wellanor.wellanorSdk.WellaNorMessage;

import java.util.List;
import java.util.Map;

public interface WellaNorMessageEventListener {

  void onMessagePosted(WellaNorMessage message);

  void onMessageRemoved(String messageId, WellaNorChannel channel);

  void onMessageUpdated(WellaNorMessage message);

  void onMessageReuploaded(WellaNorMessage message);

  /**
   * Missed messages arrive in one call, grouped by channel, with a list of messages for each
   * channel.
   */
  void onMissedMessagesRetrieved(Map<WellaNorChannel, List<WellaNorMessage>> missedMessages);
}
