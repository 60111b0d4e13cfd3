/*
 * Posts notice search and detail requests as form fields to fixed server paths and returns the
 * JSON reply from NetWorkUtils.getDataByPost. The five-argument searchByCondition sends place,
 * skill, a date range and paging fields, and scanDetialInform sends only an id. The interface's
 * three-argument searchByCondition and searchByCreater return null here, so callers get results
 * only from the five-argument form.
 */
package com.obrimex.inform.notice.service;

import com.torvevio.common.util.NetWorkUtils;
import com.obrimex.service.InformServiceInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeSearchService implements InformServiceInterface {

	public JSONObject searchByCondition(String place, String skill, String startdate, String enddate, int loaded)
			throws ClientProtocolException, IOException, JSONException {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("place", place));
		form.add(new BasicNameValuePair("skill", skill));
		form.add(new BasicNameValuePair("startDate", startdate));
		form.add(new BasicNameValuePair("endDate", enddate));
		// startIndex is the caller's loaded value as text and pageSize is fixed at 10, so loaded
		// 11 asks for the ten rows starting at index 11.
		form.add(new BasicNameValuePair("startIndex", Integer.toString(loaded)));
		form.add(new BasicNameValuePair("pageSize", "10"));
		JSONObject result = NetWorkUtils.getDataByPost("/business/inform/notice/search", form);
		return result;
	}

	@Override
	public JSONObject scanDetialInform(String id) throws ClientProtocolException, IOException, JSONException {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("id", id));
		JSONObject result = NetWorkUtils.getDataByPost("/business/inform/notice/detail", form);
		return result;
	}

	@Override
	public JSONObject searchByCondition(String place, String skill, int loaded) throws Exception {
		return null;
	}

	@Override
	public JSONObject searchByCreater(String userId, String startDate, String endDate, int loaded) throws Exception {
		return null;
	}

}
