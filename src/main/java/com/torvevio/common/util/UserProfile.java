/*
 * Keeps the logged-in user on the device as the text of one JSON object, stored under a single key
 * in a private shared-preferences file. Saving writes the object's text, loading parses it back,
 * and resetting removes the key, so a later load returns null.
 */
package com.torvevio.common.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保存在本机的登录用户
 */
public class UserProfile {

	private static final String PREFERENCES = "user_profile";

	private static final String KEY = "user";

	public static JSONObject loadUserProfile(Context context) {
		String user = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY, null);
		try {
			// Nothing saved yet gives null without parsing, and stored text that fails to parse
			// also gives null, after the stack trace is printed.
			return user == null ? null : new JSONObject(user);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void updateUserProfile(JSONObject user, Context context) {
		// commit() writes synchronously, so a load straight after this sees the new user.
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(KEY, user.toString()).commit();
	}

	public static void resetUserProfile(Context context) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().remove(KEY).commit();
	}
}
