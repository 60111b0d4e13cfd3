package com.obrimex.user.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.obrimex.R;

/**
 * 注册：技术员（tab 0）和农户（tab 1）两个注册画面，收到
 * "com.obrimex.user.activity.RegisterActivity" 广播时按 "tab" 切换
 */
@SuppressWarnings("deprecation")
public class RegisterActivity extends TabActivity {

	public static final String ACTION = "com.obrimex.user.activity.RegisterActivity";

	private BroadcastReceiver tabReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			getTabHost().setCurrentTab(intent.getIntExtra("tab", 1));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabHost tabHost = getTabHost();
		addTab(tabHost, R.string.register_technology_btn, TechnologyRegisterActivity.class);
		addTab(tabHost, R.string.register_planting_btn, PlantingRegisterActivity.class);
		tabHost.getTabWidget().setVisibility(View.GONE);
		tabHost.setCurrentTab(1);
		registerReceiver(tabReceiver, new IntentFilter(ACTION));
	}

	private void addTab(TabHost tabHost, int label, Class<?> screen) {
		TextView indicator = (TextView) View.inflate(this, R.layout.button, null);
		indicator.setText(label);
		tabHost.addTab(tabHost.newTabSpec(screen.getSimpleName()).setIndicator(indicator)
				.setContent(new Intent(this, screen)));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(tabReceiver);
		super.onDestroy();
	}
}
