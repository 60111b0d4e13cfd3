/*
 * Acts only on JPush notification-opened broadcasts. It copies every extra of the broadcast into
 * an intent for InformDetailActivity, sets title to -1 and starts that screen in a new task,
 * because a receiver context has no activity task.
 */
package com.obrimex.inform.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.obrimex.inform.activity.InformDetailActivity;

/**
 * 推送通知被打开：显示推送的通知或新闻（title 为 -1，详情从推送附加信息读取）
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Intent detail = new Intent(context, InformDetailActivity.class);
			detail.putExtras(intent.getExtras());
			detail.putExtra("title", -1);
			detail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(detail);
		}
	}
}
