/*
 * Downloads the bitmap for url in the background, then on the UI thread caches it as a
 * SoftReference in the map passed to the constructor, shows it in imageView and calls callback.
 * Callers set the public imageView and url before execute; the execute arguments are not read.
 */
package cn.zaldalio.hezhen.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class ImageLoadTask extends AsyncTask {

	public ImageView imageView;
	public String url;
	private final String cacheDir = "/sdcard/hezhen/";
	private Map cache = new HashMap();
	private boolean cacheToSdcard;
	protected BitmapCallback callback;

	public ImageLoadTask(final Map cache) {
		this.cache = cache;
	}

	protected Bitmap loadBitmap(final String... params) {
		return NetworkUtils.fetchBitmap(url);
	}

	protected void deliverBitmap(final Bitmap bitmap) {
		if (bitmap != null) {
			cache.put(url, new SoftReference<Bitmap>(bitmap));
			// Shows the bitmap only if the view's tag still equals url, so a view now tagged with
			// another url keeps its image; the cache is filled and the callback runs whether or
			// not the tag matches.
			if (imageView.getTag().equals(url)) {
				imageView.setImageBitmap(bitmap);

				if (cacheToSdcard) {
					try {
						saveBitmap(bitmap);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Call listener
		if (callback != null) {
			callback.onBitmapLoaded(bitmap);
		}
	}

	public void saveBitmap(final Bitmap bitmap) throws IOException {
		if (bitmap != null) {
			File filebase = new File(cacheDir);
			if (!filebase.exists())
				filebase.mkdir();

			// Every save overwrites one fixed file, written as JPEG at quality 80.
			File myCaptureFile = new File(cacheDir + "hezhen_ad.jpg");
			try (BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(myCaptureFile))) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);

				bos.flush();
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Object doInBackground(final Object... params) {
		return loadBitmap((String[]) params);
	}

	@Override
	protected void onPostExecute(final Object result) {
		deliverBitmap((Bitmap) result);
	}
}
