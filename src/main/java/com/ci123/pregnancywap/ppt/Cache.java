package com.ci123.pregnancywap.ppt;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Bitmaps already fetched, by url. */
public class Cache {
	public static Map<String, Bitmap> mHardBitmapCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	public static Bitmap getBitmapFromCache(String url) {
		return mHardBitmapCache.get(url);
	}
}
