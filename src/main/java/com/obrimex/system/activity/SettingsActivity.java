/*
 * Settings screen that shows the logged-in user held in appData.loginUser and lets the user change
 * avatar, nickname, company, place and skill, check for a new version, or log out. onCreate binds
 * the views, then attaches listeners, then fills the views and creates the services. Network work
 * runs on plain threads that pass results to the inherited handler under a message code.
 * freshActivityView switches on that code, stores the returned user in appData.loginUser and
 * UserProfile, and closes the waiting box. Nickname and company edits go through UserEditActivity
 * and return in onActivityResult.
 */
package com.obrimex.system.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.torvevio.common.util.ActivityForResultUtil;
import com.torvevio.common.util.ActivityUtil;
import com.torvevio.common.util.HandlerMessageUtil;
import com.torvevio.common.util.UserProfile;
import com.torvevio.common.util.VersionUpdate;
import com.torvevio.myapp.base.ObriMexActivity;
import com.obrimex.R;
import com.obrimex.common.AlbumItemBean;
import com.obrimex.system.service.SettingService;
import com.obrimex.user.activity.LoginActivity;
import com.obrimex.user.activity.UserEditActivity;
import com.obrimex.user.service.UserService;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen for profile, place, skill, version check and logout; backBtn, handler, appData
 * and the option panels are inherited from ObriMexActivity.
 */
public class SettingsActivity extends ObriMexActivity implements View.OnClickListener {

	private LinearLayout updateBtn;
	private LinearLayout shareBtn;
	private LinearLayout avatorArea;
	private LinearLayout exitBtn;
	private LinearLayout versionBtn;
	private ImageView userAvator;
	private TextView userNickName;
	private TextView userCompany;
	private LinearLayout userCompanyBtn;
	protected LinearLayout placeLineBtn;
	protected LinearLayout skillLineBtn;
	protected ImageView placeArrowBtn;
	protected ImageView skillArrowBtn;
	private TextView versionText;

	/**
	 * Both services are created in initActivity, after the listeners exist; the callbacks that use
	 * them run only on later user actions, so initActivity must stay in onCreate.
	 */
	private UserService service;
	private SettingService settingService;

	/**
	 * Written by the photo dialog on the main thread for camera shots and by each album upload
	 * thread, and read in freshActivityView when the avatar reply arrives.
	 */
	private String avatorPath;

	/**
	 * Order matters: setListener needs the views found by findViewById, and initActivity then
	 * fills those views from appData.loginUser.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_settings_activity);
		findViewById();

		setListener();

		initActivity();
	}

	/**
	 * Besides this screen's own views it assigns the inherited backBtn and closeSelecte, which
	 * setListener attaches handlers to, so this must run first.
	 */
	@Override
	protected void findViewById() {
		backBtn = (ImageView) findViewById(R.id.version_back_btn);
		userAvator = (ImageView) findViewById(R.id.user_avator);
		avatorArea = (LinearLayout) findViewById(R.id.editUser);
		userNickName = (TextView) findViewById(R.id.user_nickname);
		setSelects(false);
		userCompany = (TextView) findViewById(R.id.user_company);
		userCompanyBtn = (LinearLayout) findViewById(R.id.user_company_btn);
		shareBtn = (LinearLayout) findViewById(R.id.add_friend);
		updateBtn = (LinearLayout) findViewById(R.id.update_btn);
		placeLineBtn = (LinearLayout) findViewById(R.id.notice_place_line_btn);
		skillLineBtn = (LinearLayout) findViewById(R.id.notice_skill_line_btn);
		placeArrowBtn = (ImageView) findViewById(R.id.settings_edit_place_btn);
		skillArrowBtn=(ImageView) findViewById(R.id.settings_edit_skill_btn);
		versionBtn = (LinearLayout) findViewById(R.id.version_btn);
		versionText = (TextView) findViewById(R.id.version_text);
		exitBtn = (LinearLayout) findViewById(R.id.system_exit_btn);
		closeSelecte=(LinearLayout)findViewById(R.id.full_screan);
	}

