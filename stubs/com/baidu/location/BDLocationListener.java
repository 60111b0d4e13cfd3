/* Stand-in for Baidu location SDK's BDLocationListener: receives locations from LocationClient. */
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
