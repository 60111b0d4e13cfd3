package com.obrimex.service;

import android.os.Handler;

import com.torvevio.myapp.base.ObriMexApplication;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/**
 * Contract for publishing, editing and deleting business entries.
 */
public interface BusinessServiceInterface {
	/**
	 * Returns nothing, so the result has to reach the caller through the given Handler, unlike the
	 * other two methods.
	 */
	public void publishBusiness(ObriMexApplication appData, Handler handler,String content,String code,List<String> photoArray,String sound,String tips,String name);
		
	/**
	 * 编辑广告信息
	 */
	public JSONObject EditBusiness(String businessId,String content,File[] photoList,String code,String name,String tips,String sound) throws Exception;
	
	
	public JSONObject deleteBusiness(String userId) throws Exception;

}
