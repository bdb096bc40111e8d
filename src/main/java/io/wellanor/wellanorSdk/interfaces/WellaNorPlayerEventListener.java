/*
 * Follows a message through playback: start, pause and resume, interruption and its end, stop and
 * finish. It also covers failure and the download steps requested, started and finished. Each
 * event passes the message concerned.
 */
package io.wellanor.wellanorSdk.interfaces;

import io.wellanor.wellanorSdk.WellaNorMessage;
import io.wellanor.wellanorSdk.exceptions.WellaNorException;

public interface WellaNorPlayerEventListener {

  void onMessagePlaybackStarted(WellaNorMessage message);

  void onMessagePlaybackFinished(WellaNorMessage message);

  void onMessagePlaybackPaused(WellaNorMessage message);

  void onMessagePlaybackResumed(WellaNorMessage message);

  void onMessagePlaybackInterrupted(WellaNorMessage message);

  void onMessagePlaybackInterruptionEnded(WellaNorMessage message);

  void onMessagePlaybackStopped(WellaNorMessage message);

  /**
   * This is the only playback event that also passes an exception, alongside the message that
   * failed.
   */
  void onMessagePlaybackFailed(WellaNorMessage message, WellaNorException exception);

  void onMessagePlaybackDownloadRequested(WellaNorMessage message);

  void onMessagePlaybackDownloadStarted(WellaNorMessage message);

  void onMessagePlaybackDownloadFinished(WellaNorMessage message);

}
