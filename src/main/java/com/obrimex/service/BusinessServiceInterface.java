/*
 * Declares the business ad operations. Publishing returns nothing and takes an Android Handler for
 * its outcome, while editing and deleting return a JSONObject and may throw.
 */
package com.obrimex.service;

import android.os.Handler;

import com.torvevio.myapp.base.ObriMexApplication;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public interface BusinessServiceInterface {
	public void publishBusiness(ObriMexApplication appData, Handler handler,String title,String content,List<String> imgs,String place,String skill,String userId);
		
	/**
	 * 编辑广告信息
	 */
	public JSONObject EditBusiness(String title,String content,File[] imgs,String place,String skill,String userId,String id) throws Exception;
	
	
	public JSONObject deleteBusiness(String id) throws Exception;

}
