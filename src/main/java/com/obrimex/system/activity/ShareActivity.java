/*
 * Invite screen: tapping the invite text opens the SMS composer with a body built by formatting
 * the setting_invitefriend string with appData.freshVersion, and the back button or back key
 * closes it.
 */
package com.obrimex.system.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvevio.myapp.base.ObriMexActivity;
import com.obrimex.R;

public class ShareActivity extends ObriMexActivity {

	private TextView newFriend; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_activity);
		findViewById();

		setListener();

		initActivity();
	}
	
	@Override
	protected void findViewById() {
		backBtn = (ImageView) findViewById(R.id.version_back_btn);
		newFriend=(TextView)findViewById(R.id.add_friend);
		
	}

	@Override
	protected void initActivity() {
		
	}

	@Override
	protected void setListener() {
		// Finishes on the first touch event of any kind, and returns false so the event is not
		// consumed.
		backBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				finish();
				return false;
			}
		});	
		
		newFriend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// An smsto: URI with no number leaves the recipient for the user to choose; the
				// sms_body extra prefills the message text.
				Uri uri = Uri.parse("smsto:");
				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				intent.putExtra("sms_body", String.format(ShareActivity.this.getResources().getString(R.string.setting_invitefriend),appData.freshVersion));
				startActivity(intent);
			}
		});
		
	}

	/**
	 * No-op: nothing in this class posts handler messages or loads list data.
	 */
	@Override
	protected void freshActivityView(Message msg) {
	}

	@Override
	protected void freshListByData() {
	}

	@Override
	public void onBackPressed() {
		 setResult(RESULT_OK);
		 finish();
	}
}
