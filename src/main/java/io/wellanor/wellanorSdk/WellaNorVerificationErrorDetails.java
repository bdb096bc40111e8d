/*
 * Immutable details of a failed verification: a code, a message, and optionally the field and path
 * it concerns. Constructors without a path create a new empty list, and those without a field
 * leave it null. A path list passed in is stored as given, not copied.
 */
package io.wellanor.wellanorSdk;

import java.util.ArrayList;
import java.util.List;

public class WellaNorVerificationErrorDetails {
  public final String code;
  public final String message;
  public final String field;
  public final List<String> path;

  public WellaNorVerificationErrorDetails(String code, String message) {
    this.code = code;
    this.message = message;
    this.field = null;
    this.path = new ArrayList<>();
  }

  public WellaNorVerificationErrorDetails(String code, String message, String field) {
    this.code = code;
    this.message = message;
    this.field = field;
    this.path = new ArrayList<>();
  }

  public WellaNorVerificationErrorDetails(String code, String message, String field, List<String> path) {
    this.code = code;
    this.message = message;
    this.field = field;
    this.path = path;
  }

  public WellaNorVerificationErrorDetails(String code, String message, List<String> path) {
    this.code = code;
    this.message = message;
    this.field = null;
    this.path = path;
  }
}
