/*
 * Collects a title, content, place, skill and up to MAX_IMGS photo paths, then sends them with the
 * login user's id through BusinessServiceImpl. Photos come back through onActivityResult from the
 * camera, the phone album or the photo viewer, and each change updates imgs and redraws the strip
 * in showImgs. The send reports back through handler, and freshActivityView finishes with
 * RESULT_OK on "success" so that the list screen reloads.
 */
package com.obrimex.business.collect.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvevio.common.util.ActivityForResultUtil;
import com.torvevio.common.util.ActivityUtil;
import com.torvevio.common.util.StringUtils;
import com.torvevio.myapp.base.ObriMexActivity;
import com.obrimex.R;
import com.obrimex.business.collect.service.BusinessServiceImpl;
import com.obrimex.common.AlbumItemBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布：标题、内容、地点、技能和最多三张照片（拍照或从相册选）
 */
public class PublishActivity extends ObriMexActivity {

	/** 最多照片数 */
	private static final int MAX_IMGS = 3;

	private EditText titleEdit;
	private EditText contentEdit;
	private LinearLayout imgContainer;
	private ImageView photoBtn;
	private Button publishBtn;
	/**
	 * Paths of the chosen photos in display order. The photo button and the album loop keep the
	 * list at or below MAX_IMGS, and it is sent with the post.
	 */
	private List<String> imgs = new ArrayList<String>();
	/** 拍照保存的文件 */
	private String cameraPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_activity);
		findViewById();
		setListener();
		initActivity();
	}

	@Override
	protected void findViewById() {
		backBtn = (ImageView) findViewById(R.id.version_back_btn);
		titleEdit = (EditText) findViewById(R.id.publish_title);
		contentEdit = (EditText) findViewById(R.id.publish_content);
		imgContainer = (LinearLayout) findViewById(R.id.publish_img_container);
		photoBtn = (ImageView) findViewById(R.id.btn_photo_select);
		publishBtn = (Button) findViewById(R.id.publish_btn);
		setSelects(false);
	}

	@Override
	protected void setListener() {
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		placeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityUtil.closeSoftInput(PublishActivity.this);
				placeOptions.setVisibility(View.VISIBLE);
				skillOptions.setVisibility(View.GONE);
				closeSelecte.setVisibility(View.VISIBLE);
			}
		});
		skillNewBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityUtil.closeSoftInput(PublishActivity.this);
				skillOptions.setVisibility(View.VISIBLE);
				placeOptions.setVisibility(View.GONE);
				closeSelecte.setVisibility(View.VISIBLE);
			}
		});
		closeSelecte.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				skillOptions.setVisibility(View.GONE);
				placeOptions.setVisibility(View.GONE);
				closeSelecte.setVisibility(View.GONE);
			}
		});
		photoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refuses a fourth photo before any dialog opens; the remaining count, for example
				// 3 - 1 = 2, caps what the album may return.
				if (imgs.size() >= MAX_IMGS) {
					ActivityUtil.show(PublishActivity.this, getString(R.string.publish_img_max_msg));
					return;
				}
				// The camera file path is fixed and stored now, before the user picks anything;
				// onActivityResult adds it only when the camera request returns RESULT_OK.
				cameraPath = ActivityUtil.PhotoDialog(getString(R.string.publish_title_photo_upload),
						PublishActivity.this, ActivityForResultUtil.REQUESTCODE_UPLOADPHOTO_CAMERA,
						ActivityForResultUtil.REQUESTCODE_UPLOADPHOTO_LOCATION, MAX_IMGS - imgs.size());
			}
		});
		publishBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String title = titleEdit.getText().toString();
				String content = contentEdit.getText().toString();
				// Checks run in the order title, content, place, skill; only the first empty field
				// is reported and nothing is sent.
				if (StringUtils.isEmpty(title)) {
					ActivityUtil.show(PublishActivity.this, getString(R.string.publish_title_null_msg));
				} else if (StringUtils.isEmpty(content)) {
					ActivityUtil.show(PublishActivity.this, getString(R.string.publish_content_null_msg));
				} else if (StringUtils.isEmpty(placeSelectedCode)) {
					ActivityUtil.show(PublishActivity.this, getString(R.string.publish_place_null_msg));
				} else if (StringUtils.isEmpty(skillSelectedCode)) {
					ActivityUtil.show(PublishActivity.this, getString(R.string.publish_skill_null_msg));
				} else {
					// The button is disabled and the waiting box opened before the call, and
					// handler is passed in for the answer.
					setEventViewDisClickable(publishBtn);
					openWaitingBox(PublishActivity.this, getString(R.string.business_publish_msg));
					try {
						new BusinessServiceImpl(getIntent().getStringExtra("baseUrl")).publishBusiness(appData,
								handler, title, content, imgs, placeSelectedCode, skillSelectedCode,
								appData.loginUser.getString("id"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	protected void initActivity() {
		int title = getIntent().getIntExtra("title", -1);
		// -1 means no title was passed, so the layout's own title stays.
		if (title != -1) {
			((TextView) findViewById(R.id.activity_title)).setText(title);
		}
		freshByOption = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == ActivityForResultUtil.REQUESTCODE_UPLOADPHOTO_CAMERA) {
			imgs.add(cameraPath);
		} else if (requestCode == ActivityForResultUtil.REQUESTCODE_UPLOADPHOTO_LOCATION && data != null) {
			AlbumItemBean selected = (AlbumItemBean) data.getParcelableExtra("selected");
			// Copies album picks until MAX_IMGS is reached: with 2 photos held and 3 picked, only
			// the first pick is added. A missing "selected" extra adds nothing.
			for (int i = 0; selected != null && i < selected.getSelectedPhotos().size() && imgs.size() < MAX_IMGS; i++) {
				imgs.add(selected.getSelectedPhotos().get(i));
			}
		} else if (requestCode == ActivityForResultUtil.REQUESTCODE_SHOWIMG_RETURN && data != null) {
			// Removes the first entry equal to the delImg path that the viewer returns.
			imgs.remove(data.getStringExtra("delImg"));
		}
		// Runs after every RESULT_OK and rebuilds the whole strip from imgs.
		showImgs();
	}

	/**
	 * 显示选中的照片，点击打开大图（可删除）
	 */
	private void showImgs() {
		imgContainer.removeAllViews();
		// Thumbnails are square at the photo button's width, or a fifth of screenWidth while the
		// button is not yet laid out and still reports 0.
		int size = photoBtn.getWidth() > 0 ? photoBtn.getWidth() : screenWidth / 5;
		for (final String path : imgs) {
			ImageView img = new ImageView(this);
			img.setLayoutParams(new LinearLayout.LayoutParams(size, size));
			appData.setPhoneImg(img, path);
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PublishActivity.this, PhotoShowActivity.class);
					// The tapped photo's path goes to the viewer, and a RESULT_OK answer carrying
					// delImg removes that photo.
					intent.putExtra("path", path);
					startActivityForResult(intent, ActivityForResultUtil.REQUESTCODE_SHOWIMG_RETURN);
				}
			});
			imgContainer.addView(img);
		}
	}

	@Override
	protected void freshActivityView(Message msg) {
		closeWaitingBox();
		try {
			JSONObject result = new JSONObject(msg.obj.toString());
			// Only a "success" code closes the screen with RESULT_OK; any other code shows the
			// server's result text and keeps the form open.
			if ("success".equals(result.get("code"))) {
				setResult(RESULT_OK);
				finish();
			} else {
				ActivityUtil.show(this, result.getString("result"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void freshListByData() {
	}
}
