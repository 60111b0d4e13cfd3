/*
 * Reads the app's own version code through PackageManager, giving 0 when the lookup fails. It also
 * tests whether a string matches a regular expression, which is compiled again on every call.
 */
package com.torvevio.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtil {

	/**
	 * 取当前版本的Code
	 * 
	 * @param context
	 * @return
	 */
	public static int getVersionCode(Context context) {
		int versionCode = 0;
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			versionCode = info.versionCode; // 获取版本号
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public static boolean isExpNo(String numNo, String formartExp) {
		Pattern p = Pattern.compile(formartExp);
		Matcher m = p.matcher(numNo);
		// matches() needs the whole string to fit the pattern: "\\d+" accepts "123" but rejects
		// "12a".
		return m.matches();
	}

}
