/*
 * Fetches lists of select options from the server by posting a parent id to one of three paths,
 * and hands back the reply's "data" array. The three public methods differ only in the path they
 * pass to the shared private helper. Callers get null whenever the reply is unusable.
 */
package com.obrimex.system.service;

import com.torvevio.common.util.NetWorkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectOptionsService {

	public static JSONArray getPlaceOptions(String parentid) throws ClientProtocolException, IOException, JSONException{
		return getSelectOptions("/data/options/place", parentid);
	}
	
	public static JSONArray getSkillOptions(String parentid) throws ClientProtocolException, IOException, JSONException{
		return getSelectOptions("/data/options/skill", parentid);
	}
	
	public static JSONArray getNewsOptions(String parentid) throws ClientProtocolException, IOException, JSONException{
		return getSelectOptions("/data/options/business", parentid);
	}
	
	/**
	 * Returns null on a null reply, on a code other than "success", or on an empty array. Callers
	 * must therefore check for null rather than for length zero.
	 */
	private static JSONArray getSelectOptions(String url, String parentid) throws ClientProtocolException, IOException, JSONException{
		List <NameValuePair> formparams = new ArrayList<NameValuePair>(); 
        formparams.add(new BasicNameValuePair("parentid", parentid)); 
        JSONObject result = NetWorkUtils.getDataByPost(url, formparams); 
		// The "data" array is read once here to test its length and again below to return it.
		if(result != null && "success".equals(result.get("code")) && ((JSONArray)result.get("data")).length() > 0)
		{
			return (JSONArray)result.get("data");
		}
		return null;
	}
	
}
