/*
 * Builds form parameters and posts them through NetWorkUtils to two server paths, returning the
 * parsed JSON reply unchanged. One path runs a paged search filtered by place and skill, and the
 * other looks up a detail by id.
 */
package com.obrimex.inform.special.service;

import com.torvevio.common.util.NetWorkUtils;
import com.obrimex.service.InformServiceInterface;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SpecialSearchService implements InformServiceInterface {

    @Override
    public JSONObject searchByCondition(String place,String skill,int start) throws Exception {
        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("place", place));
        postParams.add(new BasicNameValuePair("skill", skill));
        postParams.add(new BasicNameValuePair("startIndex",Integer.toString(start)));
        // The page size is fixed at ten, and start is sent unchanged as startIndex beside it.
        postParams.add(new BasicNameValuePair("pageSize", "10"));
        JSONObject result = NetWorkUtils.getDataByPost("/business/special/search",
                postParams);
         return result;
    }

    @Override
    public JSONObject scanDetialInform(String id) throws Exception {
        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        // The id argument is sent under the key "userId".
        postParams.add(new BasicNameValuePair("userId", id));
        JSONObject result = NetWorkUtils.getDataByPost("/business/special/detail", postParams);
        return result;
    }


    @Override
    public JSONObject searchByCreater(String userId, String startDate,
            String endDate, int start) throws Exception {
        return null;
    }
}
