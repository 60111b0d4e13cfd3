/*
 * A password-reset screen driven by an SMS code. Touching the send-code button starts a 60-second
 * countdown and fetches a code on a worker thread. The reply is kept in msgCodeData and posted to
 * the handler with TEL_CODE_MESSAGE_WHAT. Submit checks the phone and both password fields, then
 * compares the typed phone and code with "phone" and "validateCode" under the stored reply's
 * "data". It then sends phone, code and the lowercase MD5 of the new password to resetPwd on
 * another worker thread. freshActivityView receives both replies, so a code must be requested
 * before submit can pass.
 */
package com.obrimex.user.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.torvevio.common.util.ActivityUtil;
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

public class ResetpwdActivity extends ObriMexActivity {

	private EditText telEditor;
	private EditText msgCodeEditor;
	private EditText newPwdEditor;
	private EditText surePwdEditor;
	private Button submitBtn;
	private Button sendCodeBtn;
	/**
	 * The last reply from getMsgCode. It is written by the send-code thread and read by submit,
	 * and stays null until a code request has returned.
	 */
	private JSONObject msgCodeData;
	private UserService service;
	/**
	 * Counts down 60 seconds in one-second ticks while the send-code button is greyed and
	 * disabled.
	 */
	private TimeCount time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resetpwd_activity);
		// Created before setListener, so the send-code listener can start it.
		time = new TimeCount(60000, 1000);
		findViewById();
		setListener();
		initActivity();

	}

	@Override
	protected void findViewById() {
		telEditor = (EditText) findViewById(R.id.reset_tel);
		msgCodeEditor = (EditText) findViewById(R.id.reset_msgcode);
		sendCodeBtn = (Button) findViewById(R.id.reset_getmsg);
		newPwdEditor = (EditText) findViewById(R.id.reset_newpwd);
		surePwdEditor = (EditText) findViewById(R.id.reset_surepwd);
		submitBtn = (Button) findViewById(R.id.reset_submit);
		// backBtn is not declared in this class, so it is inherited from the base activity.
		backBtn = (ImageView) findViewById(R.id.version_back_btn);
	}

	@Override
	protected void setListener() {
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ResetpwdActivity.this.finish();
			}
		});
		// Acts only on ACTION_UP, so each press triggers one request. Returning false leaves the
		// event to the button's own handling.
		sendCodeBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() != MotionEvent.ACTION_UP) {
					return false;
				}
				String tel = telEditor.getText().toString();
				if (StringUtils.isEmpty(tel)) {
					ActivityUtil.show(ResetpwdActivity.this,
							getString(R.string.login_tel_msg_isnull));
					return false;
				} else {
					// Started before the request, so the button is locked even when the request
					// fails.
					time.start();
					new Thread(new Runnable() {
						public void run() {
							try {
								String tel = telEditor.getText().toString();
								msgCodeData = service.getMsgCode(tel);
								Message msg = new Message();
								msg.obj = msgCodeData;
								msg.what = HandlerMessageUtil.TEL_CODE_MESSAGE_WHAT;
								msg.setTarget(handler);
								handler.sendMessage(msg);
							} catch (ClientProtocolException e) {
								e.printStackTrace();
								// An empty message carries a null obj, which freshActivityView
								// reports as a network failure.
								handler.sendEmptyMessage(HandlerMessageUtil.TEL_CODE_MESSAGE_WHAT);
							} catch (IOException e) {
								e.printStackTrace();
								handler.sendEmptyMessage(HandlerMessageUtil.TEL_CODE_MESSAGE_WHAT);
							} catch (JSONException e) {
								e.printStackTrace();
								handler.sendEmptyMessage(HandlerMessageUtil.TEL_CODE_MESSAGE_WHAT);
							}
						}
					}).start();
					return false;
				}
			}
		});
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runs before any check, so it happens even when validation below stops the
				// submit.
				setEventViewDisClickable(submitBtn);
				String tel = telEditor.getText().toString();
				if (StringUtils.isEmpty(tel)) {
					ActivityUtil.show(ResetpwdActivity.this,
							getString(R.string.login_tel_msg_isnull));
				} else {
					String newPwd = newPwdEditor.getText().toString();
					if (StringUtils.isEmpty(newPwd)) {
						ActivityUtil.show(ResetpwdActivity.this,
								getString(R.string.login_pwd_msg_isnull));
					} else {
						String surePwd = surePwdEditor.getText().toString();
						if (StringUtils.isEmpty(surePwd)) {
							ActivityUtil.show(ResetpwdActivity.this,
									getString(R.string.login_repwd_msg_isnull));
						} else if (!surePwd.equals(newPwd)) {
							ActivityUtil
									.show(ResetpwdActivity.this,
											getString(R.string.pwd_msg_is_not_consistent));
						} else {
							String telcode = msgCodeEditor.getText().toString();
							try {
								// With no stored code reply there is nothing to compare against. A
								// missing "data" key makes getJSONObject throw, which lands in the
								// catch below.
								if(msgCodeData==null || msgCodeData.getJSONObject("data")==null){
									ActivityUtil.show(ResetpwdActivity.this,
											getString(R.string.login_network_faile));
									return;
								}
								String phone = msgCodeData.getJSONObject("data")
										.getString("phone");
								String validateCode = msgCodeData.getJSONObject(
										"data").getString("validateCode");
								// Both values must match the stored reply. For example, typed code
								// "1234" against validateCode "1235" shows the message and sends
								// nothing.
								if (!tel.equals(phone)
										|| !telcode.equals(validateCode)) {
									ActivityUtil
											.show(ResetpwdActivity.this,
													getString(R.string.validate_code_msg_isnull));
									return;
								}
							} catch (JSONException e) {
								e.printStackTrace();
								ActivityUtil.show(ResetpwdActivity.this,
										getString(R.string.validate_code_msg_isnull));
								return;
							}
							// The waiting box is closed in freshActivityView's reset branch once a
							// reply arrives.
							openWaitingBox(ResetpwdActivity.this, getResources()
									.getString(R.string.login_reset_pwd_msg));
							new Thread(new Runnable() {
								public void run() {
									try {
										String tel = telEditor.getText()
												.toString();
										String newPwd = newPwdEditor.getText()
												.toString();
										String telcode = msgCodeEditor.getText()
												.toString();
										// The typed code is sent along with the password as a
										// lowercase hex MD5 digest, never the plain text.
										String result = service.resetPwd(tel,
												telcode,
												new MD5().getMD5Str(newPwd)
														.toLowerCase());
										Message msg = new Message();
										msg.obj = result;
										// 15: password reset reply
										msg.what = 15;
										msg.setTarget(handler);
										handler.sendMessage(msg);
									} catch (ClientProtocolException e) {
										e.printStackTrace();
										// Posts what 0 with a null obj, which freshActivityView
										// routes to its reset-reply branch.
										handler.sendEmptyMessage(0);
									} catch (IOException e) {
										e.printStackTrace();
										handler.sendEmptyMessage(0);
									} catch (JSONException e) {
										e.printStackTrace();
										handler.sendEmptyMessage(0);
									}
								}
							}).start();
						}
					}
				}
			}
		});
	}

	@Override
	protected void initActivity() {
		// Runs after setListener, but listeners only use service when tapped, after onCreate has
		// finished.
		service = new UserService();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.resetpwd, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void freshListByData() {

	}

	/**
	 * Each tick shows the remaining whole seconds and keeps the send-code button unclickable.
	 * onFinish restores its text, colours and clickability.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			sendCodeBtn.setText("重新获取短信验证码");
			sendCodeBtn.setClickable(true);
			sendCodeBtn.setTextColor(getResources().getColor(R.color.color_white));
			sendCodeBtn.setBackgroundColor(getResources().getColor(R.color.color_green));
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			sendCodeBtn.setBackgroundColor(getResources().getColor(R.color.color_gray));
			sendCodeBtn.setTextColor(Color.BLACK);
			sendCodeBtn.setClickable(false);
			// For example, 42500 ms left shows 42.
			sendCodeBtn.setText(millisUntilFinished / 1000 + "秒后可重新发送");
		}
	}

	@Override
	protected void freshActivityView(Message msg) {
		// Any other what value, including 15 and 0, is treated as a reset reply.
		if (msg.what == HandlerMessageUtil.TEL_CODE_MESSAGE_WHAT) {
			if (msg.obj == null) {
				closeWaitingBox();
				ActivityUtil.show(this, getString(R.string.login_network_faile));
			} else {
				try {
					// The parsed object is not used further. A parse failure is only logged, and
					// submit is still re-enabled.
					JSONObject result = new JSONObject(msg.obj.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				submitBtn.setClickable(true);
			}
		} else {
			// Reset replies carry a String obj, or null when the request failed.
			String result=(String) msg.obj;
			if (StringUtils.isEmpty(result)) {
				// An empty result closes the screen. Any other text is shown to the user as the
				// server's message.
				finish();
			}else{
				ActivityUtil.show(this, result);
			}
			closeWaitingBox();
		}
	}
}
