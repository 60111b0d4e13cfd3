/*
 * Login screen. On start it checks for network and goes straight to the main screen when a stored
 * user profile exists; otherwise it shows the phone and password form. Pressing login validates
 * the phone number, hashes the password, and calls the login service on a background thread. The
 * reply is sent as a Message to the inherited handler, and freshActivityView reads such messages.
 * On success it stores the returned user data in appData and in the saved profile, then opens the
 * main screen.
 */
package com.obrimex.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torvevio.common.util.ActivityUtil;
import com.torvevio.common.util.AppUtil;
import com.torvevio.common.util.MD5;
import com.torvevio.common.util.StringUtils;
import com.torvevio.common.util.UserProfile;
import com.torvevio.myapp.base.ObriMexActivity;
import com.obrimex.R;
import com.obrimex.main.activity.MainActivity;
import com.obrimex.user.service.UserService;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends ObriMexActivity{
	
	private EditText telEdit;
	private EditText pwdEdit;
	private Button loginBtn;
	private Button tryNetwork;
	private TextView register;
	private TextView resetBtn;
	private UserService service;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without network only the retry layout is shown. Retry launches a fresh copy of this
		// activity and finishes this one, so the whole check runs again.
		if(ActivityUtil.hasNetwork(appData)){
			appData.loginUser = UserProfile.loadUserProfile(this);
			// finish() does not end onCreate, so the form below is still inflated and wired before
			// the activity closes.
			if(appData.loginUser != null){
				Intent intent = new Intent(this,MainActivity.class);
		        startActivity(intent);
		        finish();
			}
			
			setContentView(R.layout.login_activity);
			// findViewById must run first because setListener uses the fields it assigns.
			// initActivity creates the service used by the worker thread.
			findViewById();
			setListener();
			initActivity();
		}else{
			setContentView(R.layout.common_not_work_activity);
			tryNetwork = (Button)findViewById(R.id.common_try);
			tryNetwork.setOnClickListener(new OnClickListener(){
	
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(LoginActivity.this,LoginActivity.class);
			        startActivity(intent);
			        finish();
				}
			});
		}
		
	}
	
	@Override
	protected void setListener(){
		loginBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				String loginTel = telEdit.getText().toString();
				
				// The pattern accepts eleven digits with one of the listed three-digit prefixes.
				// For example, 13812345678 passes and 12012345678 fails. Failing returns before
				// the button is disabled.
				if(AppUtil.isExpNo(loginTel, "^(13[0-9]|15[012356789]|17[678]|18[0-9]|14[57])[0-9]{8}$")==false){
					ActivityUtil.show(LoginActivity.this, getString(R.string.login_tel_format_msg_isnull));
					return;
				}
				String pwd = pwdEdit.getText().toString();
				
				// The only re-enabling of loginBtn shown here is in the finally block of
				// freshActivityView.
				LoginActivity.this.setEventViewDisClickable(loginBtn);

				
				if (StringUtils.isEmpty(loginTel)) {
					ActivityUtil.show(LoginActivity.this, getString(R.string.login_tel_msg_isnull));
				} else if (StringUtils.isEmpty(pwd)) {
					ActivityUtil.show(LoginActivity.this, getString(R.string.login_pwd_msg_isnull));
				}	 else {//调用登陆接口
					LoginActivity.this.openWaitingBox(LoginActivity.this, getResources().getString(R.string.login_waiting_box_msg));
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								String loginTel = telEdit.getText().toString();
								String pwd = pwdEdit.getText().toString();
								// The password is sent as lowercase MD5 hex, never as typed.
								JSONObject result = service.login(loginTel, new MD5().getMD5Str(pwd).toLowerCase());
								Message msg = new Message();
								msg.obj = result;
								msg.setTarget(handler);
								handler.sendMessage(msg);
							} catch (ClientProtocolException e) {
								e.printStackTrace();
								// Each failure sends an empty message with no obj, which
								// freshActivityView treats as a network failure.
								handler.sendEmptyMessage(0);
							} catch (JSONException e) {
								e.printStackTrace();
								handler.sendEmptyMessage(0);
							} catch (IOException e) {
								e.printStackTrace();
								handler.sendEmptyMessage(0);
							}
						}
					}).start();	
				}
			}
		});
		
		resetBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				LoginActivity.this.setEventViewDisClickable(resetBtn);
				Intent intent = new Intent(LoginActivity.this,ResetpwdActivity.class);
		        startActivity(intent);
			}
		});
		
		register.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				LoginActivity.this.setEventViewDisClickable(register);
				Intent intent = new Intent(LoginActivity.this,RegisterActivity.class);
		        startActivity(intent);
			}
		});
	}

	@Override
	protected void findViewById() {
		telEdit = (EditText)findViewById(R.id.username);
		pwdEdit = (EditText)findViewById(R.id.password);
		loginBtn = (Button)findViewById(R.id.login_btn);
		resetBtn = (TextView)findViewById(R.id.resetPwd);
		register = (TextView)findViewById(R.id.register);
	}

	@Override
	protected void initActivity(){
		service = new UserService();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void freshActivityView(Message msg) {
		try {
			if(msg.obj == null){
				closeWaitingBox();
				ActivityUtil.show(LoginActivity.this,getString(R.string.login_network_faile));
				// This return still runs the finally block, so the waiting box is closed again and
				// loginBtn becomes clickable.
				return;
			}
			
			// msg.obj is re-parsed from its string form, so a fresh JSONObject is read here.
			JSONObject result = new JSONObject(msg.obj.toString());
			if (result != null && "success".equals(result.get("code"))) {
				appData.loginUser = result.getJSONObject("data");
				
				UserProfile.updateUserProfile(appData.loginUser,this);

				Intent intent = new Intent(this,MainActivity.class);
		        startActivity(intent);
		        finish();
			} else {
				// If the reply lacks "result", the JSONException is only printed. The finally
				// block still closes the box and re-enables the button.
				ActivityUtil.show(this,result.getString("result"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}finally{
			closeWaitingBox();
			loginBtn.setClickable(true);
		}
	}

	@Override
	protected void freshListByData() {
	}
	
}
