/*
 * A splash screen that polls appData.initOk every 3 seconds on a Timer thread, starting after a
 * 3-second delay. Once the flag is set, it opens LoginActivity and finishes. After too many
 * unsuccessful polls, it posts INIT_OPTIONS_FAILED_INFORM, and freshActivityView shows the failure
 * panel with a retry button. Retry restarts this activity through its own intent.
 */
package com.obrimex.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.torvevio.common.util.HandlerMessageUtil;
import com.torvevio.myapp.base.ObriMexActivity;
import com.obrimex.R;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends ObriMexActivity {

	private ProgressBar loadingImg;
	private LinearLayout loadingFailed;
	private Button tryNetwork;
	private Timer timer;
	/**
	 * Counts the polls that found initOk false.
	 */
	private int loadingCount=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_activity);
		findViewById();
		setListener();
		initActivity();
	}

	@Override
	protected void findViewById() {
		loadingImg = (ProgressBar) findViewById(R.id.init_loading);
		tryNetwork = (Button) findViewById(R.id.common_try);
		loadingFailed = (LinearLayout) findViewById(R.id.init_loading_failed);
	}

	@Override
	protected void initActivity() {
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Checked before the flag. The count reaches 11 after the eleventh false poll (33
				// s), so failure is posted on the twelfth run, about 36 s after start.
				if(loadingCount>10){
					handler.sendEmptyMessage(HandlerMessageUtil.INIT_OPTIONS_FAILED_INFORM);
					timer.cancel();
					return;
				}
				if (appData.initOk) {
					Intent intent = new Intent(SplashActivity.this,
							LoginActivity.class);
					startActivity(intent);
					SplashActivity.this.finish();
					timer.cancel();
				}else{
					loadingCount++;
				}
			}
		}, 3000, 3000);
	}

	@Override
	protected void setListener() {
		tryNetwork.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = getIntent(); 
	            // Reuses this activity's own intent. CLEAR_TOP clears activities above an existing
	            // instance in the task.
	            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
	            startActivity(intent); 
			}
		});
	}

	@Override
	protected void freshActivityView(Message msg) {
		// Every message reaching here shows the failure view, whatever its what.
		loadingImg.setVisibility(View.GONE);
		loadingFailed.setVisibility(View.VISIBLE);
	}

	@Override
	protected void freshListByData() {
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer thread if the activity is destroyed while polling continues.
		timer.cancel();
	}
}
