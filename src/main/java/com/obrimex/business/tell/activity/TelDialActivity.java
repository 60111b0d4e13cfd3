/*
 * Shows the dial screen, whose only wired control is the back button that opens MainActivity.
 */
package com.obrimex.business.tell.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.torvevio.myapp.base.ObriMexActivity;
import com.obrimex.R;
import com.obrimex.main.activity.MainActivity;

public class TelDialActivity extends ObriMexActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dial_activity);
		// findViewById assigns backBtn, so it has to run before setListener, which calls a method
		// on that field.
		findViewById();
		setListener();
		initActivity();
	}

	@Override
	protected void initActivity() {

	}

	@Override
	protected void setListener() {
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens MainActivity without calling finish, so this screen is not closed by the
				// back button.
				Intent intent = new Intent();
				intent.setClass(TelDialActivity.this, MainActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void findViewById() {
		backBtn = (ImageView) findViewById(R.id.version_back_btn);
	}

	@Override
	protected void freshActivityView(Message msg) {
		
	}

	@Override
	protected void freshListByData() {
		
	}

}
