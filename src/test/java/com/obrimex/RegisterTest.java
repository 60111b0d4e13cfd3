/*
 * Drives the registration and password-reset screens in Robolectric against the server that
 * AppTest provides, then confirms each outcome by logging in through UserService. Each form is
 * filled one field at a time. After every step, check() clicks submit and waits for the toast for
 * the first field still missing or wrong, so the order of set/check pairs pins the screen's
 * validation order. SMS codes are read by reflection from the screen's msgCodeData. Countdowns are
 * run on the main looper's clock with idle(). RegisterActivity starts the farmer screen with
 * request code 1 and the technician screen with request code 0; screen() takes each start and
 * builds it.
 */
package com.obrimex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;

import com.obrimex.user.activity.*;
import com.obrimex.user.service.UserService;
import com.torvevio.common.util.MD5;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Register as a farmer or a technician, reset the password. */
public class RegisterTest extends AppTest {

	@Test
	public void farmerFormChecksInOrderThenRegistersAndLogsIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.register).performClick();
		RegisterActivity register = next(login, RegisterActivity.class);
		// Opening RegisterActivity starts the farmer screen right away, so no tab click is needed
		// here.
		PlantingRegisterActivity farmer = screen(register, PlantingRegisterActivity.class, 1);
		View btn = farmer.findViewById(R.id.user_register_btn);
		String tel = newPhone();
		// With every field empty, the phone number is the first thing reported.
		check(btn, R.string.login_tel_msg_isnull);
		set(farmer, R.id.user_telephone, "12345");
		// A five-digit number passes the empty check but fails the format check.
		check(btn, R.string.login_tel_format_msg_isnull);
		set(farmer, R.id.user_telephone, tel);
		check(btn, R.string.username_msg_isnull);
		set(farmer, R.id.user_register_name, "张三");
		check(btn, R.string.login_pwd_msg_isnull);
		set(farmer, R.id.user_register_pwd, "farm123");
		// With the password set and the confirmation still empty, the screen reports a mismatch,
		// not an empty field.
		check(btn, R.string.pwd_msg_is_not_consistent);
		set(farmer, R.id.user_register_repwd, "farm123");
		// A 10-digit ID card fails only the format check; the 18-digit one set next passes it.
		check(btn, R.string.login_idcard_msg_isnull);
		set(farmer, R.id.user_Idcard, "5101221980");
		check(btn, R.string.login_idcard_format_msg_isnull);
		set(farmer, R.id.user_Idcard, "510122198001011234");
		check(btn, R.string.validate_code_msg_isnull); // no code asked for yet

		View send = farmer.findViewById(R.id.sendCodeBtn);
		// Counted before the tap, so the assertion below measures only the codes this test asks
		// for.
		int sent = server.codesSent();
		tap(send);
		String code = sentCode(farmer, tel);
		// One second into the countdown, the second tap must be ignored; the 300 ms sleep gives
		// any request it might have made time to reach the server before the count.
		idle(1);
		tap(send); // during the countdown
		Thread.sleep(300);
		assertEquals(sent + 1, server.codesSent()); // one code a tap, none while counting down
		// The pattern accepts 50 to 59 seconds, so the exact tick the countdown starts from does
		// not matter.
		assertTrue(textOf(farmer, R.id.sendCodeBtn).matches("5\\d秒后可重新发送"));
		assertFalse(send.isClickable());
		// Sixty more seconds on the looper clock end the countdown and restore the button's label
		// and clickability.
		idle(60);
		assertEquals("重新获取短信验证码", textOf(farmer, R.id.sendCodeBtn));
		assertTrue(send.isClickable());

		set(farmer, R.id.validateCode, code.equals("000000") ? "111111" : "000000");
		// A wrong code raises the same message as a missing one. The wrong value is chosen so it
		// can never equal the code actually sent.
		check(btn, R.string.validate_code_msg_isnull);
		set(farmer, R.id.validateCode, code);
		check(btn, R.string.setting_update_place_msg);
		// Opening the place panel and dismissing it through the overlay must hide it without
		// choosing a place, so the next check still asks for a place.
		farmer.findViewById(R.id.select_place).performClick();
		farmer.findViewById(R.id.full_screan).performClick(); // the overlay closes the panel
		assertEquals(View.GONE, farmer.findViewById(R.id.select_start_time).getVisibility());
		// Hubei, Wuhan, Jiangxia here gives the place code 420115 asserted after login.
		choosePlace(farmer);
		check(btn, R.string.setting_update_skill_msg);
		chooseSkill(farmer);
		serverDown();
		// With the server unreachable, submit shows the exception toast and must also dismiss the
		// waiting box.
		check(btn, R.string.login_exception_msg);
		assertFalse(waitingBoxShown());
		serverUp();
		check(btn, R.string.register_success_msg);
		// Success finishes the farmer screen and sends the user to LoginActivity.
		waitFor(farmer::isFinishing);
		assertEquals(LoginActivity.class.getName(),
				shadowOf(farmer).getNextStartedActivity().getComponent().getClassName());

		JSONObject user = new UserService().login(tel, md5("farm123")).getJSONObject("data");
		// Usertype 1 marks a farmer; place and skill are the codes behind the wheel choices above.
		assertEquals("1 420115 0101", user.getString("usertype") + " " + user.getString("place") + " "
				+ user.getString("skill"));
	}

	@Test
	public void technicianScreenSwitchesChecksAndRegisters() throws Exception {
		// Building RegisterActivity directly starts the farmer screen. Peeking keeps that start in
		// the queue for screen() while saving its intent for the stale result delivered below.
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		IntentForResult farmerScreen = shadowOf(register).peekNextStartedActivityForResult();
		PlantingRegisterActivity farmer = screen(register, PlantingRegisterActivity.class, 1);
		farmer.findViewById(R.id.technology).performClick();
		// waitFor allows the technician screen to start some time after the tab click.
		waitFor(() -> shadowOf(register).peekNextStartedActivityForResult() != null);
		TechnologyRegisterActivity tech = screen(register, TechnologyRegisterActivity.class, 0);
		// The farmer screen's result no longer closes the register screen.
		shadowOf(register).receiveResult(farmerScreen.intent, Activity.RESULT_CANCELED, null);
		assertFalse(register.isFinishing());

		View btn = tech.findViewById(R.id.user_register_btn);
		// farmer() supplies an already registered account, so this phone number is taken.
		String taken = farmer().getString("tel");
		set(tech, R.id.user_telephone, taken);
		// For a technician, the company is checked right after the phone. The taken number is not
		// reported until the server answers at submit.
		check(btn, R.string.register_company_msg_isnull);
		set(tech, R.id.user_company, "农技站");
		set(tech, R.id.user_register_name, "李四");
		set(tech, R.id.user_register_pwd, "tech123");
		set(tech, R.id.user_register_repwd, "tech124");
		check(btn, R.string.pwd_msg_is_not_consistent);
		set(tech, R.id.user_register_repwd, "tech123");
		set(tech, R.id.user_Idcard, "510122198001011234");
		choosePlace(tech);
		chooseSkill(tech);
		int sent = server.codesSent();
		tap(tech.findViewById(R.id.sendCodeBtn));
		set(tech, R.id.validateCode, sentCode(tech, taken));
		Thread.sleep(300);
		// The single tap sent exactly one code, even for a taken number.
		assertEquals(sent + 1, server.codesSent());
		check(btn, "该手机号已注册"); // the server's message
		// A refused registration keeps the screen open for correction.
		assertFalse(tech.isFinishing());

		String tel = newPhone();
		set(tech, R.id.user_telephone, tel);
		// The earlier code's countdown must run out before the send button takes a tap for the new
		// number.
		idle(60);
		tap(tech.findViewById(R.id.sendCodeBtn));
		set(tech, R.id.validateCode, sentCode(tech, tel));
		serverDown();
		check(btn, R.string.login_exception_msg);
		assertFalse(waitingBoxShown());
		serverUp();
		check(btn, R.string.register_success_msg);
		waitFor(tech::isFinishing);
		JSONObject user = new UserService().login(tel, md5("tech123")).getJSONObject("data");
		// Usertype 2 marks a technician, and the company typed in is stored.
		assertEquals("2 农技站", user.getString("usertype") + " " + user.getString("company"));

		// The shown screen closing closes the register screen too.
		shadowOf(register).receiveResult(tech.getIntent(), Activity.RESULT_CANCELED, null);
		assertTrue(register.isFinishing());
	}

	@Test
	public void resetPasswordThenOnlyTheNewOneLogsIn() throws Exception {
		String tel = farmer().getString("tel"); // password 123456
		// The account comes from farmer(), and the final login checks rely on its known password.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.resetPwd).performClick();
		ResetpwdActivity reset = next(login, ResetpwdActivity.class);
		View submit = reset.findViewById(R.id.reset_submit);
		set(reset, R.id.reset_tel, tel);
		set(reset, R.id.reset_newpwd, "new456");
		// With the phone and new password filled, the missing confirmation is the first gap
		// reported.
		check(submit, R.string.login_repwd_msg_isnull);
		set(reset, R.id.reset_surepwd, "new457");
		check(submit, R.string.pwd_msg_is_not_consistent);
		set(reset, R.id.reset_surepwd, "new456");

		View send = reset.findViewById(R.id.reset_getmsg);
		int sent = server.codesSent();
		tap(send);
		String code = sentCode(reset, tel);
		idle(1);
		// One second in, the send button is already disabled, and the tap below must send nothing.
		assertFalse(send.isClickable());
		tap(send);
		Thread.sleep(300);
		assertEquals(sent + 1, server.codesSent());
		set(reset, R.id.reset_msgcode, code.equals("000000") ? "111111" : "000000");
		check(submit, R.string.validate_code_msg_isnull);
		// The rejected code changed nothing: the old password still logs in.
		assertEquals("success", new UserService().login(tel, md5("123456")).getString("code"));

		set(reset, R.id.reset_msgcode, code);
		serverDown();
		// On network failure, the reset screen uses login_network_faile, not the exception text
		// used at registration.
		check(submit, R.string.login_network_faile);
		assertFalse(waitingBoxShown());
		serverUp();
		// This idle clears the button's one-second guard after the failed attempt. Success is then
		// detected by the screen finishing, not by a toast.
		idle(1);
		submit.performClick();
		waitFor(reset::isFinishing);
		UserService service = new UserService();
		assertEquals("success", service.login(tel, md5("new456")).getString("code"));
		// The old password is now refused with the server's message.
		assertEquals("手机号或密码错误", service.login(tel, md5("123456")).getString("result"));
	}

	/** The screen RegisterActivity started for the tab, shown. */
	private static <T extends Activity> T screen(RegisterActivity register, Class<T> type, int tab) {
		// getNext consumes the start, so successive calls take screens in the order
		// RegisterActivity started them; the asserts pin each screen's class and request code.
		IntentForResult started = shadowOf(register).getNextStartedActivityForResult();
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		assertEquals(tab, started.requestCode);
		// Building from the captured intent gives the screen whatever extras RegisterActivity put
		// in it.
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	private static void idle(int seconds) {
		// Advances the main looper's clock by the given seconds and runs what falls due, so a
		// minute-long countdown passes at once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Waits out the button's one-second guard, clicks and waits for the message (id or text). */
	private static void check(View button, Object message) {
		idle(1);
		// Clears earlier toasts so the wait can only match one raised by this click.
		ShadowToast.reset();
		button.performClick();
		// An Integer is a string resource id; anything else is literal text, such as a message
		// from the server.
		waitForToast(message instanceof Integer ? string((Integer) message) : (String) message);
	}

	private static void set(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	/** The code the server sent (the user's SMS), once the screen has it. */
	private static String sentCode(Activity screen, String tel) throws Exception {
		// Reads the screen's private send-code response, which holds the code a user would get by
		// SMS.
		Field field = screen.getClass().getDeclaredField("msgCodeData");
		field.setAccessible(true);
		// Matching the phone keeps an earlier response for another number from being taken.
		waitFor(() -> field.get(screen) != null
				&& tel.equals(((JSONObject) field.get(screen)).getJSONObject("data").getString("phone")));
		return ((JSONObject) field.get(screen)).getJSONObject("data").getString("validateCode");
	}

	private static void wheel(Activity screen, int id, int item) {
		((AbstractWheel) screen.findViewById(id)).setCurrentItem(item);
	}

	private static void choosePlace(Activity screen) {
		screen.findViewById(R.id.select_place).performClick();
		// Wheels are set parent first: province, then city, then county. Indexes 1, 1, 2 give the
		// place asserted below.
		wheel(screen, R.id.fatherSelect1, 1);
		wheel(screen, R.id.place_middle, 1);
		wheel(screen, R.id.sonSelect1, 2);
		screen.findViewById(R.id.btn_common_done_place).performClick();
		assertEquals("湖北省 武汉市 江夏区", textOf(screen, R.id.select_place));
		// Done also hides the full-screen overlay.
		assertEquals(View.GONE, screen.findViewById(R.id.full_screan).getVisibility());
	}

	private static void chooseSkill(Activity screen) {
		screen.findViewById(R.id.select_skill).performClick();
		// Indexes 1 and 1 on the two skill wheels give the skill asserted below, which is saved as
		// code 0101.
		wheel(screen, R.id.fatherSelect2, 1);
		wheel(screen, R.id.sonSelect2, 1);
		screen.findViewById(R.id.btn_common_done_skill).performClick();
		assertEquals("种植 水稻", textOf(screen, R.id.select_skill));
	}

	private static String md5(String pwd) {
		// The lowercase hex MD5 of the password is the form UserService.login is given throughout
		// these tests.
		return new MD5().getMD5Str(pwd).toLowerCase();
	}
}
