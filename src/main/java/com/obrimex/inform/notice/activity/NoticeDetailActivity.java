/*
 * Shows one notice in full from the JSON string passed as the "detail" intent extra: the title,
 * the publish time, the content rendered as HTML and, when present, an image. onCreate sets the
 * layout, looks up the views, wires the back button to finish, then parses and binds the notice.
 * No background load or message handling takes place.
 */
package com.obrimex.inform.notice.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvevio.common.util.DataConvertUtils;
import com.torvevio.common.util.StringUtils;
import com.torvevio.myapp.base.ObriMexActivity;
import com.obrimex.R;
import com.obrimex.inform.notice.service.NoticeSearchService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CutPasteId")
public class NoticeDetailActivity extends ObriMexActivity {

	/**
	 * 标题显示
	 */
	private TextView titleView;

	/**
	 * 标题详情
	 */
	private TextView detailTitle;

	/**
	 * 资讯时间显示
	 */
	private TextView detailTime;

	/**
	 * 资讯图片显示
	 */
	private ImageView detailImg;

	/**
	 * 资讯内容显示
	 */
	private TextView detailContent;

	/**
	 * 资讯检索服务类
	 */
	private NoticeSearchService service;

	/**
	 * 当前展示资讯
	 */
	private JSONObject detailInform;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.detail_nocomment);

		// These calls depend on this order: views exist only after setContentView, and setListener
		// uses backBtn, which findViewById assigns.
		findViewById();
		setListener();
		initActivity();
	}

	@Override
	protected void findViewById() {
		// backBtn is not declared here; it is a field of ObriMexActivity.
		backBtn = (ImageView) this.findViewById(R.id.version_back_btn);
		titleView = (TextView) this.findViewById(R.id.detail_activity_title);
		detailTitle = (TextView) this.findViewById(R.id.detail_title);
		detailTime = (TextView) this.findViewById(R.id.detail_time);
		detailImg = (ImageView) this.findViewById(R.id.detail_img);
		detailContent = (TextView) this.findViewById(R.id.detail_content);
	}

	@Override
	protected void setListener() {
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	@Override
	protected void initActivity() {
		titleView.setText(R.string.notice_text);

		this.service = new NoticeSearchService();

		try {
			// The string is the whole row JSON that NoticeSearchListAdaptr puts under "detail". A
			// missing title, publish or content throws JSONException, which is printed and stops
			// the binding, including the image.
			this.detailInform = DataConvertUtils.str2Json(getIntent()
					.getExtras().getString("detail"));

			detailTitle.setText((String) detailInform.get("title"));
			detailTime.setText((String) detailInform.get("publish"));
			detailContent.setText(Html.fromHtml((String) detailInform.get("content")));
			
			// Same image rule as the list rows: an array gives its first element's imgs field, a
			// string is the path itself, and an empty path loads nothing.
			if(!detailInform.isNull("img")) {
				
				if(detailInform.get("img") instanceof JSONArray) { // 数组
					JSONArray imgs = (JSONArray) detailInform.get("img");
					if(imgs != null && imgs.length() > 0) {
						String imgPath =(String)imgs.getJSONObject(0).get("imgs");
						if(!StringUtils.isEmpty(imgPath))
							getContentImg(detailImg, imgPath);
					}
				} else if(detailInform.get("img") instanceof String) { // 字符串
					String imgPath =(String)detailInform.get("img"); 
					if(!StringUtils.isEmpty(imgPath))
						getContentImg(detailImg, imgPath);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void freshActivityView(Message msg) {

	}

	@Override
	protected void freshListByData() {

	}
}
