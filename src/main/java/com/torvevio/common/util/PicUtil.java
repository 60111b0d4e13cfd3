/*
 * Loads bitmaps from local files, builds thumbnails of a fixed size, and fetches images for
 * Html.fromHtml. Relative server paths are completed by imageUrl, and loadDrawable returns null on
 * any read failure. imgGetter keeps the natural size, and SelftImageGetter shrinks images to fit
 * the screen.
 */
package com.torvevio.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.text.Html;

import com.torvevio.myapp.base.ObriMexApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * 图片读取：本地文件、缩略图、HTML 内容中的网络图片
 */
public class PicUtil {

	public static Bitmap getbitmap(String localPath) {
		return BitmapFactory.decodeFile(localPath);
	}

	/**
	 * 按给定宽高取缩略图
	 */
	public static Bitmap getImageThumbnail(String imagePath, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		// The first decode reads only the bounds, and the smaller ratio becomes the sample size:
		// 4000x3000 to 200x200 gives min(20, 15) = 15. Math.max(…, 1) guards against zero sizes,
		// and an unreadable file gives 0, raised to 1, so the second decode returns null.
		int scale = Math.min(options.outWidth / Math.max(width, 1), options.outHeight / Math.max(height, 1));
		options.inJustDecodeBounds = false;
		options.inSampleSize = Math.max(scale, 1);
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
		if (bitmap == null) {
			return null;
		}
		// Center-crops to exactly width by height and recycles the decoded input.
		return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/**
	 * 图片地址：服务器的相对路径补全为完整地址
	 */
	public static String imageUrl(String path) {
		// Any path starting with "http" is kept; otherwise one leading slash is dropped, so
		// "/upload/a.jpg" becomes serverUrl + "/wa-erp/upload/a.jpg".
		return path.startsWith("http") ? path : ObriMexApplication.serverUrl()
				+ "/wa-erp/" + (path.startsWith("/") ? path.substring(1) : path);
	}

	/**
	 * 读取网络图片（服务器的相对路径或完整地址）
	 */
	static Drawable loadDrawable(String source) {
		try {
			// Downloads on whatever thread calls it, and Html.fromHtml calls image getters while
			// it parses.
			InputStream in = new URL(imageUrl(source)).openStream();
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				return bitmap == null ? null : new BitmapDrawable(bitmap);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			LogUtils.printStackTrace(e);
			return null;
		}
	}

	/**
	 * HTML 图片按原尺寸显示
	 */
	public static Html.ImageGetter imgGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			Drawable drawable = loadDrawable(source);
			if (drawable != null) {
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			}
			return drawable;
		}
	};

	/**
	 * HTML 图片按屏幕宽度缩放显示
	 */
	public class SelftImageGetter implements Html.ImageGetter {

		private final int screenWidth;

		private final int screenHeight;

		public SelftImageGetter(int screenWidth, int screenHeight) {
			this.screenWidth = screenWidth;
			this.screenHeight = screenHeight;
		}

		@Override
		public Drawable getDrawable(String source) {
			Drawable drawable = loadDrawable(source);
			if (drawable != null) {
				// Width is capped at the screen and height scales with it before its own cap:
				// 1600x1200 on an 800x1280 screen gives 800x600. Math.max(…, 1) avoids division by
				// zero.
				int width = Math.min(drawable.getIntrinsicWidth(), screenWidth);
				int height = Math.min(drawable.getIntrinsicHeight() * width / Math.max(drawable.getIntrinsicWidth(), 1), screenHeight);
				drawable.setBounds(0, 0, width, height);
			}
			return drawable;
		}
	}
}
