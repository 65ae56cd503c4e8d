/*
 * Forwards warning messages to Android's log at warning level, under the caller's tag.
 */
package com.welralio.libupdate;

import android.util.Log;

/**
 * 日志
 */
public class LogHelper {
	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}
}
