/*
 * Thin pass-throughs to Android's Log.e and Exception.printStackTrace, with no filtering.
 */
package com.torvevio.common.util;

import android.util.Log;

/**
 * 日志输出
 */
public class LogUtils {

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void printStackTrace(Exception e) {
		e.printStackTrace();
	}
}
