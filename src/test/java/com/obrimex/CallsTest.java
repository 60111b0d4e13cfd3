/*
 * Robolectric tests for screens that have no search of their own, and for utility calls the app
 * offers to other code. They run on the shared setup inherited from AppTest, which supplies the
 * app, the test server and the wait helpers. Each test builds its activities fresh and drives them
 * by clicks or direct calls. It then checks the shown text, the started intent or the returned
 * value. The call test runs a network task and a worker-thread toast, so it polls with waitFor
 * instead of asserting at once.
 */
package com.obrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrimex.business.tell.activity.TelDialActivity;
import com.obrimex.common.AlbumItemBean;
import com.obrimex.main.activity.MainActivity;
import com.obrimex.system.activity.UpdateActivity;
import com.torvevio.common.util.AppUtil;
import com.torvevio.common.util.AsyncDIYTask;
import com.torvevio.common.util.DataConvertUtils;
import com.torvevio.common.util.LocationCode;
import com.torvevio.common.util.SynToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Plain screens, and the calls offered to other code. */
public class CallsTest extends AppTest {

	@Test
	public void plainScreensOpenAndDialBackGoesToMain() {
		// setup() takes the activity through create, start and resume, so its view tree is ready
		// for findViewById.
		UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		assertEquals(string(R.string.download_finish), ((TextView) update.findViewById(R.id.text)).getText().toString());
		TelDialActivity dial = Robolectric.buildActivity(TelDialActivity.class).setup().get();
		// The back button on this screen starts the main screen, and the shadow records that
		// intent for the check below.
		dial.findViewById(R.id.version_back_btn).performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(dial).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void callsGiveTheirResults() throws Exception {
		AsyncDIYTask task = new AsyncDIYTask();
		// The task fetches the given URL in the background.
		task.execute(server.baseUrl() + "/wa-erp/apk/downloadLatests");
		// The status is polled until FINISHED, so get() then returns the body without blocking.
		waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		// The body must parse as a JSON object whose code is "success".
		JSONObject fetched = new JSONObject(task.get());
		assertEquals("success", fetched.getString("code"));

		// CHINESE_LOCAL_CODE maps a Chinese place name to its code string, and three names are
		// checked against it.
		assertEquals("101270101", LocationCode.CHINESE_LOCAL_CODE.get("成都"));
		// allData appends the second array's elements after the first's, so [1,2] and [{a:3}] give
		// [1,2,{"a":3}]. The two checks below show that an empty array on either side leaves the
		// other unchanged.
		assertEquals("[1,2,{\"a\":3}]", DataConvertUtils.allData(new JSONArray("[1,2]"), new JSONArray("[{a:3}]")).toString());
		assertEquals("101010300", LocationCode.CHINESE_LOCAL_CODE.get("朝阳")); // Beijing's district
		assertEquals("101161201", LocationCode.CHINESE_LOCAL_CODE.get("甘南")); // Gansu's prefecture
		assertEquals("[1]", DataConvertUtils.allData(new JSONArray("[1]"), new JSONArray()).toString());
		assertEquals("[1]", DataConvertUtils.allData(new JSONArray(), new JSONArray("[1]")).toString());
		assertEquals(1, AppUtil.getVersionCode(app()));
		// isExpNo matches the whole number against the pattern: an eleven-digit number starting
		// with 1 passes, and a ten-digit one fails.
		assertTrue(AppUtil.isExpNo("13800001111", "1\\d{10}"));
		assertFalse(AppUtil.isExpNo("1380000111", "1\\d{10}"));

		AlbumItemBean bean = new AlbumItemBean();
		bean.setSelectedPhotos(Arrays.asList("/a.jpg", "/b.jpg"));
		// The bean is written to a parcel and read back through CREATOR. The data position must be
		// rewound to 0 first, or the read would start after the written data.
		Parcel parcel = Parcel.obtain();
		bean.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		assertEquals(bean.getSelectedPhotos(), AlbumItemBean.CREATOR.createFromParcel(parcel).getSelectedPhotos());

		// SynToast shows its message from a worker thread, whose looper it then runs.
		UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		Thread worker = new Thread(() -> SynToast.showMsg(screen, "已保存"));
		worker.start();
		waitForToast("已保存");
		// The worker stays alive while its looper runs. Quitting the looper owned by that thread
		// lets run() return, so join can end within its five-second limit and isAlive turns false.
		ShadowLooper.getAllLoopers().stream().filter(l -> l.getThread() == worker).forEach(Looper::quit);
		worker.join(5000);
		assertFalse(worker.isAlive());
	}

	@Test
	public void applicationKeepsUserAndReadsPhotosAndVersion() throws Exception {
		// External storage is reported as mounted for the save and the read below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TelDialActivity screen = Robolectric.buildActivity(TelDialActivity.class).setup().get();
		JSONObject user = farmer();
		// The user is saved under "obrimex_user" and loginUser is cleared. Reading the same key
		// must then restore an equal JSON object.
		app().saveAppInform(screen, "obrimex_user", user);
		app().loginUser = null;
		app().readAppInform(screen, "obrimex_user");
		assertEquals(user.toString(), app().loginUser.toString());

		// A 400 by 300 PNG is written to the cache folder as the picture that both image calls
		// load.
		File photo = new File(app().getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ImageView view = new ImageView(app());
		app().setPhoneImg(view, photo.getPath());
		// setPhoneImg shows the picture at its full 400-pixel width.
		assertEquals(400, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		Bitmap avatar = app().getLocalAvatar(photo.getPath());
		assertNotNull(avatar);
		// getLocalAvatar returns a bitmap 200 pixels wide, half the source width.
		assertEquals(200, avatar.getWidth());
		assertEquals("1.0", app().getVersionName());
	}
}
