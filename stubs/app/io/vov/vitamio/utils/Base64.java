/*
 * Stand-in for Vitamio's Base64 utility (Vitamio is not served here): hands on to the platform's
 * android.util.Base64, whose flags it shares.
 */
package io.vov.vitamio.utils;

public class Base64 {

	public static final int DEFAULT = android.util.Base64.DEFAULT;

	public static byte[] decode(String str, int flags) {
		return android.util.Base64.decode(str, flags);
	}
}
