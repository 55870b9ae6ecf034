/*
 * Stand-in for Vitamio's Vitamio class (Vitamio is not served here): there are no native
 * decoders to unpack, so the library always reports itself ready.
 */
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {

	public static boolean isInitialized(Context context) {
		return true;
	}
}
