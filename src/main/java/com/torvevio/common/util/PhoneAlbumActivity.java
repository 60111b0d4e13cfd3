/*
 * Scans external storage for image files when the screen opens, groups them by the folder that
 * directly holds them in the shared appData.albums, and lists each folder with its first image and
 * its count. A tapped folder opens AlbumFileActivity for result. A RESULT_OK answer carrying
 * "selected" is passed unchanged to this screen's caller, as PublishActivity expects. The scan
 * runs on the UI thread inside initActivity.
 */
package com.torvevio.common.util;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvevio.myapp.base.ObriMexActivity;
import com.obrimex.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 手机相册：列出存储中的图片文件夹和图片数，选一个文件夹进入 AlbumFileActivity 选图片
 */
public class PhoneAlbumActivity extends ObriMexActivity {

	private ListView albumDisplay;

	private List<String> folders = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phonealbum_activity);
		findViewById();
		setListener();
		initActivity();
	}

	@Override
	protected void findViewById() {
		backBtn = (ImageView) findViewById(R.id.version_back_btn);
		albumDisplay = (ListView) findViewById(R.id.phonealbum_display);
	}

	@Override
	protected void setListener() {
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		albumDisplay.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(PhoneAlbumActivity.this, AlbumFileActivity.class);
				intent.putExtra("path", folders.get(position));
				// The caller's limit is forwarded, and 1 is used when the caller gave none.
				intent.putExtra("maxselected", getIntent().getIntExtra("maxselected", 1));
				intent.putExtra("type", "image");
				startActivityForResult(intent, ActivityForResultUtil.REQUESTCODE_ALBUM_PHONE);
			}
		});
	}

	@Override
	protected void initActivity() {
		// Cleared first, so a new visit does not keep folders from an earlier scan in the shared
		// map.
		appData.albums.clear();
		findImages(Environment.getExternalStorageDirectory());
		folders.addAll(appData.albums.keySet());
		albumDisplay.setAdapter(new AlbumAdapter());
	}

	/**
	 * 按文件夹收集图片
	 */
	private void findImages(File dir) {
		File[] files = dir.listFiles();
		// Recurses into every subdirectory. A directory that cannot be listed yields null and is
		// skipped. Extensions match in any case, so "IMG.JPG" counts.
		for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i].getName().toLowerCase();
			if (files[i].isDirectory()) {
				findImages(files[i]);
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
				// A folder gets a key only when it directly holds an image, so every list in the
				// map has at least one entry.
				List<Map<String, String>> images = appData.albums.get(dir.getAbsolutePath());
				if (images == null) {
					images = new ArrayList<Map<String, String>>();
					appData.albums.put(dir.getAbsolutePath(), images);
				}
				Map<String, String> image = new HashMap<String, String>();
				image.put("image_path", files[i].getAbsolutePath());
				images.add(image);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ActivityForResultUtil.REQUESTCODE_ALBUM_PHONE && resultCode == RESULT_OK
				&& data != null && data.hasExtra("selected")) {
			// Passes the picker's intent through as is, so the "selected" extra reaches the
			// original caller.
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	protected void freshActivityView(Message msg) {
	}

	@Override
	protected void freshListByData() {
	}

	private class AlbumAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return folders.size();
		}

		@Override
		public Object getItem(int position) {
			return folders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(PhoneAlbumActivity.this, R.layout.phonealbum_activity_item, null);
			}
			String folder = folders.get(position);
			// images.get(0) always exists because findImages creates a folder's list only together
			// with its first image.
			List<Map<String, String>> images = appData.albums.get(folder);
			appData.setPhoneImg((ImageView) convertView.findViewById(R.id.phonealbum_item_photo),
					images.get(0).get("image_path"));
			((TextView) convertView.findViewById(R.id.phonealbum_item_name)).setText(new File(folder).getName());
			((TextView) convertView.findViewById(R.id.phonealbum_item_count)).setText(String.valueOf(images.size()));
			return convertView;
		}
	}
}
