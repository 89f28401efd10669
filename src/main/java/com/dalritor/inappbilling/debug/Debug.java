/*
 * Writes a debug-level message to the Android log under the given tag.
 */
package com.dalritor.inappbilling.debug;

import android.util.Log;

public class Debug {
	public static void log( String tag, String message ) {
		Log.d( tag, message );
	}
}
