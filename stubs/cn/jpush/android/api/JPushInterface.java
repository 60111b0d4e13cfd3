/* Stand-in for JPush's JPushInterface: there is no push server; it keeps the tags last set and
 * holds the intent constants the app's push receiver reads. */
package cn.jpush.android.api;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface {

	/** 用户打开了通知 */
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

	/** 推送的附加信息（JSON 文本） */
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	private static Set<String> tags = Collections.emptySet();

	/** 没有推送服务可连接，什么也不做 */
	public static void init(Context context) {
	}

	/** 真实 SDK 用于统计界面暂停，这里什么也不做 */
	public static void onPause(Context context) {
	}

	/** 推送从不停止，这里什么也不做 */
	public static void resumePush(Context context) {
	}

	/** 保存标签（按给出的顺序）并以 0（成功）回调；callback 可为 null */
	public static void setTags(Context context, Set<String> newTags, TagAliasCallback callback) {
		Set<String> saved = Collections.unmodifiableSet(newTags == null ? new LinkedHashSet<String>()
				: new LinkedHashSet<String>(newTags));
		synchronized (JPushInterface.class) {
			tags = saved;
		}
		if (callback != null) {
			callback.gotResult(0, null, saved);
		}
	}

	/** 最后一次 setTags 设置的标签（只读），从未设置时为空集合 */
	public static synchronized Set<String> getTags() {
		return tags;
	}
}
