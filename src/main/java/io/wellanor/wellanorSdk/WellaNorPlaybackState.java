/*
 * Lists three playback states: playing, paused and stopped.
 */
package io.wellanor.wellanorSdk;

public enum WellaNorPlaybackState {
  PLAYING,
  PAUSED,
  STOPPED
}
