/*
 * Robolectric tests for the experience, collection and problem screens, run against the server
 * replacement set up by AppTest. They publish an entry with album and camera photos, then comment
 * on it and praise it, and delete a collection entry. They also check each publish field, image
 * reuse in list rows, that remote content images do not block the detail screens, paging, and a
 * failed search. Screens started for a result are built from the intent their parent recorded, and
 * back() hands the child's result to the parent, innermost child first.
 */
package com.obrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;

import com.obrimex.business.collect.activity.BusinessDetailActivity;
import com.obrimex.business.collect.activity.BusinessSearchActivity;
import com.obrimex.business.collect.activity.PhotoShowActivity;
import com.obrimex.business.collect.activity.PublishActivity;
import com.obrimex.business.collect.model.BusinessSearchAdapter;
import com.obrimex.inform.activity.InformDetailActivity;
import com.torvevio.common.util.ActivityForResultUtil;
import com.torvevio.common.util.AlbumFileActivity;
import com.torvevio.common.util.NetWorkUtils;
import com.torvevio.common.util.PhoneAlbumActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Experience, collection and problem lists; publishing with photos. */
public class BusinessTest extends AppTest {

	@Test
	public void publishExperienceWithPhotosThenCommentAndPraise() throws Exception {
		farmer();
		// Registers AppTest.MediaScanner under the media store authority, and mounts external
		// storage so the album screens can find the two PNGs written below.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/farm");
		image(new File(folder, "a.png"));
		image(new File(folder, "b.png"));
		BusinessSearchActivity search = open("experience", R.string.title_experience_text,
				R.string.look_search_button, R.string.experience_search_button);
		assertEquals(string(R.string.experience_search_button), textOf(search, R.id.create_new));
		// This entry appears before anything is published, so it comes from the server's data; it
		// must vanish later, once only the user's own entries are listed.
		waitFor(() -> listed(search, "稻鸭共养的体会"));
		search.findViewById(R.id.create_new).performClick();
		PublishActivity publish = forResult(search, PublishActivity.class, ActivityForResultUtil.BUSINESS_PUBLISH_RESULT);

		// two photos from the album, one from the camera, the first removed again
		publish.findViewById(R.id.btn_photo_select).performClick();
		// Item 1 of the photo-source dialog opens the album; item 0, used below, opens the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		PhoneAlbumActivity album = forResult(publish, PhoneAlbumActivity.class, ActivityForResultUtil.REQUESTCODE_UPLOADPHOTO_LOCATION);
		// The test takes the album grid positions to follow the key order of app().albums.
		int at = new ArrayList<>(app().albums.keySet()).indexOf(folder.getAbsolutePath());
		((AdapterView<?>) album.findViewById(R.id.phonealbum_display)).performItemClick(null, at, at);
		AlbumFileActivity files = forResult(album, AlbumFileActivity.class, ActivityForResultUtil.REQUESTCODE_ALBUM_PHONE);
		AdapterView<?> grid = files.findViewById(R.id.album_display);
		// Selects the first two files in the folder, a.png and b.png.
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 1, 1);
		files.findViewById(R.id.album_determine).performClick();
		// Results travel back innermost first: the file grid to the album list, then the album
		// list to the publish screen.
		back(album, files);
		back(publish, album);
		publish.findViewById(R.id.btn_photo_select).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult camera = shadowOf(publish).getNextStartedActivityForResult();
		assertEquals(ActivityForResultUtil.REQUESTCODE_UPLOADPHOTO_CAMERA, camera.requestCode);
		// Writes a real image at the path the camera intent asked for, as a camera would, before
		// the result is delivered.
		image(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(publish).receiveResult(camera.intent, Activity.RESULT_OK, null);
		LinearLayout photos = publish.findViewById(R.id.publish_img_container);
		assertEquals(3, photos.getChildCount());
		// With three photos attached, a further pick only shows the limit toast.
		publish.findViewById(R.id.btn_photo_select).performClick();
		waitForToast(string(R.string.publish_img_max_msg));
		// Tapping a thumbnail opens it full size; deleting it there leaves two photos.
		photos.getChildAt(0).performClick();
		PhotoShowActivity show = forResult(publish, PhotoShowActivity.class, ActivityForResultUtil.REQUESTCODE_SHOWIMG_RETURN);
		show.findViewById(R.id.show_photo_delete).performClick();
		back(publish, show);
		assertEquals(2, photos.getChildCount());

		fill(publish, "稻田养蟹", "蟹苗四月放田。");
		publish.findViewById(R.id.publish_btn).performClick();
		// The publish screen finishes itself once the server has accepted the entry.
		waitFor(publish::isFinishing);
		back(search, publish);
		waitFor(() -> listed(search, "稻田养蟹"));
		// create_history switches the list to the user's own entries.
		search.findViewById(R.id.create_history).performClick();
		waitFor(() -> listed(search, "稻田养蟹") && !listed(search, "稻鸭共养的体会"));
		BusinessDetailActivity detail = detail(search, "稻田养蟹");
		// The entry was opened from the user's own list, so the detail screen gets "self" set to
		// true.
		assertTrue(detail.getIntent().getBooleanExtra("self", false));
		// Both uploaded photos come back as 12-pixel-wide bitmaps; the third image slot is hidden
		// because there are only two.
		waitFor(() -> loaded(detail, R.id.detail_img) && loaded(detail, R.id.detail_img2));
		assertEquals(View.GONE, header(detail, R.id.detail_img3).getVisibility());
		waitFor(() -> "赞(0)".equals(label(detail, R.id.detail_txt_upcount)));

		// An empty comment is refused with a toast.
		detail.findViewById(R.id.detail_btn_reply).performClick();
		waitForToast(string(R.string.comment_content_null_msg));
		((EditText) detail.findViewById(R.id.detail_edt_comment)).setText("学到了");
		// The refused tap leaves the reply button unclickable for a while, so the test waits
		// before the real reply.
		waitFor(() -> detail.findViewById(R.id.detail_btn_reply).isClickable());
		detail.findViewById(R.id.detail_btn_reply).performClick();
		waitFor(() -> "评论(1)".equals(label(detail, R.id.detail_txt_comcount)));
		// The praise label reacts to a touch press and release, not to performClick, so tap()
		// sends both.
		tap(header(detail, R.id.detail_txt_upcount));
		waitFor(() -> "赞(1)".equals(label(detail, R.id.detail_txt_upcount)));
		// No "already praised" toast appeared, so the single tap counted once.
		assertFalse(ShadowToast.showedToast("您已经赞过了"));
	}

