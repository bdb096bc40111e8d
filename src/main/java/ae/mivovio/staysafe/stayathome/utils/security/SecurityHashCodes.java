/*
 * Hashes a string with MD5 over its default-charset bytes and returns the digest as URL-safe
 * Base64. It returns null if any step throws.
 */
package ae.mivovio.staysafe.stayathome.utils.security;

import ae.mivovio.staysafe.stayathome.utils.logcat.Log;

import android.util.Base64;

import java.security.MessageDigest;

public class SecurityHashCodes {
	public static String md5(String str) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(str.getBytes());
			return Base64.encodeToString(md5.digest(), Base64.URL_SAFE);
		} catch (Exception e) {
			Log.printStackTrace(e);
			return null;
		}
	}
}
