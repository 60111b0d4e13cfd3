/*
 * Shows one expert's contact card from a JSON string passed in the launching intent's "detail"
 * extra, and lets the user call or text the number shown. onCreate binds the views, attaches the
 * click listeners and then fills the views. The call and message listeners read the number from
 * the phone text view at click time, so they act on whatever initActivity wrote there.
 */
package com.obrimex.inform.special.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.torvevio.common.util.ActivityUtil;
import com.torvevio.common.util.DataConvertUtils;
import com.torvevio.common.util.StringUtils;
import com.torvevio.myapp.base.ObriMexActivity;
import com.obrimex.R;
import com.obrimex.inform.special.service.SpecialSearchService;

import org.json.JSONException;
import org.json.JSONObject;

public class SpecialDialActivity extends ObriMexActivity {

	// 专家头像
	private ImageView specialImg;
	// 专家名称
	private TextView specialName;
	// 手机
	private TextView specialTel;
	// 所属公司
	private TextView specialCompany;
	// 标题
	private TextView titleView;
	// 呼叫按钮
	private ImageButton callPhone;
	// 发信息
	private ImageButton sendMsg;

	private SpecialSearchService service;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dial_activity);
		// Views are bound first because setListener dereferences callPhone, backBtn and sendMsg.
		findViewById();
		setListener();
		initActivity();
	}

	@Override
	protected void findViewById() {
		/* 标题头内容 */
		backBtn = (ImageView) findViewById(R.id.version_back_btn);
		titleView = (TextView) findViewById(R.id.dial_title_12344);
		specialName = (TextView) findViewById(R.id.dial_expertname);
		specialTel = (TextView) findViewById(R.id.dial_expert_tel);
		specialCompany = (TextView) findViewById(R.id.dial_expert_company);
		specialImg = (ImageView) findViewById(R.id.specialImg);
		callPhone = (ImageButton) findViewById(R.id.dial_tel_btn);
		sendMsg = (ImageButton) findViewById(R.id.dial_msg_btn);
	}

	@Override
	protected void initActivity() {
		titleView.setText(R.string.dial_title);
		Intent selfIntent = this.getIntent();
		try {
			// optString gives "" for a missing key, so an absent field leaves only itself blank.
			JSONObject result = DataConvertUtils.str2Json(selfIntent.getExtras().getString("detail"));
			BitmapUtils bitmapUtils = new BitmapUtils(this);
			if (!StringUtils.isEmpty(result.optString("img"))) {
				// getString is reached only after optString found a non-empty img value, so it
				// does not throw for a missing key here. When img is empty, no image is requested
				// and the ImageView keeps its layout default.
				bitmapUtils.display(specialImg, result.getString("img"), new CustomBitmapLoadCallBack());
			}
			specialName.setText(result.optString("name"));
			specialTel.setText(result.optString("tel"));
			specialCompany.setText(result.optString("company"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void setListener() {
		callPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The number comes from the text view, not the JSON: with tel text 555, "tel:555"
				// is passed to ActivityUtil.dialPhone.
				if (specialTel.getText() != null)
					ActivityUtil.dialPhone(SpecialDialActivity.this, "tel:" + specialTel.getText().toString());
			}
		});
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SpecialDialActivity.this.finish();
			}
		});

		// 发送短信
		sendMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (specialTel.getText() != null) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SENDTO);
					// ACTION_SENDTO with an smsto: URI asks Android for a messaging app addressed
					// to the number, for example "smsto:555".
					intent.setData(Uri.parse("smsto:" + specialTel.getText().toString()));
					startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void freshActivityView(Message msg) {

	}

	@Override
	protected void freshListByData() {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// action_settings is consumed with no action. Other items go to the base class.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
