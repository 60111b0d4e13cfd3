/*
 * Edits a single user profile text value, either company or nickname. The caller passes a hint
 * string resource and a starting value, and that resource id also decides which update the service
 * sends. The reply comes back through the inherited handler to freshActivityView, which saves the
 * returned user profile and hands the new text back to the caller.
 */
package com.obrimex.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.torvevio.common.util.ActivityUtil;
import com.torvevio.common.util.HandlerMessageUtil;
import com.torvevio.common.util.UserProfile;
import com.torvevio.myapp.base.ObriMexActivity;
import com.obrimex.R;
import com.obrimex.user.service.UserService;

import org.json.JSONException;
import org.json.JSONObject;

public class UserEditActivity extends ObriMexActivity{
	//服务逻辑处理
	private UserService service = new UserService();
	private Button submit;
	private EditText modifyEditor;
	private String editStr;
	
	/**
	 * String resource id from the "inputTip" extra, or -1 if absent; it is used both as the hint
	 * and to pick the update type.
	 */
	private int valueId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_edit_activity);
		findViewById();
		setListener();
		initActivity();
	}

	@Override
	protected void findViewById() {
		modifyEditor = (EditText) findViewById(R.id.nickname);
		submit = (Button) findViewById(R.id.nicknameUpdateBtn);
		backBtn = (ImageView) findViewById(R.id.version_back_btn);
	}

	@Override
	protected void initActivity() {
		// Must be called after findViewById, because it writes into modifyEditor.
		valueId = getIntent().getIntExtra("inputTip", -1);
		modifyEditor.setHint(getString(valueId));
		modifyEditor.setText(getIntent().getStringExtra("inputValue"));
	}

	@Override
	protected void setListener() {
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editStr = modifyEditor.getText().toString();
				new Thread(new Runnable() {
					@Override
					public void run() {
						// If the id matches neither tip resource, no update is sent and the screen
						// stays open.
						if(R.string.settings_edit_company_tips == valueId){
							service.update(appData, handler, editStr, HandlerMessageUtil.USER_SETTING_COOMPANY_MESSAGE_WHAT);
						}else if(R.string.settings_edit_nickname_tips == valueId){
							service.update(appData, handler, editStr, HandlerMessageUtil.USER_SETTING_NIKENAME_MESSAGE_WHAT);
						}
					}
				}).start();
			}
		});
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserEditActivity.this.finish();
			}
		});
	}
	/**
	 * 更新视图层
	 */
	@Override
	protected void freshActivityView(Message msg) {
		try {
			JSONObject data = new JSONObject(msg.obj.toString());
			// Only an explicit "failure" code is treated as an error; any other reply is taken as
			// success.
			if(data != null && "failure".equals(data.get("code"))){
				ActivityUtil.show(UserEditActivity.this, data.getString("result"));
			}else{
				// The returned user JSON replaces the cached login user and is saved through
				// UserProfile before this screen closes.
				appData.loginUser = data.getJSONObject("data");
				UserProfile.updateUserProfile(appData.loginUser, this);
				Intent intent = getIntent();
				// The new text is put on the original intent under "editText", so the caller can
				// read it with RESULT_OK.
				intent.putExtra("editText", editStr);
				setResult(RESULT_OK,intent);
				this.finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ActivityUtil.show(UserEditActivity.this, getString(R.string.login_exception_msg));
		}
	}
	/**
	 * 根据数据刷新列表
	 */
	@Override
	protected void freshListByData() {
		
	}

}
