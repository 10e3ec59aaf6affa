/*
 * Builds one full-screen ImageView per bitmap when the activity is created and pages through them
 * with a ViewPager. Every image uses this activity as its click listener.
 */
package cn.zaldalio.hezhen.view.photo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.adapter.ViewListPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the bitmaps in Bimp.bmp full screen, one page each, in list order. A tap on a picture
 * closes the screen.
 */
public class PhotoActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);

		// Raw list as the adapter takes it. Its order is the page order, and an empty Bimp.bmp
		// gives a pager with no pages.
		List views = new ArrayList();
		// Bimp.bmp is read only once here, so bitmaps added later show only when the activity is
		// created again.
		for (Bitmap bitmap : Bimp.bmp) {
			ImageView image = new ImageView(this);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			image.setImageBitmap(bitmap);
			// One shared listener for all pages, so a tap on any picture finishes the activity.
			image.setOnClickListener(this);
			views.add(image);
		}
		ViewPager pager = (ViewPager) findViewById(R.id.photoPager);
		pager.setAdapter(new ViewListPagerAdapter(views));
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
