/*
 * Tests SettingsActivity for a freshly registered farmer against the AppTest server. It covers
 * profile edits through UserEditActivity and the wheels, avatar uploads from camera and album, the
 * update check, the invite SMS, the version notes and logout. open() registers a new phone number,
 * sets the company to "null", saves the profile and builds the screen. onServer() logs in again to
 * read what the server stored. Robolectric does not deliver activity results by itself, so each
 * started screen's result is fed back with receiveResult. One test lowers the advertised latest
 * version; it is reset to 2.0 after every test.
 */
package com.obrimex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;
import android.widget.EditText;
import android.widget.ImageView;

import antistatic.spinnerwheel.AbstractWheel;

import com.obrimex.common.AlbumItemBean;
import com.obrimex.system.activity.SettingsActivity;
import com.obrimex.system.activity.ShareActivity;
import com.obrimex.system.activity.VersionActivity;
import com.obrimex.user.activity.LoginActivity;
import com.obrimex.user.activity.UserEditActivity;
import com.obrimex.user.service.UserService;
import com.torvevio.common.util.ActivityForResultUtil;
import com.torvevio.common.util.MD5;
import com.torvevio.common.util.PhoneAlbumActivity;
import com.torvevio.common.util.UserProfile;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings. */
public class SettingsTest extends AppTest {

	/**
	 * JUnit makes a new instance for each test, so every test registers its own number.
	 */
	private final String tel = newPhone();

	@After
	public void latestVersionBack() {
		// Undoes the 1.0 set in updateInviteNotesAndLogOut so later tests see an update again.
		server.setLatestVersion("2.0");
	}

