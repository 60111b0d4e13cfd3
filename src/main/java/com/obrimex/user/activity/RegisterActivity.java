/*
 * Shows no layout of its own. It launches one of two register screens for result, uses the tab
 * index as the request code, and swaps screens when the broadcast arrives, so a result is matched
 * to the screen on show only through tab.
 */
package com.obrimex.user.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * 注册：技术员（tab 0）和农户（tab 1）两个注册画面，收到
 * "com.obrimex.user.activity.RegisterActivity" 广播时按 "tab" 切换；
 * 显示中的画面自己关闭（返回或注册成功）时注册也一起关闭
 */
public class RegisterActivity extends Activity {

	public static final String ACTION = "com.obrimex.user.activity.RegisterActivity";

	private static final Class<?>[] SCREENS = { TechnologyRegisterActivity.class, PlantingRegisterActivity.class };

	private int tab = -1;

	private BroadcastReceiver tabReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without a "tab" extra switches to tab 1.
			showTab(intent.getIntExtra("tab", 1));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(tabReceiver, new IntentFilter(ACTION));
		if (savedInstanceState == null) {
			showTab(1);
		} else {
			tab = savedInstanceState.getInt("tab");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("tab", tab);
	}

	private void showTab(int newTab) {
		// Ignores the tab already shown and any index outside SCREENS. The new screen starts
		// before the old one is closed through its request code. For example, going from 1 to 0
		// starts screen 0 and then finishes request 1.
		if (newTab == tab || newTab < 0 || newTab >= SCREENS.length) {
			return;
		}
		int shown = tab;
		tab = newTab;
		startActivityForResult(new Intent(this, SCREENS[newTab]), newTab);
		if (shown >= 0) {
			finishActivity(shown);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A screen replaced in showTab answers with its old index, which no longer equals tab, so
		// only the screen on show can close registration.
		if (requestCode == tab) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(tabReceiver);
		super.onDestroy();
	}
}
