/*
 * Called by ImageLoadTask after each load with the loaded bitmap, which may be null.
 */
package cn.zaldalio.hezhen.util;

import android.graphics.Bitmap;

public interface BitmapCallback {
	void onBitmapLoaded(Bitmap bitmap);
}
