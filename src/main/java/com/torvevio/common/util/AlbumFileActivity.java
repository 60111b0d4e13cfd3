/*
 * Shows a grid of the images in one album folder and lets the user pick up to a set number of
 * them. The launching intent supplies the folder path, the maximum count and a type; the folder's
 * entries are read from appData.albums by that path. Each tap toggles an entry's image_path in
 * selectedImag, then refreshes the count label, the confirm button state and the grid's check
 * overlays. Confirm returns the selection inside an AlbumItemBean under "selected"; back returns
 * RESULT_OK with no data. onCreate must bind the views before listeners and data are set up,
 * because both use the fields findViewById fills.
 */
package com.torvevio.common.util;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.torvevio.myapp.base.ObriMexActivity;
import com.obrimex.R;
import com.obrimex.common.AlbumItemBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * 
 * 图片选择页面
 * 
 * 展示当前文件下的图片、视频给客户选择
 * 
 */
public class AlbumFileActivity extends ObriMexActivity {
	/** 文件下所有的图片路径 */
	private List<Map<String, String>> imagsList = new ArrayList<Map<String, String>>();
	/** 选中的图片路径 */
	private List<String> selectedImag = new ArrayList<String>();
	/** 图片、视频展示adapter */
	private AlbumAdapter imageAdapter;
	/** 图片、视频展示GridView */
	private GridView imageDisplay;
	/** 已经选中数 */
	private TextView selectedNumView;
	/** 确定按钮 */
	private Button sureBtn;
	/** 屏幕宽度 */
	private int mScreenWidth;
	/** 视频模式 */
	private boolean isVideo;
	/** 可以选中的最大数 */
	private int maxSelected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_activity);
		findViewById();
		setListener();
		initActivity();
	}

	@Override
	protected void findViewById() {
		backBtn = (ImageView) findViewById(R.id.version_back_btn);
		imageDisplay = (GridView) findViewById(R.id.album_display);
		selectedNumView = (TextView) findViewById(R.id.album_count);
		sureBtn = (Button) findViewById(R.id.album_determine);
	}

	@Override
	protected void setListener() {
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlbumFileActivity.this.setResult(RESULT_OK);
				AlbumFileActivity.this.finish();
			}
		});
		imageDisplay.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The image_path string is the identity of a grid entry, so selection is a
				// membership test on that string, and tapping a selected entry removes it.
				String itemImg = imagsList.get(position).get("image_path");
				if (selectedImag.contains(itemImg)) {
					selectedImag.remove(itemImg);
				} else {
					// With maxSelected 3 and three already chosen, a fourth tap only shows the
					// toast and returns early, so the count and grid are not refreshed. A missing
					// "maxselected" extra gives 0, and then every new pick is refused.
					if (selectedImag.size() >= maxSelected) {
						Toast.makeText(
								AlbumFileActivity.this,
								String.format(
										getString(R.string.photo_local_maxselected_msg),
										maxSelected), Toast.LENGTH_SHORT).show();
						return;
					} else {
						selectedImag.add(itemImg);
					}
				}
				initCount(selectedImag.size());
				// Redraws every visible cell, so getView updates each check overlay to match the
				// new selection.
				imageAdapter.notifyDataSetChanged();
			}
		});
		sureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reuses the launching intent, so the result also carries its original extras
				// (path, maxselected, type) next to "selected".
				Intent intent = getIntent();
				AlbumItemBean selected = new AlbumItemBean();
				selected.setSelectedPhotos(selectedImag);
				intent.putExtra("selected", selected);
				AlbumFileActivity.this.setResult(RESULT_OK, intent);
				AlbumFileActivity.this.finish();
			}
		});
	}

	@Override
	protected void initActivity() {
		String folderPath = getIntent().getStringExtra("path");
		maxSelected = getIntent().getIntExtra("maxselected", 0);
		// Video mode is on for any type other than exactly "image", including a missing type.
		isVideo = !"image".equals(getIntent().getExtras().getString("type"));
		imagsList = appData.albums.get(folderPath);
		// The selection starts empty, so the label shows zero and the confirm button starts
		// disabled.
		initCount(selectedImag.size());
		imageAdapter = new AlbumAdapter();
		imageDisplay.setAdapter(imageAdapter);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		mScreenWidth = metric.widthPixels;
	}

	/**
	 * Writes the label as detail text, count, then unit, always in green. Any count above zero
	 * enables the confirm button with white text; zero disables it with gray text.
	 */
	private void initCount(int count) {
		int color = getResources().getColor(R.color.color_green);
		if (count > 0) {
			selectedNumView.setText(new StringBuilder(
					getString(R.string.publish_content_photoalbum_detail))
					.append(count)
					.append(getString(R.string.publish_unit_photo)).toString());
			selectedNumView.setTextColor(color);
			color = getResources().getColor(R.color.color_white);
			sureBtn.setTextColor(color);
			sureBtn.setEnabled(true);
			sureBtn.setClickable(true);
		} else {
			selectedNumView.setText(new StringBuilder(
					getString(R.string.publish_content_photoalbum_detail))
					.append("0")
					.append(getString(R.string.publish_unit_photo)).toString());
			selectedNumView.setTextColor(color);
			color = getResources().getColor(R.color.color_gray);
			sureBtn.setTextColor(color);
			sureBtn.setEnabled(false);
			sureBtn.setClickable(false);
		}
	}

	@Override
	protected void freshActivityView(Message msg) {
		
	}

	@Override
	protected void freshListByData() {
		
	}

	/**
	 * 图片展示Adapter
	 * 
	 */
	private class AlbumAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return imagsList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns no item; the cell views and click handler read imagsList by position
			// directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;
			// A recycled view keeps its holder and layout params, so the cell size is computed
			// only when a view is first inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(AlbumFileActivity.this)
						.inflate(R.layout.album_activity_item, null);
				holder = new ViewHolder();
				holder.photo = (ImageView) convertView
						.findViewById(R.id.album_item_photo);
				holder.select = (ImageView) convertView
						.findViewById(R.id.album_item_select);
				// 设置布局宽高
				int padding = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 40, getResources()
								.getDisplayMetrics());
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// Four square tiles share the screen width minus 40dp. For example, at 1080 px
				// wide and density 3 the padding is 120 px, so each tile is (1080 - 120) / 4 = 240
				// px. The overlay gets the same params, so it covers the photo exactly.
				params.width = (mScreenWidth - padding) / 4;
				params.height = (mScreenWidth - padding) / 4;
				holder.photo.setLayoutParams(params);
				holder.select.setLayoutParams(params);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Thumbnails are loaded only in image mode; in video mode the photo view is left as
			// inflated or recycled.
			if (!isVideo) {
				BitmapUtils bitmapUtils = new BitmapUtils(
						AlbumFileActivity.this);
				bitmapUtils.display(holder.photo,
						imagsList.get(position).get("image_path"));
			}
			// Both branches set visibility because a recycled view may still show the previous
			// position's check mark.
			if (selectedImag.contains(imagsList.get(position).get("image_path"))) {
				holder.select.setVisibility(View.VISIBLE);
			} else {
				holder.select.setVisibility(View.GONE);
			}
			return convertView;
		}

		/**
		 * 
		 * 
		 * @ClassName: ViewHolder
		 * 
		 */
		class ViewHolder {
			ImageView photo;
			ImageView select;
		}

	}

}
