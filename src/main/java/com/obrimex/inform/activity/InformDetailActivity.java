/*
 * Shows one notice or news item: title, publish time, an optional image and HTML content.
 * initActivity takes the title, item id and service base URL either from explicit extras or, when
 * no title extra is given, from the JSON push extra. It then builds the service and calls
 * freshListByData, which fetches the item on a worker thread and sends the JSON result to the
 * inherited handler. freshActivityView takes such a message, closes the waiting box and fills the
 * views.
 */
package com.obrimex.inform.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvevio.common.util.ActivityUtil;
import com.torvevio.common.util.DataConvertUtils;
import com.torvevio.common.util.PicUtil;
import com.torvevio.common.util.StringUtils;
import com.torvevio.myapp.base.ObriMexActivity;
import com.obrimex.R;
import com.obrimex.inform.service.InformServiceImpl;
import com.obrimex.service.InformServiceInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CutPasteId")
public class InformDetailActivity extends ObriMexActivity {
	private InformServiceInterface service;
	private TextView activityTitle;
	private TextView detailTitle;
	private TextView detailTime;
	private TextView detailContent;
	private ImageView detailImg;
	/**
	 * Set in initActivity and read by the worker thread in freshListByData.
	 */
	String detailId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_nocomment);
        findViewById();
        setListener();
        initActivity();
	}

	@Override
	protected void findViewById() {
		activityTitle=(TextView)findViewById(R.id.detail_activity_title);
		backBtn = (ImageView) findViewById(R.id.version_back_btn);
		detailTitle=(TextView)findViewById(R.id.detail_title);
		detailTime=(TextView)findViewById(R.id.detail_time);
		detailContent=(TextView)findViewById(R.id.detail_content);
		detailImg=(ImageView)findViewById(R.id.detail_img);
	}

	@Override
	protected void setListener() {
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				InformDetailActivity.this.finish();
			}
		});
	}

	@Override
	protected void initActivity() {
		Intent selfIntent = getIntent();
		// A title of -1 means the extra is absent and the screen was opened from a push; otherwise
		// it is a string resource id.
		int title = selfIntent.getIntExtra("title", -1);
		detailId=selfIntent.getStringExtra("detail");
		// If the push JSON cannot be parsed, this empty value is the URL the service is built
		// with.
		String baseUrl="";
		/*
		 *设置标题
		 */
		if(title==-1){
			JSONObject noticeInform = null;
			try {
				noticeInform = DataConvertUtils.str2Json(selfIntent.getStringExtra("cn.jpush.android.EXTRA"));
				// The push's business_id replaces any "detail" extra read above.
				detailId=noticeInform.getString("business_id");
				// Any push_type other than "notice" is shown as news.
				if ("notice".equals(noticeInform.getString("push_type"))) {
					activityTitle.setText(R.string.notice_text);
					baseUrl="/business/inform/notice";
				} else {
					activityTitle.setText(R.string.title_news_text);
					baseUrl="/business/inform/news";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			activityTitle.setText(title);
			baseUrl=selfIntent.getStringExtra("baseUrl");
		}
		service=new InformServiceImpl(baseUrl);
		freshListByData();
	}

	@Override
	protected void freshActivityView(Message msg) {
		try {
			closeWaitingBox();
			// msg.obj is turned back into text and reparsed, so it only has to be an object whose
			// toString is valid JSON, as the JSONObject sent by freshListByData is.
			JSONObject result = new JSONObject(msg.obj.toString());
			// A "failure" code shows the server's "result" text and leaves the views unchanged.
			if ("failure".equals(result.get("code"))) {
				ActivityUtil.show(InformDetailActivity.this,
						result.getString("result"));
			} else {
				JSONObject data = (JSONObject) result.get("data");
				// The "img" field may be null, an array of objects with an "imgs" path, or a plain
				// path string; for an array only the first element's path is loaded, and an empty
				// path loads nothing.
				if(!data.isNull("img")){
					if(data.get("img")instanceof JSONArray){
						JSONArray imgs=(JSONArray) data.get("img");
						if(imgs!=null&&imgs.length()>0){
							String imgPath=(String)imgs.getJSONObject(0).get("imgs");
							if(!StringUtils.isEmpty(imgPath))
								getContentImg(detailImg, imgPath);
						}
					}else if(data.get("img")instanceof String){
						String imgPath=(String)data.get("img");
						if(!StringUtils.isEmpty(imgPath))
							getContentImg(detailImg, imgPath);
					}
				}
				// getString throws if the key is missing, and the catch below then skips the
				// remaining fields.
				detailTitle.setText(data.getString("title"));
				detailTime.setText(data.getString("publish"));
				// 内容中的图片在工作线程读取，读完后在主线程显示
				setHtmlText(detailContent, data.getString("content"),
						new PicUtil().new SelftImageGetter(screenWidth, screenHeight));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	protected void freshListByData() {
		// The request runs off the main thread, and the result reaches the views only through the
		// handler message; on an exception no message is sent.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject result = service.scanDetialInform(detailId);
					Message msg = new Message();
					msg.obj = result;
					msg.setTarget(handler);
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

}
