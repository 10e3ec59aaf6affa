/*
 * Static list that hands bitmaps from a caller to PhotoActivity; it lives for the whole process
 * until a caller empties it.
 */
package cn.zaldalio.hezhen.view.photo;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * The bitmaps PhotoActivity shows. Callers fill the list before starting the activity.
 */
public class Bimp {
	public static List<Bitmap> bmp = new ArrayList<Bitmap>();
}
