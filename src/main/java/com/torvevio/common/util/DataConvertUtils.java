package com.torvevio.common.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataConvertUtils {
	
	public static JSONObject str2Json(String str) throws JSONException{
		return new JSONObject(str);
	}
	
	/**
	 * Joins the arrays as text by dropping old's "]" and new's "[". Example: [1,2] and [3] give
	 * "[1,2" + "," + "3]" = [1,2,3]; the comma goes only between two non-empty arrays.
	 */
	public static JSONArray allData(JSONArray oldArray ,JSONArray newArray) throws JSONException{
		String oldStr = oldArray.toString();
		int lastIndex = oldStr.lastIndexOf("]");
		String oldStrNew = oldStr.substring(0, lastIndex);
		String newStr = newArray.toString();
		newStr = newStr.substring(1);
		JSONArray allArray = new JSONArray(oldStrNew + (oldArray.length() == 0 || newArray.length() == 0 ? "" : ",") + newStr);
		return allArray;
	}

}
