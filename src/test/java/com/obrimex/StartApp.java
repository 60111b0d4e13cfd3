/*
 * Walks the app from SplashActivity to LoginActivity against the server AppTest starts. Each
 * activity is built from the intent the previous one started, and each class name is printed.
 */
package com.obrimex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obrimex.user.activity.LoginActivity;
import com.obrimex.user.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command: the replacement (started by AppTest), then the app from
 * SplashActivity, printing each screen it reaches until LoginActivity.
 */
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		System.out.println("server replacement on " + server.baseUrl());
		Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
		System.out.println(screen.getClass().getName());
		while (!(screen instanceof LoginActivity)) {
			Activity from = screen;
			// A one-element array lets the lambda hand back the intent it found.
			Intent[] next = new Intent[1];
			waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
			// The next class is read from the intent, so any screens in between are followed
			// without being listed.
			Class<? extends Activity> type = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
			screen = Robolectric.buildActivity(type, next[0]).setup().get();
			System.out.println(screen.getClass().getName());
		}
		assertEquals(LoginActivity.class, screen.getClass());
	}
}