	/**
	 * Publishes a collection entry, deletes it from its detail screen, and expects the user's
	 * history to show the no-data view.
	 */
	@Test
	public void collectEntryIsDeletedFromHistory() throws Exception {
		farmer();
		BusinessSearchActivity search = open("collect", R.string.title_collection_text,
				R.string.search_history_button, R.string.search_create_button);
		search.findViewById(R.id.create_new).performClick();
		PublishActivity publish = forResult(search, PublishActivity.class, ActivityForResultUtil.BUSINESS_PUBLISH_RESULT);
		fill(publish, "稻谷产量", "亩产五百公斤。");
		publish.findViewById(R.id.publish_btn).performClick();
		waitFor(publish::isFinishing);
		back(search, publish);
		search.findViewById(R.id.create_history).performClick();
		waitFor(() -> listed(search, "稻谷产量"));
		BusinessDetailActivity detail = detail(search, "稻谷产量");
		detail.findViewById(R.id.detail_edit_btn).performClick();
		// Confirms the delete dialog opened by the edit button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(detail::isFinishing);
		search.findViewById(R.id.create_history).performClick();
		waitFor(() -> search.findViewById(R.id.list_nodata).getVisibility() == View.VISIBLE);
	}

	/**
	 * Each missing field is reported in turn (title, content, place, skill), and then a server
	 * rejection is shown word for word.
	 */
	@Test
	public void publishChecksEachFieldAndShowsTheServersMessage() throws Exception {
		JSONObject user = farmer();
		// Built directly, with only the base URL, for the problem list.
		Intent intent = new Intent(app(), PublishActivity.class).putExtra("baseUrl", "/business/solve");
		PublishActivity publish = Robolectric.buildActivity(PublishActivity.class, intent).setup().get();
		View btn = publish.findViewById(R.id.publish_btn);
		btn.performClick();
		waitForToast(string(R.string.publish_title_null_msg));
		((EditText) publish.findViewById(R.id.publish_title)).setText("t");
		btn.performClick();
		waitForToast(string(R.string.publish_content_null_msg));
		((EditText) publish.findViewById(R.id.publish_content)).setText("c");
		btn.performClick();
		waitForToast(string(R.string.publish_place_null_msg));
		// the skill wheel starts on "请选择", which has no code
		publish.findViewById(R.id.btn_common_done_place).performClick();
		publish.findViewById(R.id.btn_common_done_skill).performClick();
		// The place now has a code but the skill is still empty, so the skill message is the one
		// expected.
		btn.performClick();
		waitForToast(string(R.string.publish_skill_null_msg));
		fill(publish, "t", "c");
		// A copy of the user with id "-1", which the server rejects; the screen must stay open
		// after the error.
		app().loginUser = new JSONObject(user.toString()).put("id", "-1");
		btn.performClick();
		waitForToast("用户不存在，请重新登录");
		assertFalse(publish.isFinishing());
	}

