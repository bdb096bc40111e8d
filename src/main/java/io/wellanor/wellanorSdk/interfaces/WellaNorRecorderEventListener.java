/*
 * Receives recorder events along with the message being recorded. Recording failures and upload
 * failures come through separate callbacks, each with a WellaNorRecorderException and the message.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.WellaNorMessage;
import io.wellanor.wellanorSdk.WellaNorRecorderEvent;
import io.wellanor.wellanorSdk.exceptions.WellaNorRecorderException;

public interface WellaNorRecorderEventListener {
  void onRecorderEvent(WellaNorRecorderEvent recorderEvent, WellaNorMessage voiceMessage);

  void onRecordingFailed(WellaNorRecorderException exception, WellaNorMessage voiceMessage);

  void onUploadFailed(WellaNorRecorderException exception, WellaNorMessage voiceMessage);
}