	private SettingsActivity open() throws Exception {
		// Place 510122 and skill 0101 are what the first test expects to show as 四川省 成都市 双流县 and
		// 种植 水稻.
		registerAndLogin(tel, "123456", "1", "510122", "0101", null);
		// The string "null" for company shows as an empty field, as the first test asserts.
		app().loginUser.put("company", "null");
		// Storing the profile before building the activity lets the screen read this user.
		UserProfile.updateUserProfile(app().loginUser, app());
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	private JSONObject onServer() throws Exception {
		return new UserService().login(tel, new MD5().getMD5Str("123456").toLowerCase()).getJSONObject("data");
	}

	private static void edit(SettingsActivity settings, int viewId, String value) {
		tap(settings.findViewById(viewId));
		IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
		// A null second start proves the tap opened UserEditActivity only once.
		assertNull(shadowOf(settings).getNextStartedActivityForResult());
		UserEditActivity edit = Robolectric.buildActivity(UserEditActivity.class, started.intent).setup().get();
		((EditText) edit.findViewById(R.id.nickname)).setText(value);
		edit.findViewById(R.id.nicknameUpdateBtn).performClick();
		waitFor(edit::isFinishing);
		// The edit screen's own result code and intent go back to settings as the answer to the
		// original request.
		shadowOf(settings).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
	}

	/**
	 * Opens the wheel panel for a line, turns one wheel to an item and presses that panel's done
	 * button.
	 */
	private static void wheel(SettingsActivity settings, int line, int wheel, int item, int done) {
		settings.findViewById(line).performClick();
		((AbstractWheel) settings.findViewById(wheel)).setCurrentItem(item);
		settings.findViewById(done).performClick();
	}

	@Test
	public void profileEditsAreSavedAndKept() throws Exception {
		SettingsActivity settings = open();
		assertEquals("张三", textOf(settings, R.id.user_nickname));
		assertEquals("", textOf(settings, R.id.user_company));
		assertEquals("四川省 成都市 双流县", textOf(settings, R.id.select_place));
		assertEquals("种植 水稻 ", textOf(settings, R.id.select_skill));
		// The installed version reads 1.0, below the 2.0 the server advertises by default.
		assertEquals("1.0", textOf(settings, R.id.version_text));

		edit(settings, R.id.user_nickname, "老张");
		assertEquals("老张", textOf(settings, R.id.user_nickname));
		edit(settings, R.id.user_company_btn, "农技站");
		assertEquals("农技站", textOf(settings, R.id.user_company));

		// A skill above the second level, then a place above county level, are refused.
		wheel(settings, R.id.notice_skill_line_btn, R.id.sonSelect2, 0, R.id.btn_common_done_skill);
		// Item 0 of the lower skill wheel is refused with a toast, and nothing is saved.
		waitForToast(string(R.string.setting_update_skill_msg));
		wheel(settings, R.id.notice_skill_line_btn, R.id.sonSelect2, 2, R.id.btn_common_done_skill);
		// Item 2 of the lower skill wheel saves skill 0102. waitFor allows the save to finish
		// after the click.
		waitFor(() -> "0102".equals(app().loginUser.getString("skill")));
		wheel(settings, R.id.notice_place_line_btn, R.id.sonSelect1, 0, R.id.btn_common_done_place);
		waitForToast(string(R.string.setting_update_place_msg));
		// Item 3 of the county wheel gives place 510124, shown as 郫县.
		wheel(settings, R.id.notice_place_line_btn, R.id.sonSelect1, 3, R.id.btn_common_done_place);
		waitFor(() -> "510124".equals(app().loginUser.getString("place")));
		assertEquals("四川省 成都市 郫县", textOf(settings, R.id.select_place));

		// Every edit must reach both the server and the stored local profile.
		JSONObject saved = onServer();
		assertEquals("老张", saved.getString("nickName"));
		assertEquals("农技站", saved.getString("company"));
		assertEquals("510124", saved.getString("place"));
		assertEquals("0102", saved.getString("skill"));
		assertEquals("510124", UserProfile.loadUserProfile(app()).getString("place"));
	}

	@Test
	public void avatarFromCameraAndAlbumIsUploadedAndShown() throws Exception {
		// Registers MediaScanner under MediaStore.AUTHORITY so the screen's MediaStore calls have
		// a provider.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		SettingsActivity settings = open();
		// The camera writes its photo where PhotoDialog asked.
		IntentForResult camera = pickAvatar(settings, 0, ActivityForResultUtil.REQUESTCODE_UPLOADAVATAR_CAMERA);
		// The photo goes to the EXTRA_OUTPUT path from the camera intent, and the result carries
		// no data intent, as with a real camera.
		upload(settings, camera, image(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), null);
		ImageView avatar = settings.findViewById(R.id.user_avator);
		// image() writes a 40-by-30 picture, yet the bitmap shown is 200 pixels wide.
		assertEquals(200, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
		// The phone album screen hands back its pick.
		IntentForResult album = pickAvatar(settings, 1, ActivityForResultUtil.REQUESTCODE_UPLOADAVATAR_LOCATION);
		assertEquals(PhoneAlbumActivity.class.getName(), album.intent.getComponent().getClassName());
		AlbumItemBean selected = new AlbumItemBean();
		selected.setSelectedPhotos(Collections.singletonList(image(app().getFilesDir() + "/picked.png")));
		// The album result carries its pick in an AlbumItemBean under the "selected" extra.
		upload(settings, album, selected.getSelectedPhotos().get(0), new Intent().putExtra("selected", selected));
	}

	private static IntentForResult pickAvatar(SettingsActivity settings, int item, int request) {
		settings.findViewById(R.id.editUser).performClick();
		// Item 0 of the editUser dialog leads to the camera request and item 1 to the album
		// request, as the request codes asserted show.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(request, started.requestCode);
		return started;
	}

	private static String image(String path) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			// A 40-by-30 PNG written to the path, whose exact bytes upload() compares later.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return path;
	}

	private static void upload(SettingsActivity settings, IntentForResult picked, String file, Intent data)
			throws Exception {
		// Recording the old URL first means the wait ends only when a new one is set.
		String before = app().loginUser.getString("img");
		shadowOf(settings).receiveResult(picked.intent, Activity.RESULT_OK, data);
		waitFor(() -> !before.equals(app().loginUser.getString("img")));
		try (InputStream in = new URL(app().loginUser.getString("img")).openStream()) {
			// The bytes served at the new URL must equal the file byte for byte.
			assertArrayEquals(Files.readAllBytes(Paths.get(file)), in.readAllBytes());
		}
	}

	@Test
	public void refusedAvatarUploadClosesTheWaitingBox() throws Exception {
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		SettingsActivity settings = open();
		IntentForResult camera = pickAvatar(settings, 0, ActivityForResultUtil.REQUESTCODE_UPLOADAVATAR_CAMERA);
		image(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// An unknown user id makes the upload be refused, and the server's message is awaited
		// below.
		app().loginUser.put("id", "-1");
		shadowOf(settings).receiveResult(camera.intent, Activity.RESULT_OK, null);
		waitForToast("用户不存在");
		// The waiting box must also close when the upload is refused.
		assertFalse(waitingBoxShown());
	}

	@Test
	public void updateInviteNotesAndLogOut() throws Exception {
		SettingsActivity settings = open();
		// The server has 2.0: its description shows and the button enqueues the download.
		settings.findViewById(R.id.update_btn).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("修复已知问题，优化天气显示。", shadowOf(update).getMessage().toString());
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
		// Confirming the update must enqueue exactly one DownloadManager request.
		waitFor(() -> shadowOf(dm).getRequestCount() == 1);
		// With 1.0 the latest, the server's message shows.
		server.setLatestVersion("1.0");
		settings.findViewById(R.id.update_btn).performClick();
		waitForToast("当前已是最新版本");

		settings.findViewById(R.id.add_friend).performClick();
		ShareActivity share = next(settings, ShareActivity.class);
		share.findViewById(R.id.add_friend).performClick();
		Intent sms = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		// The invite SMS is sent through ACTION_SENDTO with no recipient, and its body is the
		// invite text built from the app's freshVersion.
		assertEquals(string(R.string.setting_invitefriend, app().freshVersion), sms.getStringExtra("sms_body"));

		settings.findViewById(R.id.version_btn).performClick();
		VersionActivity notes = next(settings, VersionActivity.class);
		assertEquals(Html.fromHtml(string(R.string.version_detail)).toString(), textOf(notes, R.id.system_version_detail));

		settings.findViewById(R.id.system_exit_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
		Intent login = shadowOf(settings).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Logout restarts at LoginActivity in a cleared task, so no earlier screen remains behind
		// it.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
		assertNull(app().loginUser);
		// Logout clears both the session in memory and the stored profile.
		assertNull(UserProfile.loadUserProfile(app()));
		// With no stored user, a new LoginActivity stays open.
		assertFalse(Robolectric.buildActivity(LoginActivity.class).setup().get().isFinishing());

		settings.onBackPressed();
		// Leaving settings with back reports RESULT_OK to the screen that opened it.
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
	}
}
