/*
 * Builds GraphQL mutation text by string concatenation for four operations: starting phone
 * verification, checking a code, registering, and inviting users. User-supplied strings go through
 * escape before being placed between double quotes. Country codes go in unquoted, as numbers. Each
 * mutation asks for userErrors with code, message, field and fieldPath. The verify and register
 * mutations select user fields under the aliases that WellaNorUser is mapped from.
 */
package io.wellanor.wellanorSdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class MutationBuilder {
  // Escapes a value for use inside a quoted GraphQL string literal
  private static String escape(String value) {
    if (value == null) {
      return null;
    }
    // Backslashes are doubled before quotes are escaped. The other order would double the
    // backslash added for a quote, so a"b would become a\\"b and end the literal early. A null
    // comes back null, which StringBuilder appends as the text null.
    return value.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  static String startVerificationMutation(WellaNorPhoneNumber number) {
    StringBuilder query = new StringBuilder();
    query.append("mutation startVerification { ");
    query.append("startPhoneNumberVerification(input: {");
    // The country code is appended bare, so it reaches the server as a number literal.
    query.append("countryCode: ").append(number.countryCode).append(", ");
    query.append("phoneNumber: \"").append(escape(number.phoneNumber)).append("\"");
    query.append("}) {success, userErrors {code, message, field, fieldPath}}}");

    return query.toString();
  }

  static String verifyCodeMutation(WellaNorPhoneNumber number, String code) {
    StringBuilder query = new StringBuilder();
    query.append("mutation verifyCode { ");
    query.append("verifyPhoneNumberCode(input: {");
    query.append("countryCode: ").append(number.countryCode).append(", ");
    query.append("phoneNumber: \"").append(escape(number.phoneNumber)).append("\", ");
    query.append("verificationCode: \"").append(escape(code)).append("\" ");
    query.append("}) {registrationToken, ");
    query.append("tokens {app {id, name, subdomain, userLimit}, ");
    // Aliases rename server fields to the JSON names WellaNorUser deserializes; id takes rawId.
    query.append("user {app_admin: admin, avatar_url: avatarUrl, email, external_id: externalId, ");

    query.append("id: rawId, ");

    query.append("name}, userToken}, userErrors {code, message, field, fieldPath}}}");

    return query.toString();
  }

  static String registerMutation(String appName,
                                 String userName,
                                 String userEmail,
                                 String registrationToken) {
    // Derives the subdomain in three steps: lowercase, spaces to hyphens, then everything but a-z,
    // 0-9 and hyphen dropped. For example, "My App!" becomes "my-app". Only those characters
    // remain, so it is placed in quotes without escape. A name made only of symbols yields an
    // empty subdomain.
    String subdomain = appName.toLowerCase(Locale.ROOT)
        .replaceAll(" ", "-")
        .replaceAll("[^a-z0-9-]", "");

    StringBuilder query = new StringBuilder();
    query.append("mutation register {");
    query.append("registerFromRegistrationToken(input: {");
    query.append("app: {");
    query.append("name: \"").append(escape(appName)).append("\", ");
    query.append("subdomain: \"").append(subdomain).append("\"");
    query.append("}, ");
    query.append("registrationToken: \"").append(escape(registrationToken)).append("\", ");
    query.append("user: {");
    query.append("email: \"").append(escape(userEmail)).append("\", ");
    query.append("name: \"").append(escape(userName)).append("\"");
    query.append("}");
    query.append("}) {");
    // Selects the same app, user and userToken fields as verifyCodeMutation, but under a single
    // token object.
    query.append("token {app {id, name, subdomain, userLimit}, ");
    query.append("user {app_admin: admin, avatar_url: avatarUrl, email, external_id: externalId, ");

    query.append("id: rawId, ");

    query.append("name}, userToken}, userErrors {code, message, field, fieldPath}}}");

    return query.toString();
  }

  static String inviteMutation(List<WellaNorInvitation> invitations) {
    List<String> strings = new ArrayList<>(invitations.size());
    for (WellaNorInvitation invitation : invitations) {
      // isEmpty is true for both null and "", and in either case the name field is left out of
      // that entry.
      if (TextUtils.isEmpty(invitation.name)) {
        strings.add(String.format(
            Locale.getDefault(), "{countryCode: %d, phoneNumber: \"%s\"}",
            invitation.number.countryCode, escape(invitation.number.phoneNumber)));
      } else {
        strings.add(String.format(
            Locale.getDefault(), "{name: \"%s\", countryCode: %d, phoneNumber: \"%s\"}",
            escape(invitation.name), invitation.number.countryCode,
            escape(invitation.number.phoneNumber)));
      }
    }

    StringBuilder query = new StringBuilder();
    query.append("mutation register {");
    query.append("inviteAppUsersByPhoneNumber(input: [");
    // Entries are joined with ", ", and an empty invitation list gives input: [].
    query.append(TextUtils.join(", ", strings));
    query.append("]) {");
    query.append("users {avatar_url: avatarUrl, email, external_id: externalId, id: rawId, name},");
    query.append("userErrors {code, message, field, fieldPath}}}");

    return query.toString();
  }
}
