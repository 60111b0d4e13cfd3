/*
 * Shows the system update layout and nothing else: onCreate only sets the content view, and every
 * ObriMexActivity hook is overridden empty, so no views are bound and no listeners are set.
 */
package com.obrimex.system.activity;

import android.os.Bundle;
import android.os.Message;

import com.torvevio.myapp.base.ObriMexActivity;
import com.obrimex.R;

public class UpdateActivity extends ObriMexActivity  {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_update_activity);
	}

	@Override
	protected void findViewById() {
		
	}

	@Override
	protected void initActivity() {
		
	}

	@Override
	protected void setListener() {
		
	}

	@Override
	protected void freshActivityView(Message msg) {
	}

	@Override
	protected void freshListByData() {
	}
}
