/*
 * Posts the given version string as the "version" form field to the system update path and returns
 * the server's JSON reply unchanged. Network and parse errors propagate to the caller.
 */
package com.obrimex.system.service;

import com.torvevio.common.util.NetWorkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingService{

	public JSONObject checkVersion(String version) throws JSONException, ClientProtocolException, IOException {
		List <NameValuePair> formparams = new ArrayList<NameValuePair>(); 
        formparams.add(new BasicNameValuePair("version", version)); 
        return NetWorkUtils.getDataByPost("/system/update", formparams); 
	}
}
