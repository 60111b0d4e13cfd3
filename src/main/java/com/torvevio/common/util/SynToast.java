/*
 * Shows a long toast by preparing a Looper on the calling thread, then blocks in Looper.loop.
 */
package com.torvevio.common.util;

import android.app.Activity;
import android.os.Looper;
import android.widget.Toast;

public class SynToast {

	public static void showMsg(Activity context, String msg) {
		Looper.prepare();
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		Looper.loop();
	}

}