	/**
	 * getString on a missing key throws JSONException, which is printed and skips the remaining
	 * steps, so views filled after the failing key keep their layout defaults; the services are
	 * created first and are unaffected.
	 */
	@Override
	protected void initActivity() {
		try {

			service = new UserService();
			settingService = new SettingService();
			BitmapUtils bitmapUtils = new BitmapUtils(this);
			bitmapUtils.display(userAvator, appData.loginUser.getString("img"),new CustomBitmapLoadCallBack());
			userNickName.setText(appData.loginUser.getString("nickName"));

			// Seeded from the stored profile so freshListByData sends an update only when the
			// selected code differs from appData.loginUser.
			placeSelectedCode = appData.loginUser.getString("place");
			placeSon.setTextByCode(placeBtn, placeParent, placeMiddle,
					placeSelectedCode, appData.sonPlaceDatas);

			skillSelectedCode = appData.loginUser.getString("skill");
			skillSon.setTextByCode(skillNewBtn, skillParent, skillSon,
					skillSelectedCode, appData.sonSkillsDatas);

			// A company stored as the literal text "null" shows as an empty field; any other value
			// is shown unchanged.
			userCompany
					.setText("null".equals(appData.loginUser.getString("company")) ? ""
							: appData.loginUser.getString("company"));
			versionText.setText(appData.getVersionName());
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void setListener() {
		updateBtn.setOnClickListener(this);

		shareBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent();
				intent.setClass(SettingsActivity.this, ShareActivity.class);
				startActivity(intent);

			}
		});
		// Sets RESULT_OK before finishing, as onBackPressed does, so the caller gets the same
		// result from either exit; returning false leaves the event unconsumed.
		backBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				setResult(RESULT_OK);
				finish();
				return false;
			}
		});

		avatorArea.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The camera and album request codes are handled in onActivityResult; avatorPath is
				// used later for the camera upload and to show the local avatar.
				avatorPath = ActivityUtil.PhotoDialog(
						getString(R.string.title_modify_avator_text),
						SettingsActivity.this, ActivityForResultUtil.REQUESTCODE_UPLOADAVATAR_CAMERA,
						ActivityForResultUtil.REQUESTCODE_UPLOADAVATAR_LOCATION, 1);
			}
		});

		// The touch opens UserEditActivity seeded with the current nickname from
		// appData.loginUser; the reply comes back in onActivityResult under the prompt's resource
		// id.
		userNickName.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				try {
					editUserInform(R.string.settings_edit_nickname_tips,
							appData.loginUser.getString("nickName"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return false;
			}
		});

		userCompanyBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {

				try {
					editUserInform(R.string.settings_edit_company_tips,
							appData.loginUser.getString("company"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return false;

			}
		});

		// Only one option panel is visible at a time; closeSelecte is shown with it, and tapping
		// closeSelecte hides both panels and itself.
		placeLineBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				placeOptions.setVisibility(View.VISIBLE);
				skillOptions.setVisibility(View.GONE);
				closeSelecte.setVisibility(View.VISIBLE);
			}
		});

		placeArrowBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				placeOptions.setVisibility(View.VISIBLE);
				skillOptions.setVisibility(View.GONE);
				closeSelecte.setVisibility(View.VISIBLE);
			}
		});

		skillArrowBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				skillOptions.setVisibility(View.VISIBLE);
				placeOptions.setVisibility(View.GONE);
				closeSelecte.setVisibility(View.VISIBLE);
			}
		});

		skillLineBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				skillOptions.setVisibility(View.VISIBLE);
				placeOptions.setVisibility(View.GONE);
				closeSelecte.setVisibility(View.VISIBLE);
			}

		});

		closeSelecte.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				skillOptions.setVisibility(View.GONE);
				placeOptions.setVisibility(View.GONE);
				closeSelecte.setVisibility(View.GONE);
			}
		});
		
		// Returning false leaves the touch unconsumed, so the click listener set earlier on
		// updateBtn (this activity's onClick) still fires.
		updateBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {


				return false;
			}

		});


		versionBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(SettingsActivity.this, VersionActivity.class);
				startActivity(intent);
			}
		});

		// Logging out asks for confirmation first; cancel only dismisses the dialog.
		exitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						SettingsActivity.this);
				builder.setTitle("确认");
				builder.setMessage("确认退出？");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								dialog.dismiss();

								Intent exit = new Intent(
										SettingsActivity.this,
										LoginActivity.class);
								// NEW_TASK with CLEAR_TASK removes every activity in the current
								// task, so back from the login screen cannot return to a logged-in
								// screen.
								exit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								// The in-memory user and the stored profile are both cleared
								// before the login screen starts.
								appData.loginUser = null;
								UserProfile.resetUserProfile(SettingsActivity.this);
								startActivity(exit);

							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();

			}
		});
	}

	/**
	 * tipId serves both as the prompt text id passed to UserEditActivity and as the request code.
	 * For a nickname edit, requestCode is R.string.settings_edit_nickname_tips, which
	 * onActivityResult matches to set userNickName from the "editText" extra.
	 */
	private void editUserInform(int tipId,String value) {
		Intent intent = new Intent(SettingsActivity.this, UserEditActivity.class);
		intent.putExtra("inputTip", tipId);
		intent.putExtra("inputValue", value);
		this.startActivityForResult(intent, tipId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes come from two sources: the photo dialog's camera and album codes, and the
		// string resource ids used by editUserInform.
		switch (requestCode) {

		case ActivityForResultUtil.REQUESTCODE_UPLOADAVATAR_CAMERA:
			if (resultCode != RESULT_OK)
				return;

			// The waiting box opened here is closed in freshActivityView when the avatar reply or
			// a failure reply arrives.
			openWaitingBox(SettingsActivity.this,
					getResources().getString(
							R.string.setting_update_avator_msg));
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The upload runs off the main thread; its reply comes back as the avatar message
					// in freshActivityView.
					service.update(appData, handler, avatorPath, HandlerMessageUtil.USER_SETTING_IMAG_MESSAGE_WHAT);
				}
			}).start();

			break;

		case ActivityForResultUtil.REQUESTCODE_UPLOADAVATAR_LOCATION: {
			if (resultCode != RESULT_OK || data == null)
				return;

			AlbumItemBean alItmBean = (AlbumItemBean) data
					.getParcelableExtra("selected");
			// With no selection nothing is uploaded and no waiting box is opened.
			if (alItmBean == null)
				return;
			
			// Each selected photo starts its own upload thread with the avatar message code, setting
			// avatorPath just before its upload.
			for(final String imgPath:alItmBean.getSelectedPhotos())
			{
				openWaitingBox(SettingsActivity.this,
						getResources().getString(
								R.string.setting_update_avator_msg));
				new Thread(new Runnable() {
					@Override
					public void run() {
						avatorPath=imgPath;
						service.update(appData, handler, avatorPath, HandlerMessageUtil.USER_SETTING_IMAG_MESSAGE_WHAT);
					}
				}).start();
			}
			
			break;
		}
		// Only the label changes here; this method does not modify appData.loginUser.
		case R.string.settings_edit_nickname_tips: {
			if (resultCode != RESULT_OK)
				return;
			userNickName.setText(data.getStringExtra("editText"));
			break;
		}
		case R.string.settings_edit_company_tips: {
			if (resultCode != RESULT_OK || data == null)
				return;
			userCompany.setText(data.getStringExtra("editText"));
			break;
		}
		}

	}

	@Override
	protected void freshActivityView(Message msg) {

		try {
			// msg.obj is converted to text and parsed again; for the update message it is the JSONObject
			// from checkVersion.
			JSONObject result = new JSONObject(msg.obj.toString());

			// A "failure" reply closes the waiting box, shows the server's result text and skips all
			// per-message handling.
			if ((result != null && "failure".equals(result.get("code")))) {

				closeWaitingBox();
				ActivityUtil.show(this, result.getString("result"));
				return;
			}

			// Cases that carry a user refresh appData.loginUser from "data" and save it with
			// UserProfile, so later comparisons in freshListByData see the new values.
			switch (msg.what) {
			// These two answer the skill and place updates sent by freshListByData.
			case HandlerMessageUtil.USER_SETTING_SKILL_MESSAGE_WHAT:

				appData.loginUser = result.getJSONObject("data");
				UserProfile.updateUserProfile(appData.loginUser, this);

				closeWaitingBox();
				break;
			case HandlerMessageUtil.USER_SETTING_PLACE_MESSAGE_WHAT:
				appData.loginUser = result.getJSONObject("data");
				UserProfile.updateUserProfile(appData.loginUser, this);

				closeWaitingBox();
				break;
			// The avatar is shown from the local file at avatorPath rather than reloaded from the
			// returned user record.
			case HandlerMessageUtil.USER_SETTING_IMAG_MESSAGE_WHAT:
				closeWaitingBox();
				appData.loginUser = result.getJSONObject("data");
				UserProfile.updateUserProfile(appData.loginUser, this);
				userAvator.setImageBitmap(appData.getLocalAvatar(avatorPath));
				break;
			// The version check opens no waiting box, so this case closes none. An empty describe
			// text is replaced by settings_update_default_latest; for example describe "" shows
			// that default. The url is handed to the update dialog.
			case HandlerMessageUtil.SYSTEM_UPDATE_MESSAGE_WHAT:
				JSONObject jo = result.getJSONObject("data");
				VersionUpdate versionUpdate=new VersionUpdate(this);
				String des=jo.getString("describe");
				if(des==null||"".equals(des))
					des=this.getResources().getString(R.string.settings_update_default_latest);
				versionUpdate.showDialogUpadate(des, jo.getString("url"));
				break;

			}

		} catch (JSONException e) {
			// A reply that is not JSON text, or that lacks a key read above, ends here with only a
			// printed trace.
			e.printStackTrace();
		}
	}

	/**
	 * Checks code lengths before any request: a place code shorter than 6 characters or a skill
	 * code shorter than 4 shows a prompt, closes the waiting box and sends nothing. For example, a
	 * 4-character place code stops at the first check even when the skill code is valid.
	 */
	@Override
	protected void freshListByData() {

		if (placeSelectedCode.length() < 6) {
			ActivityUtil.show(this, getResources().getString(
					R.string.setting_update_place_msg));
			closeWaitingBox();
			return;
		}

		if (skillSelectedCode.length() < 4) {
			ActivityUtil.show(this, getResources().getString(
					R.string.setting_update_skill_msg));
			closeWaitingBox();
			return;
		}

		// The request runs on a new thread. Place is compared first, so when both place and skill
		// changed, only the place update is sent by this call.
		new Thread(new Runnable() {
			@Override
			public void run() {
				

				try {
					if (!placeSelectedCode.equals(appData.loginUser
							.getString("place"))) {
						service.update(appData, handler, placeSelectedCode, HandlerMessageUtil.USER_SETTING_PLACE_MESSAGE_WHAT);
					} else if (!skillSelectedCode.equals(appData.loginUser
							.getString("skill"))) {
						service.update(appData, handler, skillSelectedCode, HandlerMessageUtil.USER_SETTING_SKILL_MESSAGE_WHAT);
					}
				} catch (JSONException e) {
					
					e.printStackTrace();
				}


			}
		}).start();

	}

	/**
	 * Back always reports RESULT_OK, so the caller cannot tell from the result code whether any
	 * setting changed.
	 */
	@Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
	}

	/**
	 * Only update_btn is routed here. The version check runs on a new thread and posts its
	 * JSONObject reply with SYSTEM_UPDATE_MESSAGE_WHAT; network or parse errors are printed and no
	 * message is sent, so no dialog appears.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.update_btn:

			new Thread(new Runnable() {
				public void run() {
					try {
						JSONObject joResult = settingService.checkVersion(appData.getVersionName());
						Message msg = new Message();
						msg.what = HandlerMessageUtil.SYSTEM_UPDATE_MESSAGE_WHAT;
						msg.obj = joResult;
						msg.setTarget(handler);
						handler.sendMessage(msg);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}).start();

			break;
		}
	}
}
