/*
 * Sends a UTF-8 form by HTTP POST and parses the reply body as a JSONObject, with a new
 * DefaultHttpClient for each call. getDataByPost fixes the base to the app server's mobile
 * endpoint, and getData4Server takes any base.
 */
package com.torvevio.common.util;

import com.torvevio.myapp.base.ObriMexApplication;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与服务器通信：表单 POST，返回 JSON
 */
public class NetWorkUtils {

	/**
	 * 向服务器的 /wa-erp/mobile + path 发送表单
	 */
	public static JSONObject getDataByPost(String path, List<NameValuePair> form)
			throws ClientProtocolException, IOException, JSONException {
		// path is appended as is, so it should start with "/": "/login" becomes serverUrl +
		// "/wa-erp/mobile/login".
		return getData4Server(ObriMexApplication.serverUrl() + "/wa-erp/mobile", path, form);
	}

	public static JSONObject getData4Server(String base, String path, List<NameValuePair> form)
			throws ClientProtocolException, IOException, JSONException {
		HttpPost post = new HttpPost(base + path);
		post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		HttpResponse response = new DefaultHttpClient().execute(post);
		// The body is read before the status check. Any status other than 200 throws IOException
		// with the status line, and a body that is not JSON throws JSONException.
		String body = EntityUtils.toString(response.getEntity(), "UTF-8");
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			throw new IOException(response.getStatusLine().toString());
		}
		return new JSONObject(body);
	}
}
