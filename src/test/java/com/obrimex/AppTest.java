package com.obrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import java.io.File;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;

import com.obrimex.user.service.UserService;
import com.torvevio.common.util.MD5;
import com.torvevio.common.util.NetWorkUtils;
import com.torvevio.common.util.PullToRefreshView;
import com.torvevio.myapp.base.ObriMexApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import replacement.ServerReplacement;

/**
 * Test support: the server replacement on a free port, both settings pointed at it, and helpers
 * that wait for the app's worker threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static ServerReplacement server;

	private static int phones = 0;

	@BeforeClass
	public static void startServer() {
		server = ServerReplacement.start(0);
		System.setProperty("obrimex.server", server.baseUrl());
		System.setProperty("obrimex.weather", server.baseUrl());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void waitForOptions() {
		waitFor(() -> app().initOk);
	}

	@After
	public void serverUp() {
		System.setProperty("obrimex.server", server.baseUrl());
	}

	/** Points the server setting at an address where every call fails (404), as a failing network does. */
	protected static void serverDown() {
		System.setProperty("obrimex.server", server.baseUrl() + "/down");
	}

	protected static boolean waitingBoxShown() {
		return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
	}

	protected static ObriMexApplication app() {
		return (ObriMexApplication) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper, its clock moving on, until the condition holds (worker threads answer meanwhile). */
	protected static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				if (condition.call()) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("condition not met in time");
	}

	protected static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static String string(int id, Object... args) {
		return app().getString(id, args);
	}

	/** A new phone number for each user. */
	protected static String newPhone() {
		return String.format("1380000%04d", ++phones);
	}

	/** Registers a user through the app's UserService and logs in; the user becomes appData.loginUser. */
	protected static JSONObject registerAndLogin(String tel, String pwd, String usertype, String place,
			String skill, String company) throws Exception {
		UserService service = new UserService();
		String code = service.getMsgCode(tel).getJSONObject("data").getString("validateCode");
		String md5 = new MD5().getMD5Str(pwd).toLowerCase();
		JSONObject registered = company == null
				? service.register(tel, code, md5, "张三", "510122198001011234", skill, place, usertype)
				: service.registerTech(tel, code, md5, "李四", "510122198001011234", skill, place, company, usertype);
		assertEquals(registered.toString(), "success", registered.getString("code"));
		JSONObject user = service.login(tel, md5).getJSONObject("data");
		app().loginUser = user;
		return user;
	}

	protected static JSONObject farmer() throws Exception {
		return registerAndLogin(newPhone(), "123456", "1", "510122", "0101", null);
	}

	protected static String textOf(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The titles (content_title) of a list's rows, as its adapter binds them. */
	protected static List<String> rowTitles(ListView list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.content_title))
					.getText().toString());
		}
		return titles;
	}

	/** Lifts a finger from a row's detail area (the list adapters open the row on ACTION_UP). */
	protected static void tapRow(ListView list, int position) {
		list.getAdapter().getView(position, null, list).findViewById(R.id.content_detail)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** A finger's tap: a press, and the release only if the press was taken, as a parent view hands them on. */
	protected static void tap(View view) {
		if (view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0))) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		}
	}

	/** A farmer of 武昌 (420106) and 蔬菜 (0102) who has published eleven entries to the list (e.g. "knowledge"). */
	protected static void elevenIn(String list) throws Exception {
		JSONObject user = registerAndLogin(newPhone(), "123456", "1", "420106", "0102", null);
		for (int i = 0; i < 11; i++) {
			NetWorkUtils.getDataByPost("/business/" + list + "/publish", Arrays.asList(new BasicNameValuePair("title", list + i),
					new BasicNameValuePair("content", "内容"), new BasicNameValuePair("userId", user.getString("id")),
					new BasicNameValuePair("place", "420106"), new BasicNameValuePair("skill", "0102")));
		}
	}

	/** Waits for a first page of ten rows, pulls up, and checks that the next rows come after them. */
	protected static void pullUp(Activity screen) {
		ListView list = screen.findViewById(R.id.MyListView);
		waitFor(() -> rowTitles(list).size() == 10);
		List<String> first = rowTitles(list);
		((PullToRefreshView.OnFooterRefreshListener) screen).onFooterRefresh(null);
		waitFor(() -> rowTitles(list).size() > 10);
		assertEquals(first, rowTitles(list).subList(0, 10));
	}

	/** Picks 种植 果树, a skill with no entries, and waits for the list to empty. */
	protected static void emptySkill(Activity screen) {
		screen.findViewById(R.id.select_skill).performClick();
		((AbstractWheel) screen.findViewById(R.id.sonSelect2)).setCurrentItem(3);
		screen.findViewById(R.id.btn_common_done_skill).performClick();
		waitFor(() -> rowTitles(screen.findViewById(R.id.MyListView)).isEmpty());
	}

	/** The next activity the given one started, created and shown. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The device's media scanner, which a camera intent's file address passes through (targetSdk 22). */
	public static class MediaScanner extends ContentProvider {
		@Override public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}
}
