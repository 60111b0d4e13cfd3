/*
 * Clips a bitmap into a rounded rectangle on a new ARGB_8888 bitmap of the same size and returns
 * null for a null input.
 */
package com.torvevio.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * 图片处理
 */
public class PhotoUtil {

	/**
	 * 圆角图片
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		// The radius is half the shorter side, so a square becomes a circle and a 100x60 image,
		// with radius 30, becomes a pill.
		float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f;
		new Canvas(output).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
		return output;
	}
}
