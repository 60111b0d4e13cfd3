/*
 * Downloads the text at a URL on a background thread, in 128-byte chunks with a pause after each.
 * It reports a percentage when the response declares its length. The callbacks only log. Any
 * exception is printed, and the result is then null.
 */
package com.torvevio.common.util;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * AsyncTask DIY例子
 * 
 */
public class AsyncDIYTask extends AsyncTask<String,Integer,String> {

	/**
	 * urls[0] is the URL; the body is decoded with the platform default charset.
	 */
	@Override
	protected String doInBackground(String... urls) {

		String result=null;
		try {
			// 通过HttpClient访问网络,显得比较复杂
			HttpClient httpClient=new DefaultHttpClient();
			// 使用HttpGet获得响应内容有多少
			// 这边未必是有效的
			HttpGet request=new HttpGet(urls[0]);
			HttpResponse response=httpClient.execute(request);
			HttpEntity entity=response.getEntity();
			// getContentLength is negative when the response does not state its length, and then
			// no progress is published.
			long nTatolLength=entity.getContentLength();
			InputStream is=entity.getContent();
			if(is!=null){
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        byte[] buf=new byte[128];
		        int ch = -1; 
		        int count=0;
		        while((ch=is.read(buf))!=-1) { 
		        	baos.write(buf, 0, ch);
		        	// The running byte count drives the percentage: after 64 of 256 bytes it is
		        	// (64 / 256f) * 100 = 25. The float division avoids the integer result 0.
		        	count+=ch;
		        	//如果头中有ContentLength那么就会进行百分比显示
		        	if(nTatolLength>0){
			        	//回报
		        		this.publishProgress((int)((count / (float)nTatolLength)*100));
		        	}
		        	//ps:为了显示Demo用，生产模式请忽略这个sleep
			        Thread.sleep(100);
		        }
		        // 结果
		        result=new String(baos.toByteArray());
		        is.close();
			}

			// 如果是图片如何？
			URL url = new URL(urls[0]);
			Drawable.createFromStream(url.openStream(), "src");
			httpClient.getConnectionManager().shutdown();
			return result;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onCancelled() {
		Log.i("doing","AsyncDIYTask.onCancelled");
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(String result) {
		Log.i("doing","AsyncDIYTask.onPostExecute:"+result);
	}

	@Override
	protected void onPreExecute() {
		Log.i("doing","AsyncDIYTask.onPreExecute");
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Logs only the call; the percentage passed in values is not read.
		Log.i("doing","AsyncDIYTask.onProgressUpdate");
	}
	
}
