/*
 * Fetches an image for a URL, caching the downloaded bytes in the app cache directory under a name
 * made from the URL's hashCode in hex. The first call downloads through HttpHelper. Later calls
 * decode the cached file.
 */
package com.dravivik.BlowApp.suggesttools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.brarelix.MobileAcceleration.tool.HttpHelper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 取网络图片：第一次下载并存到缓存目录，之后读缓存文件；取不到时返回null。
 */
public class BitmapUtil {

	public static Bitmap getBitmap(String url, Context context) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		// The same URL always maps to the same file name.
		File file = new File(context.getCacheDir(), "img_" + Integer.toHexString(url.hashCode()));
		if (!file.exists()) {
			byte[] data = HttpHelper.parserHttpResponseToByte(url);
			// Bytes are written to disk only if they decode as a bitmap, so a failed download is
			// not cached and is tried again next time.
			Bitmap bmp = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bmp != null) {
				try {
					FileOutputStream fos = new FileOutputStream(file);
					fos.write(data);
					fos.close();
				} catch (Exception e) {
					// If writing fails, the decoded bitmap is still returned; only the cache is
					// skipped.
					e.printStackTrace();
				}
			}
			return bmp;
		}
		// The cached file never expires. If it cannot be decoded, null is returned.
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}
}
