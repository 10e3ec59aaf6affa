/*
 * Robolectric tests of the dish-ordering screen (加菜). It is opened with carteid and addition
 * extras; open() waits for the menu fragments and foods, then glide() runs the main looper so
 * layout, scrolls and animations settle. Rows are found among the list's shown children, so every
 * check comes after glide(). Tabs, pager swipes and the category grid are checked together, with
 * page 0 always 全部. Native graphics mode lets the photo test decode a real bitmap and check its
 * size.
 */
package cn.zaldalio.hezhen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zaldalio.hezhen.AppTestBase;
import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.adapter.OrderingFoodAdapter;
import cn.zaldalio.hezhen.model.DishItem;
import cn.zaldalio.hezhen.model.ValueHolder;
import cn.zaldalio.hezhen.view.InfoDialog;
import cn.zaldalio.hezhen.view.TextViewLine;
import cn.zaldalio.hezhen.view.photo.PhotoActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** 加菜: OrderingActivity as OrderDetailModifyActivity opens it, against the stub's menu of shop 1001. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderingJobsTest extends AppTestBase {

	private static OrderingActivity open(Intent intent) {
		// setup brings the screen up; the menu then loads in the background, so the wait covers
		// the fragments and the food list.
		OrderingActivity a = Robolectric.buildActivity(OrderingActivity.class, intent).setup().get();
		waitUntil(() -> a.fragments.size() > 0 && !a.mFoods.isEmpty());
		// Without letting the clock run, list rows may not be laid out and row() would find
		// nothing.
		glide();
		return a;
	}

	private static OrderingActivity open(String carteid) {
		// The user logs in first; addition "0" opens the menu for the main order of the carte.
		loginToMain();
		return open(new Intent().putExtra("carteid", carteid).putExtra("addition", "0"));
	}

	/** Lets the clock run, so scrolls, layouts and animations finish as on a phone. */
	private static void glide() {
		// Runs delayed main-thread work and animations that fall within two seconds of simulated
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private static OrderingFragment page(OrderingActivity a, int index) {
		// Page 0 is 全部; page k then shows category k-1 of the tab strip.
		return (OrderingFragment) a.fragments.get(index);
	}

	/** The shown row of the dish on the page (list mode). */
	private static View row(OrderingActivity a, int index, String dish) {
		ViewGroup list = page(a, index).listFood;
		// Only the children the list has laid out are searched, so a dish scrolled out of view is
		// not found and the helper fails.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (dish.equals(((TextView) list.getChildAt(i).findViewById(R.id.txtName)).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(dish + " not shown");
	}

	private static String tabs(OrderingActivity a) {
		// The category tabs sit in the first child of tabView; 全部 is a separate view. The selected
		// tab is bracketed, e.g. "[全部],招牌,热菜".
		ViewGroup strip = (ViewGroup) a.tabView.getChildAt(0);
		StringBuilder b = new StringBuilder(((TextViewLine) a.findViewById(R.id.lblAll)).Selected ? "[全部]" : "全部");
		for (int i = 0; i < strip.getChildCount(); i++) {
			TextViewLine tab = (TextViewLine) strip.getChildAt(i);
			b.append(',').append(tab.Selected ? "[" + tab.getText() + "]" : tab.getText());
		}
		return b.toString();
	}

	/** A finger swipe across the pager, towards the next page or the previous one. */
	private static void swipe(ViewPager pager, boolean next) {
		long t = SystemClock.uptimeMillis();
		// Towards the next page the finger starts at 90% of the width and ends at 10%, at half
		// height; the previous page reverses this.
		float y = pager.getHeight() / 2f, from = pager.getWidth() * (next ? 0.9f : 0.1f);
		float to = pager.getWidth() * (next ? 0.1f : 0.9f);
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		// Five moves 10 ms apart, then lift at 60 ms: a short, quick drag across the pager.
		for (int i = 1; i <= 5; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, y, 0));
		glide();
	}

	@Test
	public void addDishesFromTheMenuAndConfirm() {
		loginToMain();
		Intent modifyIntent = new Intent().putExtra("carteid", "5002").putExtra("addition", "0");
		OrderDetailModifyActivity modify = Robolectric.buildActivity(OrderDetailModifyActivity.class, modifyIntent).setup().get();
		// The modify screen must have loaded its 6 items before 加菜 is pressed.
		waitUntil(() -> "6".equals(modify.lblNumber.getText().toString()));
		click(modify.getWindow().getDecorView(), R.id.btnAdd);
		Intent ordering = waitForStarted(modify, OrderingActivity.class);
		OrderingActivity a = open(ordering);
		// The menu starts from the carte's current totals, 6 items for 187.0.
		assertEquals("6", a.lblNumber.getText().toString());
		assertEquals("187.0", a.lblAmount.getText().toString());

		row(a, 0, "鱼香肉丝").findViewById(R.id.imgSelect).performClick();
		// Selecting a dish adds a view with id Integer.MAX_VALUE to the window, holding an
		// ImageView.
		View dot = a.getWindow().getDecorView().findViewById(Integer.MAX_VALUE);
		assertTrue(((ViewGroup) dot).getChildAt(0) instanceof ImageView);
		row(a, 0, "鱼香肉丝").findViewById(R.id.imgSelect).performClick();
		// Two 鱼香肉丝 add 2 items at 32.0: 8 items, 251.0.
		assertEquals("8", a.lblNumber.getText().toString());
		assertEquals("251.0", a.lblAmount.getText().toString());
		// 清蒸鲈鱼 is sold by weight and already on the carte (1.5): one more makes 2.5, still one item.
		((ViewGroup) a.tabView.getChildAt(0)).getChildAt(3).performClick();
		glide();
		row(a, 4, "清蒸鲈鱼").findViewById(R.id.imgSelect).performClick();
		assertEquals("8", a.lblNumber.getText().toString());
		// The fish is already on the carte at 1.5, so one more makes 2.5 and adds 58.0 to the
		// amount but no item.
		assertEquals("309.0", a.lblAmount.getText().toString());
		glide();
		// Once the animation has run, the selection image is hidden again.
		assertEquals(View.GONE, ((ViewGroup) dot).getChildAt(0).getVisibility());

		click(a.getWindow().getDecorView(), R.id.btnConfirm);
		waitUntil(a::isFinishing);
		// The confirmed menu still finishes with RESULT_CANCELED, yet the modify screen takes the
		// dishes from the result intent: 309.0, 8 items, 4 dishes.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		shadowOf(modify).receiveResult(ordering, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		waitUntil(() -> "309.0".equals(modify.lblAmount.getText().toString()));
		assertEquals("8", modify.lblNumber.getText().toString());
		assertEquals(4, modify.adapter.getCount());
	}

	@Test
	public void tabsGridAndSwipesMoveThePagesTogether() {
		OrderingActivity a = open("5001");
		ViewPager pager = a.viewPager;
		// Seven pages: 全部 and six categories.
		assertEquals(7, pager.getAdapter().getCount());
		assertEquals("[全部],招牌,热菜,凉菜,海鲜,主食,酒水", tabs(a));

		((ViewGroup) a.tabView.getChildAt(0)).getChildAt(3).performClick();
		glide();
		// Tab 3 moves the pager to page 4, and the tab strip marks 海鲜.
		assertEquals(4, pager.getCurrentItem());
		assertEquals("全部,招牌,热菜,凉菜,[海鲜],主食,酒水", tabs(a));
		swipe(pager, true);
		assertEquals(5, pager.getCurrentItem());
		assertEquals("全部,招牌,热菜,凉菜,海鲜,[主食],酒水", tabs(a));
		swipe(pager, false);
		// Two swipes back from page 5 reach page 3, 凉菜.
		swipe(pager, false);
		assertEquals("全部,招牌,热菜,[凉菜],海鲜,主食,酒水", tabs(a));

		click(a.getWindow().getDecorView(), R.id.lblCategory);
		assertEquals(View.VISIBLE, a.gridCategory.getVisibility());
		assertEquals(View.GONE, pager.getVisibility());
		assertEquals("全部", ((ValueHolder) a.categoryAdapter.getItem(0)).getValue());
		// Grid position 2 is 热菜 and the pager shows page 2: position 0 of the grid is 全部, so
		// positions match page numbers.
		a.gridCategory.performItemClick(null, 2, 2);
		glide();
		assertEquals(View.GONE, a.gridCategory.getVisibility());
		assertEquals(2, pager.getCurrentItem());
		assertEquals("全部,招牌,[热菜],凉菜,海鲜,主食,酒水", tabs(a));
		swipe(pager, false);
		assertEquals("全部,[招牌],热菜,凉菜,海鲜,主食,酒水", tabs(a));

		click(a.getWindow().getDecorView(), R.id.lblAll);
		// 全部 returns the pager to page 0.
		glide();
		assertEquals(0, pager.getCurrentItem());
		assertEquals("[全部],招牌,热菜,凉菜,海鲜,主食,酒水", tabs(a));
	}

	@Test
	public void searchListsMatchesAndModeSwitchesEveryPage() {
		OrderingActivity a = open("5001");
		View root = a.getWindow().getDecorView();
		OrderingFragment all = page(a, 0);
		type(root, R.id.keyEditor, "鱼");
		// Enter in the key field searches as the button does; two dishes match 鱼.
		root.findViewById(R.id.keyEditor).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		glide();
		assertEquals(2, all.listFood.getCount());
		assertNotNull(row(a, 0, "清蒸鲈鱼"));
		type(root, R.id.keyEditor, "黄瓜");
		click(root, R.id.searchBtn);
		glide();
		assertEquals(1, all.listFood.getCount());
		// Emptying the field restores all 10 dishes without pressing search.
		type(root, R.id.keyEditor, "");
		glide();
		assertEquals(10, all.listFood.getCount());

		// The mode switch turns every page between grid and list, not just the shown one.
		click(root, R.id.lblMode);
		glide();
		assertEquals(View.VISIBLE, all.gridFood.getVisibility());
		assertEquals(View.GONE, all.listFood.getVisibility());
		((ViewGroup) a.tabView.getChildAt(0)).getChildAt(5).performClick();
		glide();
		assertEquals(View.VISIBLE, page(a, 6).gridFood.getVisibility());
		assertEquals(1, page(a, 6).gridFood.getCount());
		click(root, R.id.lblMode);
		glide();
		assertEquals(View.VISIBLE, page(a, 6).listFood.getVisibility());
	}

	@Test
	public void searchBeforeTheMenuHasLoadedDoesNothing() {
		loginToMain();
		// With the server stopped the menu never loads, so no fragments exist when search is
		// pressed.
		server.stop();
		OrderingActivity a = Robolectric.buildActivity(OrderingActivity.class,
				new Intent().putExtra("carteid", "5001").putExtra("addition", "0")).setup().get();
		click(a.getWindow().getDecorView(), R.id.searchBtn);
		assertTrue(a.fragments.isEmpty());
	}

	@Test
	public void aDishOnOfferShowsItsDiscountToOneDecimal() {
		OrderingFoodAdapter foods = page(open("5001"), 0).adapter;
		int at = 0;
		while (!"鱼香肉丝".equals(((DishItem) foods.getItem(at)).getDishName())) {
			at++;
		}
		((DishItem) foods.getItem(at)).setDiscount(0.78);
		View shown = foods.getView(at, null, null);
		// A discount of 0.78 shows as 7.8, one decimal place.
		assertEquals("7.8", ((TextView) shown.findViewById(R.id.couponAmount)).getText().toString());
	}

	@Test
	public void tappingAPhotoShowsItLarge() {
		OrderingActivity a = open("5001");
		String url = "http://jinan.api.example:" + server.getHttpPort() + "/photo/101.png";
		// The photo has loaded once mMap holds a bitmap for its address.
		waitUntil(() -> a.mMap.get(url) != null);
		glide();
		ImageView photo = (ImageView) row(a, 0, "宫保鸡丁").findViewById(R.id.imgFood);
		Bitmap bitmap = ((BitmapDrawable) photo.getDrawable()).getBitmap();
		// The bitmap shown in the row is 160 pixels wide.
		assertEquals(160, bitmap.getWidth());
		photo.performClick();
		PhotoActivity shown = Robolectric.buildActivity(PhotoActivity.class, waitForStarted(a, PhotoActivity.class)).setup().get();
		ViewPager pager = (ViewPager) shown.findViewById(R.id.photoPager);
		assertEquals(1, pager.getAdapter().getCount());
		// The large view shows one page holding the same bitmap object as the row.
		assertSame(bitmap, ((BitmapDrawable) ((ImageView) pager.getChildAt(0)).getDrawable()).getBitmap());
	}

	@Test
	public void backAsksFirstOnceDishesWereAdded() {
		OrderingActivity a = open("5001");
		// Selecting a dish means leaving now would lose it.
		row(a, 0, "拍黄瓜").findViewById(R.id.imgSelect).performClick();
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog ask = waitForDialog(d -> d instanceof InfoDialog);
		assertEquals(a.getString(R.string.order_back_info),
				((TextView) ask.findViewById(R.id.lblContent)).getText().toString());
		click(ask.getWindow().getDecorView(), R.id.cancel_btn);
		assertFalse(a.isFinishing());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The second back shows the same dialog again; confirming finishes with RESULT_CANCELED
		// and a result intent.
		click(waitForDialog(ask).getWindow().getDecorView(), R.id.confirm_btn);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertNotNull(shadowOf(a).getResultIntent());

		OrderingActivity untouched = open(new Intent().putExtra("carteid", "5001").putExtra("addition", "0"));
		untouched.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// With nothing added, back finishes at once and sets no result intent.
		assertTrue(untouched.isFinishing());
		assertEquals(null, shadowOf(untouched).getResultIntent());
	}
}
