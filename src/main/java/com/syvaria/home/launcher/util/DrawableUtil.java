package com.syvaria.home.launcher.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.syvaria.common.util.BitmapUtil;

import java.io.File;
import java.io.InputStream;

/**
 * Reads icon images into drawables scaled to a width, keeping their aspect. Each returns null when
 * there is no readable image.
 */
public class DrawableUtil {

	public static Drawable readFileToDrawable(Context context, String path, int width) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		return toDrawable(context, BitmapFactory.decodeFile(path), width);
	}

	public static Drawable readInputStreamToDrawable(Context context, InputStream is, int width) {
		if (is == null) {
			return null;
		}
		return toDrawable(context, BitmapFactory.decodeStream(is), width);
	}

	private static Drawable toDrawable(Context context, Bitmap bitmap, int width) {
		if (bitmap == null) {
			return null;
		}
		if (width > 0 && bitmap.getWidth() > 0 && bitmap.getWidth() != width) {
			bitmap = BitmapUtil.convertToWidth(bitmap, width);
		}
		return new BitmapDrawable(context.getResources(), bitmap);
	}
}
