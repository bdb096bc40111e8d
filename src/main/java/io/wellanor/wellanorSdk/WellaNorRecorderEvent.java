/*
 * Recorder events: start, finish, error, and the start and finish of an upload.
 */
package io.wellanor.wellanorSdk;

public enum WellaNorRecorderEvent {
  START,
  FINISH,
  ERROR,
  UPLOAD_START,
  UPLOAD_FINISH
}
