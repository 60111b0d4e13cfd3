/*
 * Static version-notes screen: after binding its two views and the back listener, it renders the
 * version_detail string resource as HTML in a text view, and touching the back button closes it.
 * It sends and handles no messages, so the data hooks are empty.
 */
package com.obrimex.system.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvevio.myapp.base.ObriMexActivity;
import com.obrimex.R;

public class VersionActivity extends ObriMexActivity {
	
	private TextView detailText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_version_activity);
		findViewById();

		setListener();

		initActivity();
	}
	
	@Override
	protected void findViewById() {
		detailText = (TextView) findViewById(R.id.system_version_detail);
		backBtn = (ImageView) findViewById(R.id.version_back_btn);
	}

	@Override
	protected void initActivity() {
		// Html.fromHtml turns the resource's markup into styled text instead of showing the tags
		// literally.
		detailText.setText(Html.fromHtml(getResources().getString(R.string.version_detail)));
	}

	@Override
	protected void setListener() {
		// Finishes on the first touch event of any kind without setting a result; returning false
		// leaves the event unconsumed.
		backBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				finish();
				return false;
			}
		});		
	}

	@Override
	protected void freshActivityView(Message msg) {	}

	@Override
	protected void freshListByData() {	}
	
}
