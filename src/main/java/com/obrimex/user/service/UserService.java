/*
 * Wraps the user account requests to the server. Login, both registration variants, password reset
 * and SMS code requests post form pairs through NetWorkUtils.getDataByPost and block until they
 * can return or inspect its JSON, so network and parse failures reach the caller as exceptions.
 * update is the only asynchronous call: it sends an xUtils POST and later delivers the server's
 * reply to a Handler, using the field code as the message's what. The class keeps no state, and
 * each method builds its own parameter list.
 */
package com.obrimex.user.service;

import android.os.Handler;
import android.os.Message;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.torvevio.common.util.ActivityUtil;
import com.torvevio.common.util.HandlerMessageUtil;
import com.torvevio.common.util.NetWorkUtils;
import com.torvevio.myapp.base.ObriMexApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserService {
    /**
     * 登录
     */
    public JSONObject login(String tel, String pwd) throws JSONException, ClientProtocolException, IOException{
        // Sends the phone number and password as form fields, and returns the server JSON
        // unchanged for the caller to interpret.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // 添加用户名
        params.add(new BasicNameValuePair("tel",tel));
        // 添加密码
        params.add(new BasicNameValuePair("password",pwd));
        return NetWorkUtils.getDataByPost("/user/login", params);
    }
    
    /**
     * 更新用户信息，msgCode 决定更新的字段，并作为回调消息的 what
     */
    public void update(final ObriMexApplication application ,final Handler freshView,String newValue,final int msgCode){
        RequestParams params  = new RequestParams();
        try {
            // If the logged-in user JSON has no id, getString throws before any field is added;
            // the exception is only printed, and the request below is still sent.
            params.addBodyParameter("id",application.loginUser.getString("id"));
            // msgCode selects exactly one field to send. For example,
            // USER_SETTING_PLACE_MESSAGE_WHAT adds place=newValue. A code that matches none of the
            // five branches sends only the id.
            if(msgCode==HandlerMessageUtil.USER_SETTING_COOMPANY_MESSAGE_WHAT){
                params.addBodyParameter("company",newValue);
            }else if(msgCode==HandlerMessageUtil.USER_SETTING_NIKENAME_MESSAGE_WHAT){
                 params.addBodyParameter("nickName",newValue);
            }else if(msgCode==HandlerMessageUtil.USER_SETTING_IMAG_MESSAGE_WHAT){
                 // For the image code, newValue is read as a local file path and is sent as a file
                 // body part.
                 params.addBodyParameter("file",new File(newValue));
            }else if(msgCode==HandlerMessageUtil.USER_SETTING_PLACE_MESSAGE_WHAT){
                params.addBodyParameter("place",newValue);
            }else if(msgCode==HandlerMessageUtil.USER_SETTING_SKILL_MESSAGE_WHAT){
                params.addBodyParameter("skill",newValue);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
         HttpUtils http= new HttpUtils();
           // send returns at once. The reply arrives later in the callbacks below.
           http.send(HttpRequest.HttpMethod.POST,
                  ObriMexApplication.serverUrl() + "/wa-erp/mobile/user/edit",
                  params,
                  new RequestCallBack<String>() {

                      @Override
                      public void onStart() {
                      }

                      @Override
                      public void onLoading(long total, long current, boolean isUploading) {
                      }

                      @Override
                      public void onSuccess(ResponseInfo<String> responseInfo) {
                          // The raw response string becomes obj, and what is set to msgCode, so
                          // the handler can tell which field this reply answers.
                          Message msg  =  new Message();
                          msg.obj = responseInfo.result;
                          msg.what = msgCode;
                          msg.setTarget(freshView);
                          freshView.sendMessage(msg);
                      }


                      @Override
                      public void onFailure(HttpException error, String msg) {
                          // On failure the library's message is shown as a toast, and no message
                          // goes to freshView.
                          ActivityUtil.showToast(application, msg);
                           error.printStackTrace();
                      }
              });
    }
    
    /**
     * 注册
     */
    public JSONObject register(String tel,String validate,String pwd,String name
            ,String idcard,String skill,String place,String usertype) throws JSONException, ClientProtocolException, IOException{
        // Posts eight form fields to /user/register. The password key here is "pwd", while login
        // uses "password".
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // 添加用户名
        params.add(new BasicNameValuePair("tel",tel));  
        params.add(new BasicNameValuePair("validate",validate));  
        params.add(new BasicNameValuePair("pwd",pwd));  
        params.add(new BasicNameValuePair("name",name));  
        params.add(new BasicNameValuePair("idcard",idcard));  
        params.add(new BasicNameValuePair("skill",skill));  
        params.add(new BasicNameValuePair("place",place));  
        params.add(new BasicNameValuePair("usertype",usertype));
        return NetWorkUtils.getDataByPost("/user/register", params);
    }
    /**
     * 注册
     */
    public JSONObject registerTech(String tel,String validate,String pwd,String name
        ,String idcard,String skill,String place,String company,String usertype) throws JSONException, ClientProtocolException, IOException{
        // Builds the same form as register with an extra company field, and posts it to the same
        // endpoint.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // 添加用户名
        params.add(new BasicNameValuePair("tel",tel));  
        params.add(new BasicNameValuePair("validate",validate));  
        params.add(new BasicNameValuePair("pwd",pwd));  
        params.add(new BasicNameValuePair("name",name));  
        params.add(new BasicNameValuePair("idcard",idcard));  
        params.add(new BasicNameValuePair("skill",skill));  
        params.add(new BasicNameValuePair("place",place));  
        params.add(new BasicNameValuePair("company",company));  
        params.add(new BasicNameValuePair("usertype",usertype));
        return NetWorkUtils.getDataByPost("/user/register", params);
    }
    
    public String resetPwd(String tel,String telCode,String pwd) throws JSONException, ClientProtocolException, IOException{
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tel",tel));
        params.add(new BasicNameValuePair("telcode",telCode));
        params.add(new BasicNameValuePair("pwd",pwd));
        JSONObject resultJSON = NetWorkUtils.getDataByPost("/user/reset", params);
        // Only a "code" value equal to the string "success" counts as success, and then an empty
        // string is returned. Any other code returns the server's "result" text, which callers can
        // treat as an error message. If "code" is missing, get throws JSONException.
        if("success".equals(resultJSON.get("code"))){
            return "";
        }else{
            return resultJSON.getString("result");
        }
    }
    public JSONObject getMsgCode(String tel) throws ClientProtocolException, IOException, JSONException{
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // This endpoint expects the number under "phone", not "tel". The response is returned
        // without any checks.
        params.add(new BasicNameValuePair("phone",tel));
        JSONObject resultJSON = NetWorkUtils.getDataByPost("/message/sendMessage", params);
        return resultJSON;
    }
    
    
}
