package com.torvevio.common.util;

/**
 * 
 * @ClassName: CountdownThreadCallback
 * 线程回调
 * 
 */
public interface CountdownThreadCallback {

	/**
	 * 回调callback
	 * <br>名称：countdownThreadCallback
	 */
	public void countdownThreadCallback();

}
