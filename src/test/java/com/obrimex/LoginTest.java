/*
 * Robolectric tests for start-up and the login screen. The first test checks that starting the app
 * loaded the place and skill option maps and an update address, and that the splash screen
 * finishes. The others drive the login form through format and empty checks, and a wrong then
 * right password. They check that the saved profile makes a later login screen skip straight on.
 * They also cover a failed network call and the retry view shown without a network.
 */
package com.obrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import com.obrimex.main.activity.MainActivity;
import com.obrimex.user.activity.LoginActivity;
import com.obrimex.user.activity.SplashActivity;
import com.torvevio.common.util.UserProfile;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Start-up and log in. */
public class LoginTest extends AppTest {

	@Test
	public void startUpLoadsOptionsAndOpensLogin() {
		// sonPlaceDatas is keyed by parent place code, with "0" as the top level, and
		// sonSkillsDatas by parent skill code. freshVersion must point at the local test server.
		assertTrue(app().sonPlaceDatas.get("0").length() > 0);
		assertTrue(app().sonPlaceDatas.containsKey("5101"));
		assertTrue(app().sonSkillsDatas.containsKey("01"));
		assertTrue(app().freshVersion.startsWith("http://127.0.0.1"));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The test polls until the splash has started something or is finishing, and only
		// finishing is asserted.
		waitFor(() -> shadowOf(splash).getNextStartedActivity() != null || splash.isFinishing());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void logInWithWrongThenRightPasswordKeepsTheUser() throws Exception {
		String tel = newPhone();
		// Registering also logs in, so loginUser is cleared to make the login screen ask again.
		registerAndLogin(tel, "secret1", "1", "510122", "0101", null);
		app().loginUser = null;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText(tel);
		((EditText) login.findViewById(R.id.password)).setText("wrong");
		login.findViewById(R.id.login_btn).performClick();
		// The server's error text appears as a toast, and the screen stays open.
		waitForToast("手机号或密码错误");
		assertFalse(login.isFinishing());

		((EditText) login.findViewById(R.id.password)).setText("secret1");
		// The login button is guarded against repeat taps, so the second tap waits until it is
		// clickable again.
		waitFor(() -> login.findViewById(R.id.login_btn).isClickable());
		login.findViewById(R.id.login_btn).performClick();
		waitFor(login::isFinishing);
		assertEquals(MainActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// The stored profile's tel must be the phone just registered.
		JSONObject kept = UserProfile.loadUserProfile(app());
		assertEquals(tel, kept.getString("tel"));

		// The next start goes straight on to the main screen.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// With a stored profile, a new login screen finishes during setup.
		assertTrue(again.isFinishing());
	}

	@Test
	public void loginChecksFormatAndEmptyPasswordAndEndsAFailedCall() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText("12345");
		// "12345" fails the phone format check. "13800001111" passes it, and the empty password is
		// refused next.
		login.findViewById(R.id.login_btn).performClick();
		waitForToast(string(R.string.login_tel_format_msg_isnull));
		((EditText) login.findViewById(R.id.username)).setText("13800001111");
		login.findViewById(R.id.login_btn).performClick();
		waitForToast(string(R.string.login_pwd_msg_isnull));
		// The guarded button comes back by itself after a failed check.
		waitFor(() -> login.findViewById(R.id.login_btn).isClickable());
		((EditText) login.findViewById(R.id.password)).setText("secret1");
		// With the server down, the third tap must give the network failure toast and leave no
		// waiting box.
		serverDown();
		login.findViewById(R.id.login_btn).performClick();
		waitForToast(string(R.string.login_network_faile));
		assertFalse(waitingBoxShown());
	}

	@Test
	public void withoutNetworkShowsRetry() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the screen show a retry layout instead of the form, so
		// login_btn is absent. Tapping retry starts LoginActivity again.
		shadowOf(cm).setActiveNetworkInfo(null);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertNull(login.findViewById(R.id.login_btn));
		View retry = login.findViewById(R.id.common_try);
		retry.performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}
}
