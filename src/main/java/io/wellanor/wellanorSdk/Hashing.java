/*
 * Produces hex digests of strings: an MD5 of the US-ASCII bytes, and an HMAC-SHA256 keyed with a
 * string. Both read the raw digest as a positive BigInteger and zero-pad the hex so that leading
 * zero bytes are kept.
 */
package io.wellanor.wellanorSdk;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Hashing {

  public static String md5Hex(String stringToConvert) {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      byte[] digestedBytes = md.digest(stringToConvert.getBytes("US-ASCII"));

      BigInteger number = new BigInteger(1, digestedBytes);
      String hex = number.toString(16);

      // toString(16) drops leading zeros. A digest starting with byte 0x0a gives 31 digits, and
      // one "0" is added back to reach 32.
      while(hex.length() < 32){
        hex = "0" + hex;
      }

      return hex;
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException("MD5 algorithm unavailable.");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("UTF-8 character encoding unavailable.");
    }
  }

  public static String hmacSha256Hex(String key, String data) {
    try {
      // Both the key and the data are turned into bytes with the platform's default charset.
      SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA256");
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(signingKey);

      byte[] rawHmac = mac.doFinal(data.getBytes());
      BigInteger number = new BigInteger(1, rawHmac);
      // The width is twice the byte count, so 32 bytes give "%064x", and a digest whose first byte
      // is 0x00 still yields 64 characters.
      return String.format("%0" + (rawHmac.length << 1) + "x", number);
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException("HMac SHA256 algorithm unavailable.");
    } catch (InvalidKeyException e) {
      throw new RuntimeException("Invalid key exception while converting to HMac SHA256");
    }
  }
}
