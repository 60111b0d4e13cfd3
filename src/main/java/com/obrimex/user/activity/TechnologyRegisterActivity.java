/*
 * Runs the registration screen for technician accounts: the user enters a phone number, requests
 * an SMS code, fills in identity fields and picks a place and a skill, then submits. Work is split
 * between click handlers on the main thread, which validate input, and worker threads, which call
 * UserService and post the JSON reply to the inherited handler under a `what` code.
 * freshActivityView then branches on that code. The SMS reply is kept in msgCodeData, so the code
 * must be requested before registering can pass its check, and TimeCount locks the send button for
 * sixty seconds after each request.
 */
package com.obrimex.user.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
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

public class TechnologyRegisterActivity extends ObriMexActivity{
	
	private EditText r_telphone,r_username,r_pwd,r_repwd,r_IdCard,userCompanyEditor,validateCode;
	private Button sendCodeBtn, registerBtn;
	private TimeCount time;
	private ImageView backBtn;
	private UserService service;
	private String userType;
	/**
	 * Raw SMS-code reply, written by the send-code worker thread; its data.phone and
	 * data.validateCode are later compared with the form, and it stays null until a request
	 * succeeds.
	 */
	private JSONObject msgCodeData;
	/**
	 * The planting tab is clicked to switch to the other registration form; technology is never
	 * assigned here.
	 */
	public LinearLayout planting,technology;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.technology_activity);
		// Sixty-second countdown ticking once per second; it is created before the listeners so
		// the send-code handler can start it.
		time = new TimeCount(60000, 1000);
		findViewById();
		setListener();
		initActivity();
	}

	//视图初始化
	@Override
	protected void findViewById() {
		planting = (LinearLayout) findViewById(R.id.planting);
		r_telphone = (EditText) findViewById(R.id.user_telephone);
		validateCode = (EditText) findViewById(R.id.validateCode);
		sendCodeBtn = (Button) findViewById(R.id.sendCodeBtn);
		r_username = (EditText) findViewById(R.id.user_register_name);
		r_pwd = (EditText) findViewById(R.id.user_register_pwd);
		r_repwd = (EditText) findViewById(R.id.user_register_repwd);
		r_IdCard = (EditText) findViewById(R.id.user_Idcard);
		
		userCompanyEditor = (EditText) findViewById(R.id.user_company);
		this.setSelects(false);
		backBtn = (ImageView) findViewById(R.id.version_back_btn);
		registerBtn = (Button) findViewById(R.id.user_register_btn);
		// Fixed account type passed unchanged to registerTech for every technician registration.
		this.userType = "2";
		// Overlay view inherited from the base class; making it visible lets a tap outside the
		// pickers close them.
		closeSelecte = (LinearLayout) findViewById(R.id.full_screan);
	}
	//绑定事件
	@Override
	protected void setListener() {
		// Each picker button shows its own option panel, hides the other one and shows the
		// overlay, so at most one panel is open at a time.
		placeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityUtil.closeSoftInput(TechnologyRegisterActivity.this);
				placeOptions.setVisibility(View.VISIBLE);
				skillOptions.setVisibility(View.GONE);
				closeSelecte.setVisibility(View.VISIBLE);
			}
		});
		skillNewBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityUtil.closeSoftInput(TechnologyRegisterActivity.this);
				skillOptions.setVisibility(View.VISIBLE);
				placeOptions.setVisibility(View.GONE);
				closeSelecte.setVisibility(View.VISIBLE);
			}
		});
		// Tapping the overlay hides both panels and the overlay itself, leaving the current
		// selections as they are.
		closeSelecte.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityUtil.closeSoftInput(TechnologyRegisterActivity.this);
				skillOptions.setVisibility(View.GONE);
				placeOptions.setVisibility(View.GONE);
				closeSelecte.setVisibility(View.GONE);
			}
		});
		planting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends a broadcast carrying tab index 1 on this action string instead of starting
				// an activity, so a receiver registered for that action decides what to show.
				Intent intent = new Intent("com.obrimex.user.activity.RegisterActivity");
				intent.putExtra("tab", 1);
				sendBroadcast(intent);
			}
		});
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TechnologyRegisterActivity.this.finish();
			}
		});
		// Handled as a touch rather than a click, and only on ACTION_UP, so each press sends at
		// most one request.
		sendCodeBtn.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
            	if (event.getAction() != MotionEvent.ACTION_UP) {
            		return false;
            	}
                String tel = r_telphone.getText().toString();
            	// The pattern accepts an 11-digit number: a 3-digit prefix from the listed ranges
            	// plus 8 digits. An empty string fails it, so the format message is shown for
            	// empty input too.
            	if (!AppUtil.isExpNo(tel, "^(13[0-9]|15[012356789]|17[678]|18[0-9]|14[57])[0-9]{8}$")) {
            		ActivityUtil.show(TechnologyRegisterActivity.this, getString(R.string.registor_tel_format_msg));
                }else if(StringUtils.isEmpty(tel)){
                	ActivityUtil.show(TechnologyRegisterActivity.this, getString(R.string.login_tel_msg_isnull));
                }else{
                	// The countdown starts before the network call returns, so the button is
                	// locked even if the request fails.
                	time.start();
                	new Thread(new Runnable() {
                        @Override
                        public void run() {
                        	String tel = r_telphone.getText().toString();
        					try {
    							// Stored in the field, not only sent in the message, because the
    							// register handler reads it later to check the entered code.
    							msgCodeData = service.getMsgCode(tel);
    							Message msg = new Message();
    							msg.obj = msgCodeData;
    							msg.what = HandlerMessageUtil.TEL_CODE_MESSAGE_WHAT;
    							msg.setTarget(handler);
    							handler.sendMessage(msg);
    						} catch (ClientProtocolException e) {
    							e.printStackTrace();
    							ActivityUtil.show(TechnologyRegisterActivity.this, getString(R.string.login_network_faile));
    						} catch (IOException e) {
    							e.printStackTrace();
    							ActivityUtil.show(TechnologyRegisterActivity.this, getString(R.string.login_network_faile));
    						} catch (JSONException e) {
    							e.printStackTrace();
    							ActivityUtil.show(TechnologyRegisterActivity.this, getString(R.string.login_network_faile));
    						}
                        }
                    }).start();
                }
            	// Returning false leaves the touch unconsumed, so the button still runs its normal
            	// press handling.
            	return false;
            }
        });
		registerBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setEventViewDisClickable(registerBtn);//防止重复触发事件
				String tel = r_telphone.getText().toString();
				String validate = validateCode.getText().toString();
				String name = r_username.getText().toString();
				String pwd = r_pwd.getText().toString();
				String repwd = r_repwd.getText().toString();
				String idcard = r_IdCard.getText().toString();
				// Final so the registration worker thread can capture it; the other values are
				// read again inside the thread.
				final String companyText = userCompanyEditor.getText().toString();
				if(StringUtils.isEmpty(tel)){
					ActivityUtil.show(TechnologyRegisterActivity.this, getString(R.string.login_tel_msg_isnull));
					return;
				}
				// Checks run in a fixed order and only the first failure is reported: company,
				// phone format, name, password, repeat, ID number, ID format.
				if (StringUtils.isEmpty(companyText)){
					ActivityUtil.show(TechnologyRegisterActivity.this, getString(R.string.register_company_msg_isnull));
				}else if (!AppUtil.isExpNo(tel, "^(13[0-9]|15[012356789]|17[678]|18[0-9]|14[57])[0-9]{8}$")) {
	                ActivityUtil.show(TechnologyRegisterActivity.this, getString(R.string.login_tel_format_msg_isnull));
	            }else if(StringUtils.isEmpty(name)){
					ActivityUtil.show(TechnologyRegisterActivity.this, getString(R.string.username_msg_isnull));
				}else if(StringUtils.isEmpty(pwd)){
					ActivityUtil.show(TechnologyRegisterActivity.this, getString(R.string.login_pwd_msg_isnull));
				}else if(!pwd.equals(repwd)){
					ActivityUtil.show(TechnologyRegisterActivity.this, getString(R.string.pwd_msg_is_not_consistent));
				}else if(StringUtils.isEmpty(idcard)){
					ActivityUtil.show(TechnologyRegisterActivity.this, getString(R.string.login_idcard_msg_isnull));
				}else if (!AppUtil.isExpNo(idcard, "(\\d{14}[0-9a-zA-Z])|(\\d{17}[0-9a-zA-Z])")) {
	                ActivityUtil.show(TechnologyRegisterActivity.this, getString(R.string.login_idcard_format_msg_isnull));
	            }else{
	                try {
						// The phone and code typed now must both match the last SMS reply, so
						// changing the number after requesting a code fails here, and so does a
						// missing reply or a missing data field.
						if(msgCodeData==null||(!tel.equals(msgCodeData.getJSONObject("data").getString("phone")))||!validate.equals(msgCodeData.getJSONObject("data").getString("validateCode"))){
							ActivityUtil.show(TechnologyRegisterActivity.this, getString(R.string.validate_code_msg_isnull));
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ActivityUtil.show(TechnologyRegisterActivity.this, getString(R.string.validate_code_msg_isnull));
						return;
					}
					// The selected place code must be at least 6 characters and the skill code at
					// least 4; shorter codes make the handler stop here.
					if(placeSelectedCode.length() < 6){
						ActivityUtil.show(TechnologyRegisterActivity.this, getResources().getString(R.string.setting_update_place_msg));
						return;
					}
					if(skillSelectedCode.length() < 4){
						ActivityUtil.show(TechnologyRegisterActivity.this, getResources().getString(R.string.setting_update_skill_msg));
						return;
					}
					// The waiting box is closed either by freshActivityView when the reply arrives
					// or by the catch blocks below.
					openWaitingBox(TechnologyRegisterActivity.this, getResources().getString(R.string.login_user_register_msg));
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								String tel = r_telphone.getText().toString();
								String validate = validateCode.getText().toString();
								String name = r_username.getText().toString();
								String pwd = r_pwd.getText().toString();
								String idcard = r_IdCard.getText().toString();
								// The password is sent as its lowercase MD5 hex string, never as
								// typed, together with both picker codes and the fixed account
								// type.
								JSONObject result = service.registerTech(tel,validate,new MD5().getMD5Str(pwd).toLowerCase(),name,idcard,skillSelectedCode, placeSelectedCode, companyText,userType);
								Message msg = new Message();
								msg.obj = result;
								msg.what = HandlerMessageUtil.USER_REGISTER_MESSAGE_WHAT;
								msg.setTarget(handler);
								handler.sendMessage(msg);
							} catch (ClientProtocolException e) {
								e.printStackTrace();
								ActivityUtil.show(TechnologyRegisterActivity.this, getString(R.string.login_exception_msg));
								closeWaitingBox();
							} catch (IOException e) {
								e.printStackTrace();
								ActivityUtil.show(TechnologyRegisterActivity.this, getString(R.string.login_exception_msg));
								closeWaitingBox();
							} catch (JSONException e) {
								e.printStackTrace();
								ActivityUtil.show(TechnologyRegisterActivity.this, getString(R.string.login_exception_msg));
								closeWaitingBox();
							}
						}
					}).start();
				}
			}
		});
	}
	
	//Activity 初始化
	@Override
	protected void initActivity() {
		// The service is created after the listeners are set; this works because the listeners
		// only use it when tapped.
		service = new UserService();
		// Labels the picker buttons with the names at each wheel's current position, joined by
		// spaces, e.g. three place levels and two skill levels.
		placeBtn.setText(placeParent.selectAdapter.getItemText(placeParent.select.getCurrentItem()) +" "+ placeMiddle.selectAdapter.getItemText(placeMiddle.select.getCurrentItem()) +" "+placeSon.selectAdapter.getItemText(placeSon.select.getCurrentItem()));
		skillNewBtn.setText(skillParent.selectAdapter.getItemText(skillParent.select.getCurrentItem()) +" "+ skillSon.selectAdapter.getItemText(skillSon.select.getCurrentItem()));
		// Only the deepest place and skill wheels give the codes sent on registration and checked
		// for length.
		placeSelectedCode = (String) placeSon.selectAdapter.getItemCode(placeSon.select.getCurrentItem());
		skillSelectedCode = (String) skillSon.selectAdapter.getItemCode(skillSon.select.getCurrentItem());
		freshByOption = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating a menu, so no options menu items appear.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * 数据加载完毕，进行数据展现
	 */
	@Override
	protected void freshActivityView(Message msg) {
		try {
			// The reply is rebuilt from msg.obj's string form; a reply that cannot be parsed is
			// only logged.
			JSONObject result = new JSONObject(msg.obj.toString());
			if(msg.what == HandlerMessageUtil.TEL_CODE_MESSAGE_WHAT){
				// A successful SMS-code reply needs no view update here; the countdown was already
				// started and the data was stored by the worker.
				if("success".equals(result.get("code"))){
					
				}
			}else{
				// Every other message code is handled as a registration reply, so the waiting box
				// is always closed first.
				closeWaitingBox();
				if("success".equals(result.get("code"))){
					ActivityUtil.show(TechnologyRegisterActivity.this, getResources().getString(R.string.register_success_msg));
					Intent intent = new Intent(TechnologyRegisterActivity.this, LoginActivity.class);
					startActivity(intent);
					this.finish();
				}else{
					// On failure the server's result text is shown to the user as is.
					ActivityUtil.show(TechnologyRegisterActivity.this, result.getString("result"));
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
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}
		@Override
		public void onFinish() {// 计时完毕时触发
			// After the countdown ends, the button is unlocked and given back its green style with
			// a resend label.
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
			// Integer division of the remaining time, e.g. 42,700 ms shows "42秒后可重新发送"; each tick
			// also keeps the button grey and unclickable.
			sendCodeBtn.setText(millisUntilFinished / 1000 + "秒后可重新发送");
		}
	}
}