	/**
	 * A reused row view bound to an entry without an image must drop the previous row's picture
	 * and show the default image.
	 */
	@Test
	public void rowWithoutImageShowsTheDefaultWhenReused() throws Exception {
		farmer();
		BusinessSearchActivity search = open("experience", R.string.title_experience_text,
				R.string.look_search_button, R.string.experience_search_button);
		ListView list = search.findViewById(R.id.MyListView);
		BusinessSearchAdapter adapter = new BusinessSearchAdapter(search, new JSONArray("[{title:a,publish:p,"
				+ "img:[{imgs:'upload/default.png'}]},{title:b,publish:p,img:null}]"));
		View row = adapter.getView(0, null, list);
		ImageView pic = row.findViewById(R.id.content_pic);
		// Waits until the server's image, 1 pixel wide, is in the view, so the rebinding below
		// really replaces a loaded bitmap.
		waitFor(() -> ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth() == 1);
		adapter.getView(1, row, list);
		assertEquals(R.drawable.default_img, shadowOf(pic.getDrawable()).getCreatedFromResId());
	}

	/**
	 * A local socket accepts connections but answers only after 10 seconds. Both detail screens
	 * must still be set up in less than that, so the content images are loaded off the main
	 * thread.
	 */
	@Test
	public void contentImagesDoNotHoldUpTheDetailScreen() throws Exception {
		try (ServerSocket slow = new ServerSocket(0)) {
			new Thread(() -> {
				// Serves one connection at a time until try-with-resources closes the socket; the
				// accept that is pending then throws, and the loop ends.
				while (!slow.isClosed()) {
					try (Socket answer = slow.accept()) {
						Thread.sleep(10000);
						answer.getOutputStream().write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes());
					} catch (Exception e) {
						// the case is over
					}
				}
			}).start();
			String img = "<img src=\"http://127.0.0.1:" + slow.getLocalPort() + "/a.png\">";
			String detail = new JSONObject().put("id", "1").put("title", "t").put("publish", "p").put("content", img).toString();
			long start = System.currentTimeMillis();
			Robolectric.buildActivity(BusinessDetailActivity.class, new Intent(app(), BusinessDetailActivity.class)
					.putExtra("detail", detail).putExtra("title", R.string.title_collection_text)).setup();
			// Setup took less than the server's 10-second delay.
			assertTrue(System.currentTimeMillis() - start < 10000);

			// the same for a know-how entry
			String id = NetWorkUtils.getDataByPost("/business/knowledge/publish", Arrays.asList(new BasicNameValuePair("title", "图"),
					new BasicNameValuePair("content", img), new BasicNameValuePair("userId", farmer().getString("id"))))
					.getJSONObject("data").getString("id");
			// The know-how detail loads its entry by id from the server; its title showing up in
			// time proves the slow image did not block the screen.
			long opened = System.currentTimeMillis();
			InformDetailActivity inform = Robolectric.buildActivity(InformDetailActivity.class, new Intent(app(), InformDetailActivity.class)
					.putExtra("detail", id).putExtra("title", R.string.title_tech_text).putExtra("baseUrl", "/business/knowledge")).setup().get();
			waitFor(() -> "图".equals(textOf(inform, R.id.detail_title)));
			assertTrue(System.currentTimeMillis() - opened < 10000);
		}
	}

	/**
	 * Eleven entries make one full page of ten plus one more, which pullUp must append. Then, with
	 * every call failing, opening the screen gives the exception toast and closes the waiting box.
	 */
	@Test
	public void pullingUpAddsTheNextPageAndAFailedSearchSaysSo() throws Exception {
		elevenIn("experience");
		pullUp(open("experience", R.string.title_experience_text, R.string.look_search_button,
				R.string.experience_search_button));

		// AppTest's @After points the server setting back at the working address.
		serverDown();
		open("experience", R.string.title_experience_text, R.string.look_search_button, R.string.experience_search_button);
		waitForToast(string(R.string.login_exception_msg));
		assertFalse(waitingBoxShown());
	}

	/**
	 * Opens the search screen for one list type; both the base URL and the type come from the type
	 * name.
	 */
	private static BusinessSearchActivity open(String type, int title, int history, int create) {
		Intent intent = new Intent(app(), BusinessSearchActivity.class).putExtra("title", title)
				.putExtra("history", history).putExtra("create", create)
				.putExtra("baseUrl", "/business/" + type).putExtra("type", type);
		return Robolectric.buildActivity(BusinessSearchActivity.class, intent).setup().get();
	}

	/**
	 * Checks the request code of the last activity started for a result, then builds that activity
	 * from the same intent.
	 */
	private static <T extends Activity> T forResult(Activity from, Class<T> type, int request) {
		IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(request, started.requestCode);
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	/**
	 * The child must already be finishing. Its own intent tells the parent which
	 * startActivityForResult call is being answered, and its result code and data are passed on.
	 */
	private static void back(Activity from, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	/** Title, content, and on the wheels the user's place 四川省 成都市 双流县 and skill 种植 水稻. */
	private static void fill(PublishActivity publish, String title, String content) {
		((EditText) publish.findViewById(R.id.publish_title)).setText(title);
		((EditText) publish.findViewById(R.id.publish_content)).setText(content);
		// Parents are set before their children, so a child refilled by its parent's change then
		// gets its own index.
		int[] wheels = { R.id.fatherSelect1, R.id.place_middle, R.id.sonSelect1, R.id.fatherSelect2, R.id.sonSelect2 };
		int[] items = { 0, 1, 2, 1, 1 };
		for (int i = 0; i < wheels.length; i++) {
			((AbstractWheel) publish.findViewById(wheels[i])).setCurrentItem(items[i]);
		}
		// The done buttons copy the wheel codes into the screen's place and skill choice.
		publish.findViewById(R.id.btn_common_done_place).performClick();
		publish.findViewById(R.id.btn_common_done_skill).performClick();
	}

	private static boolean listed(BusinessSearchActivity search, String title) {
		return rowTitles(search.findViewById(R.id.MyListView)).contains(title);
	}

	/**
	 * Taps the row with the given title and returns the detail screen that tap started.
	 */
	private static BusinessDetailActivity detail(BusinessSearchActivity search, String title) {
		ListView list = search.findViewById(R.id.MyListView);
		tapRow(list, rowTitles(list).indexOf(title));
		return next(search, BusinessDetailActivity.class);
	}

	/** A view in the detail's header (the comment list's first row). */
	private static View header(Activity detail, int id) {
		// The header is row 0 of the comment list; binding it fresh on each call reads the
		// screen's current state.
		ListView list = detail.findViewById(R.id.detail_list_comment);
		return list.getAdapter().getView(0, null, list).findViewById(id);
	}

	private static String label(Activity detail, int id) {
		return ((TextView) header(detail, id)).getText().toString();
	}

	/** The photo came back from the server (12 pixels wide, not the default image). */
	private static boolean loaded(Activity detail, int id) {
		Object img = ((ImageView) header(detail, id)).getDrawable();
		// A width of 12 matches the bitmaps that image() writes, which tells an uploaded photo
		// apart from the default image.
		return img instanceof BitmapDrawable && ((BitmapDrawable) img).getBitmap().getWidth() == 12;
	}

	/**
	 * Writes a 12×9 PNG, creating any missing parent folders first.
	 */
	private static void image(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(12, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

}
