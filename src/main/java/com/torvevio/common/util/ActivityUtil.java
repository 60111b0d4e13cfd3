/*
 * Static helpers for activities. show posts a toast to the main looper, so a worker thread can
 * call it. PhotoDialog picks the camera file before the user chooses a source and returns that
 * path, so the caller must keep it for the camera result. The other helpers check connectivity,
 * hide the keyboard and open the dialer.
 */
package com.torvevio.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.obrimex.R;

import java.io.File;

/**
 * 界面公用操作：提示、网络、软键盘、拨号、选择照片
 */
public class ActivityUtil {

	public static boolean hasNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service or no active network both count as offline.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 提示信息（可在任意线程调用）
	 */
	public static void show(final Context context, final String msg) {
		// Posting to the main looper lets background threads call this, as the search screen's
		// failure path does from its worker thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void showToast(Context context, String msg) {
		show(context, msg);
	}

	public static void closeSoftInput(Activity activity) {
		View focus = activity.getCurrentFocus();
		// Does nothing when no view has focus, because there is no window token to hide from.
		if (focus != null) {
			InputMethodManager manager = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * 拨号，tel 为 "tel:号码"
	 */
	public static void dialPhone(Activity activity, String tel) {
		// ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
		// needed.
		activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(tel)));
	}

	/**
	 * 选择照片：拍照（cameraCode）或从相册选（albumCode，最多 maxSelected 张）
	 * 
	 * @return 拍照保存的文件路径
	 */
	public static String PhotoDialog(String title, final Activity activity,
			final int cameraCode, final int albumCode, final int maxSelected) {
		File dir = activity.getExternalFilesDir(null);
		// Falls back to internal app storage when external storage gives no directory; the current
		// time in milliseconds names the file.
		final File photo = new File(dir == null ? activity.getFilesDir() : dir,
				System.currentTimeMillis() + ".jpg");
		String[] items = { activity.getString(R.string.publish_title_photo_take),
				activity.getString(R.string.publish_title_photo_select) };
		new AlertDialog.Builder(activity).setTitle(title)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// EXTRA_OUTPUT makes the camera write the full image to the chosen
							// file, and the result data is not needed to find it.
							camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
							activity.startActivityForResult(camera, cameraCode);
						} else {
							Intent album = new Intent(activity, PhoneAlbumActivity.class);
							album.putExtra("maxselected", maxSelected);
							activity.startActivityForResult(album, albumCode);
						}
					}
				}).setNegativeButton(R.string.publish_common_cancel, null).show();
		// Returned at once, before the dialog is answered. If the user cancels or picks the album,
		// no file is written to this path.
		return photo.getAbsolutePath();
	}
}
