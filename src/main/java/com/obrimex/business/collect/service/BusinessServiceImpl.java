/*
 * Sends business-experience requests to the server. publishBusiness and upComment post
 * asynchronously through xUtils HttpUtils to URLs built from ObriMexApplication.serverUrl(),
 * "/wa-erp/mobile" and the constructor's baseUrl. Each then hands the raw response text to the
 * caller's Handler, or shows a toast on failure. deleteBusiness, detailBusiness and commitComment
 * instead build name/value pairs for fixed paths that ignore baseUrl. They return the JSONObject
 * from NetWorkUtils.getDataByPost and pass its exceptions to their caller.
 */
package com.obrimex.business.collect.service;

import android.os.Environment;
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
import com.obrimex.service.BusinessServiceInterface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class BusinessServiceImpl implements BusinessServiceInterface {

    /**
     * Inserted as-is between "/wa-erp/mobile" and the action name, with no slash added. For
     * "/collect", the publish URL ends in "/wa-erp/mobile/collect/publish".
     */
    private String baseUrl;

    public BusinessServiceImpl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * 发布经验
     * context-当前页面对象
     * freshView-取得数据后刷新当前页
     * title-标题
     * content-内容
     * imgs-图片路径
     * place-地址代码
     * skill-技术所属代码
     * userId-发布者
     */
    public void publishBusiness(final ObriMexApplication context, final Handler freshView, String title,
                                String content, List<String> imgs, String place, String skill, String userId) {
        RequestParams params = new RequestParams();
        params.addBodyParameter("title", title);
        params.addBodyParameter("content", content);
        params.addBodyParameter("place", place);
        params.addBodyParameter("skill", skill);
        params.addBodyParameter("userId", userId);
        // Each image path becomes a file part named by its index, so three paths are sent as
        // file0, file1 and file2. imgs must not be null.
        for (int i = 0; i < imgs.size(); i++) {
            params.addBodyParameter("file" + i, new File(imgs.get(i)));
        }

        // 没有图片时上传一个占位文件
        if (imgs.size() == 0) {
            File file;

            String cameraDir = Environment.getExternalStorageDirectory().getPath() + "/obriMex/Camera";
            File parentfaile = new File(cameraDir);
            if(!parentfaile.exists())
                parentfaile.mkdirs();
            file = new File(cameraDir + "/default.text");
            if (!file.exists())
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            params.addBodyParameter("fileq", file);
        }

        HttpUtils http = new HttpUtils();
        // The request runs on the library's own thread; this method returns before any callback
        // fires.
        http.send(HttpRequest.HttpMethod.POST, ObriMexApplication.serverUrl() + "/wa-erp/mobile" + baseUrl + "/publish", params, new RequestCallBack<String>() {

            @Override
            public void onStart() {

            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            // what stays 0 here, while upComment sets BUSINESS_EXPERIENCE_UP_WHAT. That lets one
            // Handler told apart the two replies by message.what.
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Message message = new Message();
                message.obj = responseInfo.result;
                message.setTarget(freshView);
                freshView.sendMessage(message);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                ActivityUtil.showToast(context, msg);
                error.printStackTrace();
            }
        });
    }

    /*
    * 修改经验
    * title-标题
    * content-内容
    * imgs-图片
    * place-地址代码
    * skill-技术所属代码
    * userId-发布者
    */
    public JSONObject EditBusiness(String title, String content, File[] imgs, String place, String skill, String userId, String id) throws Exception {
        return null;
    }

    /*
    * 删除经验
    * id-记录id
    */
    public JSONObject deleteBusiness(String id) throws Exception {
        // Sends only the record id to the fixed delete path; the returned JSONObject and any
        // exception go straight to the caller.
        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
        // 添加参数
        nameValuePairList.add(new BasicNameValuePair("id", id));
        return NetWorkUtils.getDataByPost("/business/collect/delet", nameValuePairList);
    }

    /*
    * 经验详情
    * id-记录id
    */
    public JSONObject detailBusiness(String id) throws Exception {
        // Same id-only form as deleteBusiness, but posted to the detail path.
        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
        // 添加参数
        nameValuePairList.add(new BasicNameValuePair("id", id));
        return NetWorkUtils.getDataByPost("/business/experience/detail", nameValuePairList);
    }

    /*
    * 经验评论
    * targetId-评论对象
    * targetUser-接收者
    * type-类型
    * content-评论内容
    * userId-评论者
    */
    public JSONObject commitComment(String targetId, String targetUser, String type, String content,String userId) throws Exception {
        // All five values are sent as name/value pairs, with targetUser under the key
        // "receiverId".
        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
        // 添加参数
        nameValuePairList.add(new BasicNameValuePair("targetId", targetId));
        nameValuePairList.add(new BasicNameValuePair("type", type));
        nameValuePairList.add(new BasicNameValuePair("content", content));
        nameValuePairList.add(new BasicNameValuePair("userId", userId));
        nameValuePairList.add(new BasicNameValuePair("receiverId", targetUser));
        return NetWorkUtils.getDataByPost("/business/experience/content", nameValuePairList);
    }

    /*
   * 经验点赞
   * targetId-点赞对象
   * model-模块
   * userId-操作者
   */
    public void upComment(final ObriMexApplication context, final Handler freshView,String targetId, String model, String userId) {
        // The module name goes under "modules"; the request is posted to baseUrl plus "/praise".
        RequestParams params = new RequestParams();
        params.addBodyParameter("targetId", targetId);
        params.addBodyParameter("modules", model);
        params.addBodyParameter("userId", userId);

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, ObriMexApplication.serverUrl() + "/wa-erp/mobile" + baseUrl + "/praise", params, new RequestCallBack<String>() {

            @Override
            public void onStart() {
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // The raw response text is the message object, tagged with the praise code so the
                // Handler can tell it from other replies.
                Message message = new Message();
                message.obj = responseInfo.result;
                message.what = HandlerMessageUtil.BUSINESS_EXPERIENCE_UP_WHAT;
                message.setTarget(freshView);
                freshView.sendMessage(message);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                ActivityUtil.showToast(context, msg);
                error.printStackTrace();
            }
        });
    }


}
