/*
 * Checks SplashActivity's failure path when nothing listens at the server address. It polls until
 * the failure panel shows, then checks that initOk stayed false and that the retry button starts
 * SplashActivity again.
 */
package com.obrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.obrimex.user.activity.SplashActivity;
import com.torvevio.myapp.base.ObriMexApplication;

import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start-up without a server: the options never come and the splash shows its retry panel. */
@RunWith(RobolectricTestRunner.class)
public class SplashFailureTest {

	@BeforeClass
	public static void pointAtNoServer() throws Exception {
		// Port 0 gets a free port, and closing the socket leaves nothing listening there, so
		// connections are refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("obrimex.server", "http://127.0.0.1:" + closed.getLocalPort());
		}
	}

	@Test
	public void withoutServerSplashShowsFailurePanelAndRetries() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		View failed = splash.findViewById(R.id.init_loading_failed);
		// Waits up to 60 s in real time, running the main looper's posted work on each pass,
		// because the failure arrives off the main thread.
		long end = System.currentTimeMillis() + 60000;
		while (failed.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.VISIBLE, failed.getVisibility());
		assertFalse(((ObriMexApplication) RuntimeEnvironment.getApplication()).initOk);
		splash.findViewById(R.id.common_try).performClick();
		assertEquals(SplashActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
