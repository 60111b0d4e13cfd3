package com.torvevio.common.util;

/**
 * handler what标识
 * 
 * 
 */
public class HandlerMessageUtil {
	/**
	 * 获取验证码成功返回码
	 */
	public final static int TEL_CODE_MESSAGE_WHAT = 0;

	/**
	 * 个人设置技能
	 */
	public final static int USER_SETTING_SKILL_MESSAGE_WHAT = 3;

	/**
	 * 个人设置地点
	 */
	public final static int USER_SETTING_PLACE_MESSAGE_WHAT = 4;

	/**
	 * 个人设置昵称
	 */
	public final static int USER_SETTING_NIKENAME_MESSAGE_WHAT = 5;

	/**
	 * 个人设置所属公司
	 */
	public final static int USER_SETTING_COOMPANY_MESSAGE_WHAT = 6;

	/**
	 * 个人设置头像
	 */
	public final static int USER_SETTING_IMAG_MESSAGE_WHAT = 7;

	/**
	 * 注册
	 */
	public final static int USER_REGISTER_MESSAGE_WHAT = 8;

	/**
	 * 升级
	 */
	public final static int SYSTEM_UPDATE_MESSAGE_WHAT = 9;
	
	/**
	 * 业务资源刷新状态
	 */
	public final static int EXPIERENCE_COMMENT_FRESH_LIST_WHAT = 10;
	/**
	 * 业务评论刷新状态
	 */
	public final static int SYSTEM_COMMENT_PUBLISH_MESSAGE_WHAT = 11;
	/**
	 * 业务删除
	 */
	public final static int BUSINESS_EXPERIENCE_DELETE_WHAT = 12;
	/**
	 * 业务上传中
	 */
	public final static int BUSINESS_EXPERIENCE_UP_WHAT = 13;
	
	/**
	 * 天气定位
	 */
	public final static int WEATHER_LOCATION = 14;
	/**
	 * 天气告知
	 */
	public final static int WEATHER_INFORM = 15;
	/**
	 * 配置失败，告知中断
	 */
	public final static int INIT_OPTIONS_FAILED_INFORM = 16;
}
