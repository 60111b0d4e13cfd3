/*
 * Holds int constants for activity result callbacks to compare against: returning from a large
 * image view, opening the album, camera or local avatar and photo uploads, returning from an edit,
 * and two result codes.
 */
package com.torvevio.common.util;

/**
 * 
 * 各个子Activity中回调函数的判断值
 * @ClassName: ActivityForResultUtil
 * 
 */
public class ActivityForResultUtil {
	/**
	 * 查看大图后返回本界面
	 */
	public static final int REQUESTCODE_SHOWIMG_RETURN = 1;
	
	/**
	 * 调用相册
	 */
	public static final int REQUESTCODE_ALBUM_PHONE = 6;

	/**
	 * 照相机上传头像
	 */
	public static final int REQUESTCODE_UPLOADAVATAR_CAMERA = 7;

	/**
	 * 本地上传头像
	 */
	public static final int REQUESTCODE_UPLOADAVATAR_LOCATION = 8;
	
	//照相机上传照片
		public static final int REQUESTCODE_UPLOADPHOTO_CAMERA = 10;

		//本地上传照片
		public static final int REQUESTCODE_UPLOADPHOTO_LOCATION = 11;

	// 编辑返回
	public static final int REQUESTCODE_PUBLISH_EDIT = 15;

	public static final int BUSINESS_PUBLISH_RESULT = 16;

	public static final int MAIN_SETTING_RESULT = 16;
}
