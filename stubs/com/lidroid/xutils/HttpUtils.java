/* Stand-in for xUtils 2's HttpUtils: sends a multipart POST with Apache HttpClient on a worker
 * thread and reports to the RequestCallBack on the main thread. */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class HttpUtils {

	private static final int CONNECT_TIMEOUT = 15000;

	private static final int READ_TIMEOUT = 30000;

	/**
	 * 异步发送请求（只有 POST）：onStart、onLoading、onSuccess/onFailure 都在主线程调用
	 */
	public void send(HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		final Handler main = new Handler(Looper.getMainLooper());
		main.post(new Runnable() {
			@Override
			public void run() {
				callBack.onStart();
			}
		});
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				DefaultHttpClient client = new DefaultHttpClient();
				HttpConnectionParams.setConnectionTimeout(client.getParams(), CONNECT_TIMEOUT);
				HttpConnectionParams.setSoTimeout(client.getParams(), READ_TIMEOUT);
				try {
					// The method argument is ignored, so every request goes out as a POST. xUtils
					// sends the method it is given.
					HttpPost post = new HttpPost(url);
					HttpEntity body = params == null ? new RequestParams().getEntity() : params.getEntity();
					post.setEntity(new ProgressEntity(body, main, callBack));
					HttpResponse response = client.execute(post);
					StatusLine status = response.getStatusLine();
					final String text = response.getEntity() == null ? ""
							: EntityUtils.toString(response.getEntity(), "UTF-8");
					if (status.getStatusCode() >= 200 && status.getStatusCode() < 300) {
						main.post(new Runnable() {
							@Override
							public void run() {
								callBack.onSuccess(new ResponseInfo<String>(text));
							}
						});
					} else {
						fail(main, callBack, new HttpException("HTTP " + status.getStatusCode(), null),
								status.getStatusCode() + " " + status.getReasonPhrase());
					}
				} catch (Exception e) {
					fail(main, callBack, new HttpException(e.toString(), e),
							e.getMessage() == null ? e.toString() : e.getMessage());
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		}, "HttpUtils " + url);
		worker.setDaemon(true);
		worker.start();
	}

	private static void fail(Handler main, final RequestCallBack<String> callBack,
			final HttpException error, final String msg) {
		main.post(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(error, msg);
			}
		});
	}

	/** 写完请求体后把写出的字节数报给 onLoading */
	private static class ProgressEntity extends HttpEntityWrapper {

		private final Handler main;

		private final RequestCallBack<String> callBack;

		ProgressEntity(HttpEntity entity, Handler main, RequestCallBack<String> callBack) {
			super(entity);
			this.main = main;
			this.callBack = callBack;
		}

		@Override
		public void writeTo(OutputStream out) throws IOException {
			final long[] written = new long[1];
			super.writeTo(new FilterOutputStream(out) {
				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
					written[0] += len;
				}

				@Override
				public void write(int b) throws IOException {
					out.write(b);
					written[0]++;
				}
			});
			final long total = getContentLength() < 0 ? written[0] : getContentLength();
			// onLoading is posted just once, after the whole body has been written. xUtils reports
			// progress repeatedly while the upload runs.
			main.post(new Runnable() {
				@Override
				public void run() {
					callBack.onLoading(total, written[0], true);
				}
			});
		}
	}
}
