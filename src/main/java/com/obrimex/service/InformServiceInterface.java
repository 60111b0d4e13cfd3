/*
 * Declares queries for information entries, each returning a JSONObject and allowed to throw any
 * Exception; the two searches also take an int loaded alongside their filters.
 */
package com.obrimex.service;

import org.json.JSONObject;

public interface InformServiceInterface {
	
	/**
	 * 查看信息详情
	 * @param informId
	 */
	public JSONObject  scanDetialInform(String informId) throws Exception;
	
	/**
	 * 根据条件锁定信息分组
	 */
	public JSONObject searchByCondition(String place,String skill,int loaded) throws Exception;
	
	/**
	 * 根据用户id获得信息的分页列表
	 */
	public JSONObject searchByCreater(String userId, String startDate,
			String endDate, int loaded) throws Exception;
		
}
