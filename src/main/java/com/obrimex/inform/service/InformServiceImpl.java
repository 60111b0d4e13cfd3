/*
 * Builds paged search and detail requests for one family of endpoints, posting form fields to
 * paths built from the base URL given at construction. Both searches post to baseUrl + "/search"
 * and differ only in their fields: one filters by place and skill, the other by user id and date
 * range. Detail posts an id to baseUrl + "/detail". Each call returns the JSON that
 * NetWorkUtils.getDataByPost yields and passes its exceptions up.
 */
package com.obrimex.inform.service;

import com.torvevio.common.util.NetWorkUtils;
import com.obrimex.service.InformServiceInterface;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class InformServiceImpl implements InformServiceInterface {

	/**
	 * Prefix for every request path, set once in the constructor. A trailing slash here would give
	 * "//search" and "//detail".
	 */
	private String baseUrl;
	
	public InformServiceImpl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	@Override
	public JSONObject searchByCondition(String place, String skill, int loaded) throws Exception {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("place", place));
		form.add(new BasicNameValuePair("skill", skill));
		form.add(new BasicNameValuePair("startIndex", Integer.toString(loaded)));
		form.add(new BasicNameValuePair("pageSize", "10"));
		JSONObject result = NetWorkUtils.getDataByPost(baseUrl + "/search", form);
		return result;
	}

	@Override
	public JSONObject searchByCreater(String userId, String startDate, String endDate, int loaded) throws Exception {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("userId", userId));
		form.add(new BasicNameValuePair("startDate", startDate));
		form.add(new BasicNameValuePair("endDate", endDate));
		form.add(new BasicNameValuePair("startIndex", Integer.toString(loaded)));
		form.add(new BasicNameValuePair("pageSize", "10"));
		JSONObject result = NetWorkUtils.getDataByPost(baseUrl + "/search", form);
		return result;
	}

	@Override
	public JSONObject scanDetialInform(String id) throws Exception {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("id", id));
		JSONObject result = NetWorkUtils.getDataByPost(baseUrl + "/detail", form);
		return result;
	}
	
	
}
