/* Stand-in for Baidu location SDK's LocationClient: there is no positioning; once started it hands each
 * registered listener one location (on the main thread) whose city and district come from the system
 * properties "obrimex.location.city" and "obrimex.location.district". With "obrimex.location.city"
 * unset it hands none. */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private static final String CITY_PROPERTY = "obrimex.location.city";

	private static final String DISTRICT_PROPERTY = "obrimex.location.district";

	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();

	private LocationClientOption option = new LocationClientOption();

	private boolean started = false;

	/** 每次 start 加一：stop 后再 start 时，上一次的结果不再送出 */
	private int session = 0;

	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option == null ? new LocationClientOption() : option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/** 开始定位：城市属性有值时，在主线程给每个监听器一次结果（不要地址时城市、区县为 null） */
	public void start() {
		if (started) {
			return;
		}
		started = true;
		final int current = ++session;
		String city = System.getProperty(CITY_PROPERTY);
		if (city == null) {
			return;
		}
		final BDLocation location = option.isNeedAddress
				? new BDLocation(city, System.getProperty(DISTRICT_PROPERTY))
				: new BDLocation(null, null);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!started || session != current) {
					return;
				}
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}

	/** 停止定位：还没送出的结果不再送出 */
	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}
}
