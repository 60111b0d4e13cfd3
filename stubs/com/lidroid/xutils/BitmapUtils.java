/* Stand-in for xUtils 2's BitmapUtils: loads an image from an http(s) URL or a local file on a
 * worker thread, keeps it in a shared memory cache and shows it through a BitmapLoadCallBack. */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Images are kept only in this memory cache and never written to disk, so
 * BitmapLoadFrom.DISK_CACHE never comes up. xUtils's BitmapUtils also keeps a disk cache.
 */
public class BitmapUtils {

	/** 所有实例共用的内存缓存，按字节计 */
	private static final LruCache<String, Bitmap> MEM_CACHE = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return Math.max(value.getByteCount(), 1);
		}
	};

	/** 每个控件最后一次要显示的地址（只在主线程读写），旧的结果不再显示 */
	private static final Map<View, String> LAST_URI = new WeakHashMap<View, String>();

	private static final ExecutorService LOADER = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "BitmapUtils");
			thread.setDaemon(true);
			return thread;
		}
	});

	private final Context context;

	private final BitmapDisplayConfig config = new BitmapDisplayConfig();

	public BitmapUtils(Context context) {
		this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
	}

	/** 显示图片：ImageView 设为图片，其他控件设为背景；失败时不改变控件 */
	public void display(View container, String uri) {
		// On failure this callback leaves the view as it is and shows no loading image or
		// animation. The xUtils default callback can show the loading and load-failed drawables
		// from the display config.
		display(container, uri, new DefaultCallBack());
	}

	public <T extends View> void display(final T container, final String uri,
			final BitmapLoadCallBack<T> callBack) {
		LAST_URI.put(container, uri);
		if (uri == null || uri.length() == 0) {
			callBack.onLoadFailed(container, uri, null);
			return;
		}
		Bitmap cached = MEM_CACHE.get(uri);
		if (cached != null) {
			callBack.onLoadCompleted(container, uri, cached, config, BitmapLoadFrom.MEMORY_CACHE);
			return;
		}
		final Handler main = new Handler(Looper.getMainLooper());
		final DisplayMetrics dm = context.getResources().getDisplayMetrics();
		LOADER.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					bitmap = decode(read(uri), Math.max(dm.widthPixels, dm.heightPixels));
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (bitmap != null) {
					MEM_CACHE.put(uri, bitmap);
				}
				final Bitmap result = bitmap;
				main.post(new Runnable() {
					@Override
					public void run() {
						if (!uri.equals(LAST_URI.get(container))) {
							return;
						}
						if (result != null) {
							callBack.onLoadCompleted(container, uri, result, config, BitmapLoadFrom.URI);
						} else {
							callBack.onLoadFailed(container, uri, null);
						}
					}
				});
			}
		});
	}

	/** 已载入内存缓存的图片，没有时为 null */
	public Bitmap getBitmapFromMemCache(String uri, BitmapDisplayConfig config) {
		// The config argument is ignored and the URI alone keys the cache. In xUtils the
		// memory-cache key also depends on the display config.
		return uri == null ? null : MEM_CACHE.get(uri);
	}

	/** http(s) 地址用 HttpURLConnection，其他当作本地路径（可带 file://） */
	private static byte[] read(String uri) throws IOException {
		InputStream in;
		HttpURLConnection conn = null;
		if (uri.startsWith("http://") || uri.startsWith("https://")) {
			conn = (HttpURLConnection) new URL(uri).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			int code = conn.getResponseCode();
			if (code / 100 != 2) {
				conn.disconnect();
				throw new IOException("HTTP " + code + " " + uri);
			}
			in = conn.getInputStream();
		} else {
			in = new FileInputStream(uri.startsWith("file://") ? uri.substring(7) : uri);
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toByteArray();
		} finally {
			in.close();
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** 解码，边长大于 maxSize 时按 2 的倍数缩小 */
	private static Bitmap decode(byte[] data, int maxSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int sample = 1;
		while (maxSize > 0 && Math.max(options.outWidth, options.outHeight) / sample > maxSize) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	private static class DefaultCallBack extends BitmapLoadCallBack<View> {

		@Override
		public void onLoadCompleted(View container, String uri, Bitmap bitmap,
				BitmapDisplayConfig config, BitmapLoadFrom from) {
			if (container instanceof ImageView) {
				((ImageView) container).setImageBitmap(bitmap);
			} else {
				container.setBackground(new BitmapDrawable(container.getResources(), bitmap));
			}
		}

		@Override
		public void onLoadFailed(View container, String uri, Drawable drawable) {
		}
	}
}
