/* Stand-in for Baidu location SDK's BDLocation: one location result (only its address part). */
package com.baidu.location;

public class BDLocation {

	private final String city;

	private final String district;

	BDLocation(String city, String district) {
		this.city = city;
		this.district = district;
	}

	/** 城市，没有地址信息时为 null */
	public String getCity() {
		return city;
	}

	/** 区县，没有地址信息时为 null */
	public String getDistrict() {
		return district;
	}
}
