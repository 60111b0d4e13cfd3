/*
 * Registration form for user type "1": phone, SMS code, name, password entered twice, ID number,
 * plus place and skill pickers. Sending a code starts a 60-second countdown and fetches the code
 * on a background thread. The reply is kept in msgCodeData, and the register button later checks
 * the entered phone and code against that stored reply before calling the register service.
 * initActivity seeds the place and skill codes and labels from the inherited selectors. Both
 * replies reach freshActivityView, which tells them apart by msg.what.
 */
package com.obrimex.user.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torvevio.common.util.ActivityUtil;
import com.torvevio.common.util.AppUtil;
import com.torvevio.common.util.HandlerMessageUtil;
import com.torvevio.common.util.MD5;
import com.torvevio.common.util.StringUtils;
import com.torvevio.myapp.base.ObriMexActivity;
import com.obrimex.R;
import com.obrimex.user.service.UserService;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class PlantingRegisterActivity extends ObriMexActivity {

	private Button sendCodeBtn;
	private EditText r_telphone;
	private EditText validateCode;
	private EditText r_username;
	private EditText r_pwd;
	private EditText r_IdCard;
	private EditText r_repwd;
	private ImageView backBtn;
	private Button registerBtn;
	private UserService service;
	private JSONObject msgCodeData;
	private String userType;
	private LinearLayout technology;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.planting_activity);
		
		// The timer is created before setListener so the send-code listener can start it. 60000 ms
		// in 1000 ms steps gives a ticking label of roughly 60 seconds.
		time=new TimeCount(60000, 1000);

		findViewById();

		setListener();

		initActivity();
	}

	@Override
	protected void findViewById() {
		technology = (LinearLayout)findViewById(R.id.technology);
		r_telphone = (EditText)findViewById(R.id.user_telephone);
		validateCode = (EditText)findViewById(R.id.validateCode);
		sendCodeBtn = (Button) findViewById(R.id.sendCodeBtn);
		r_username = (EditText)findViewById(R.id.user_register_name);
		r_pwd = (EditText)findViewById(R.id.user_register_pwd);
		r_repwd = (EditText)findViewById(R.id.user_register_repwd);
		r_IdCard = (EditText)findViewById(R.id.user_Idcard);
		setSelects(false);
		backBtn = (ImageView)findViewById(R.id.version_back_btn);
		registerBtn = (Button)findViewById(R.id.user_register_btn);
		// Fixed user type, passed unchanged to the register call.
		userType = "1";
		// Full-screen overlay shown behind an open picker; tapping it hides both pickers and
		// itself.
		closeSelecte = (LinearLayout)findViewById(R.id.full_screan);
	}

	@Override
	protected void setListener() {
		technology.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Sends a broadcast on this action string with extra tab = 0, for whatever
				// receiver is registered on that action.
				Intent intent=new Intent("com.obrimex.user.activity.RegisterActivity");
				intent.putExtra("tab", 0);
                sendBroadcast(intent);	
			}
		});
		backBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		sendCodeBtn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the finger-up event acts. Every path returns false, so the touch is never
				// consumed and the button's normal handling continues.
				if (event.getAction() != MotionEvent.ACTION_UP) {
					return false;
				}
				String r_tel = r_telphone.getText().toString();
				
				if(AppUtil.isExpNo(r_tel, "^(13[0-9]|15[012356789]|17[678]|18[0-9]|14[57])[0-9]{8}$")==false){
					ActivityUtil.show(PlantingRegisterActivity.this, getString(R.string.registor_tel_format_msg));
					return false;
				}
			 
				if (StringUtils.isEmpty(r_tel)) {
					ActivityUtil.show(PlantingRegisterActivity.this, getString(R.string.login_tel_msg_isnull));
				}else{
					// The countdown starts before the request is sent, so the 60 seconds run even
					// if the request fails.
					time.start();
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								String r_tel = r_telphone.getText().toString();
								// The stored reply must contain data.phone and data.validateCode,
								// which the register check below compares against.
								msgCodeData = service.getMsgCode(r_tel);
								Message msg = new Message();
								msg.obj = msgCodeData;
								// This what value marks the message as a code reply in
								// freshActivityView.
								msg.what = HandlerMessageUtil.TEL_CODE_MESSAGE_WHAT;
								msg.setTarget(handler);
								handler.sendMessage(msg);
							} catch (ClientProtocolException e) {
								e.printStackTrace();
								ActivityUtil.show(PlantingRegisterActivity.this, getString(R.string.login_network_faile));
							} catch (IOException e) {
								e.printStackTrace();
								ActivityUtil.show(PlantingRegisterActivity.this, getString(R.string.login_network_faile));
							} catch (JSONException e) {
								e.printStackTrace();
								ActivityUtil.show(PlantingRegisterActivity.this, getString(R.string.login_network_faile));
							}
						}
					}).start();	
				}
				return false;
			}
		});
		
		registerBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				setEventViewDisClickable(registerBtn);
				String r_tel = r_telphone.getText().toString();
				String vcode = validateCode.getText().toString();
				String r_uname=r_username.getText().toString();
				String r_pwds=r_pwd.getText().toString();
				String r_repwds=r_repwd.getText().toString();
				String r_idcard = r_IdCard.getText().toString();
				
				// Checks run in order and only the first failure is shown: phone, name, password,
				// matching repeat, then ID number.
				if (StringUtils.isEmpty(r_tel)) {
					ActivityUtil.show(PlantingRegisterActivity.this, getString(R.string.login_tel_msg_isnull));
				}else if(AppUtil.isExpNo(r_tel, "^(13[0-9]|15[012356789]|17[678]|18[0-9]|14[57])[0-9]{8}$")==false){
					ActivityUtil.show(PlantingRegisterActivity.this, getString(R.string.login_tel_format_msg_isnull));
				}else if(StringUtils.isEmpty(r_uname)){
					ActivityUtil.show(PlantingRegisterActivity.this, getString(R.string.username_msg_isnull));
				}else if (StringUtils.isEmpty(r_pwds)) {
					ActivityUtil.show(PlantingRegisterActivity.this, getString(R.string.login_pwd_msg_isnull));
				} else if (!r_pwds.equals(r_repwds)){
					ActivityUtil.show(PlantingRegisterActivity.this, getString(R.string.pwd_msg_is_not_consistent));
				} else if(StringUtils.isEmpty(r_idcard)){
					ActivityUtil.show(PlantingRegisterActivity.this, getString(R.string.login_idcard_msg_isnull));
				}else if(!AppUtil.isExpNo(r_idcard, "(\\d{14}[0-9a-zA-Z])|(\\d{17}[0-9a-zA-Z])")){
					ActivityUtil.show(PlantingRegisterActivity.this, getString(R.string.login_idcard_format_msg_isnull));
				}else {
					try {
						// The code is checked locally against the last code reply. If no code has
						// been requested, or the phone was changed after sending, or the code
						// differs, registration stops. For example, a code sent to one number is
						// rejected after the user edits the phone field.
						if (msgCodeData == null || !r_tel.equals(msgCodeData.getJSONObject("data").getString("phone")) || !vcode.equals(msgCodeData.getJSONObject("data").getString("validateCode"))){
							 ActivityUtil.show(PlantingRegisterActivity.this, getString(R.string.validate_code_msg_isnull));
							 return;
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
						ActivityUtil.show(PlantingRegisterActivity.this, getString(R.string.validate_code_msg_isnull));
						return;
					}
					// The stored codes must have minimum lengths: a place code under 6 characters
					// or a skill code under 4 stops registration. For example, a 4-character place
					// code is rejected.
					if(placeSelectedCode.length()<6){
						ActivityUtil.show(PlantingRegisterActivity.this, getResources().getString(R.string.setting_update_place_msg));
						return;
					}
					if(skillSelectedCode.length()<4){
						ActivityUtil.show(PlantingRegisterActivity.this, getResources().getString(R.string.setting_update_skill_msg));
						return;
					}
					PlantingRegisterActivity.this.openWaitingBox(PlantingRegisterActivity.this, getResources().getString(R.string.login_user_register_msg));
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								String r_tel = r_telphone.getText().toString();
								String vcode = validateCode.getText().toString();
								String r_uname=r_username.getText().toString();
								String r_pwds=r_pwd.getText().toString();
								String r_idcard = r_IdCard.getText().toString();
								
								// The password goes out as lowercase MD5 hex, together with the
								// selected skill and place codes and the fixed user type.
								JSONObject result = service.register(r_tel,vcode,new MD5().getMD5Str(r_pwds).toLowerCase(),r_uname,r_idcard,skillSelectedCode,placeSelectedCode,userType);
								Message msg = new Message();
								msg.obj = result;
								msg.what = HandlerMessageUtil.USER_REGISTER_MESSAGE_WHAT;
								msg.setTarget(handler);
								handler.sendMessage(msg);
							} catch (JSONException e) {
								e.printStackTrace();
								ActivityUtil.show(PlantingRegisterActivity.this, getString(R.string.login_exception_msg));
								// On failure no message is sent, so freshActivityView is not
								// reached for this attempt.
								closeWaitingBox();
							} catch (ClientProtocolException e) {
								e.printStackTrace();
								ActivityUtil.show(PlantingRegisterActivity.this, getString(R.string.login_exception_msg));
								closeWaitingBox();
							} catch (IOException e) {
								e.printStackTrace();
								ActivityUtil.show(PlantingRegisterActivity.this, getString(R.string.login_exception_msg));
								closeWaitingBox();
							}
						}
					}).start();	
				}
			}
		});
		
		placeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The soft keyboard is closed first. Opening one picker hides the other and shows
				// the overlay.
				ActivityUtil.closeSoftInput(PlantingRegisterActivity.this);
				placeOptions.setVisibility(View.VISIBLE);
				skillOptions.setVisibility(View.GONE);
				closeSelecte.setVisibility(View.VISIBLE);
			}
		});
		
		skillNewBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ActivityUtil.closeSoftInput(PlantingRegisterActivity.this);
				skillOptions.setVisibility(View.VISIBLE);
				placeOptions.setVisibility(View.GONE);
				closeSelecte.setVisibility(View.VISIBLE);
			}
		});
		
		closeSelecte.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ActivityUtil.closeSoftInput(PlantingRegisterActivity.this);
				skillOptions.setVisibility(View.GONE);
				placeOptions.setVisibility(View.GONE);
				closeSelecte.setVisibility(View.GONE);
			}
		});
	}

	@Override
	protected void initActivity() {
		service = new UserService();
		
		// Labels join the current item of each selector level with spaces: three levels for place,
		// two for skill.
		placeBtn.setText(placeParent.selectAdapter.getItemText(placeParent.select.getCurrentItem()) + " " +
				placeMiddle.selectAdapter.getItemText(placeMiddle.select.getCurrentItem()) + " " +
				placeSon.selectAdapter.getItemText(placeSon.select.getCurrentItem()));
		skillNewBtn.setText(skillParent.selectAdapter.getItemText(skillParent.select.getCurrentItem()) + " " + 
				skillSon.selectAdapter.getItemText(skillSon.select.getCurrentItem()));
		// Only the deepest level's code is kept for each selection and sent on registration.
		placeSelectedCode = (String)placeSon.selectAdapter.getItemCode(placeSon.select.getCurrentItem());
		skillSelectedCode = (String)skillSon.selectAdapter.getItemCode(skillSon.select.getCurrentItem());
		
		freshByOption = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void freshActivityView(Message msg) {
		try {
			// msg.what picks the branch. The code-reply branch takes no action either way, because
			// the register check reads msgCodeData directly.
			JSONObject result = new JSONObject(msg.obj.toString());
			if (msg.what == HandlerMessageUtil.TEL_CODE_MESSAGE_WHAT) {
				if (result != null && "success".equals(result.get("code"))) {
					//code is success
				} else {
					//code is failed
				}
			}else{
				// A successful registration shows a message, opens the login screen and finishes
				// this one. Otherwise the server's "result" text is shown.
				closeWaitingBox();
				if (result != null && "success".equals(result.get("code"))) {
					ActivityUtil.show(PlantingRegisterActivity.this, getResources().getString(R.string.register_success_msg));
					Intent intent = new Intent(this,LoginActivity.class);
			        startActivity(intent);
			        finish();
				} else {
					ActivityUtil.show(PlantingRegisterActivity.this, result.getString("result"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void freshListByData() {
	}
	
	
	/* 定义一个倒计时的内部类 */
	
	class TimeCount extends CountDownTimer
	{
		
		public TimeCount(long millisInFuture, long countDownInterval) 
		{
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}
		
		@Override
		public void onFinish() 
		{// 计时完毕时触发
			// Restores the send button to clickable, with green background and white text, once
			// the countdown ends.
			sendCodeBtn.setText("重新获取短信验证码");
			sendCodeBtn.setClickable(true);
			sendCodeBtn.setTextColor(getResources().getColor(R.color.color_white));
			sendCodeBtn.setBackgroundColor(getResources().getColor(R.color.color_green));
		}
		
		@Override
			public void onTick(long millisUntilFinished) 
		{
				
			sendCodeBtn.setBackgroundColor(getResources().getColor(R.color.color_gray));
			sendCodeBtn.setTextColor(Color.BLACK);
			sendCodeBtn.setClickable(false);
			// Shows remaining whole seconds. For example, 59000 ms left shows 59, and the button
			// is kept grey and unclickable during each tick.
			sendCodeBtn.setText(millisUntilFinished / 1000 + "秒后可重新发送");
		}
	}
	
	/* 倒计时的内部类定义结束 */
	
	private TimeCount time;
	
}
