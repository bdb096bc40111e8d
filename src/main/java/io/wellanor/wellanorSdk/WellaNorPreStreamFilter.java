/*
 * Two pre-stream filter modes: whitelist or blacklist.
 */
package io.wellanor.wellanorSdk;

public enum WellaNorPreStreamFilter {
  WHITELIST,
  BLACKLIST
}
