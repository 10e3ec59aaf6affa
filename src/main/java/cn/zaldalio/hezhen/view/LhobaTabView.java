/*
 * Tabs are TextViewLine children inside one horizontal LinearLayout that the scroll view wraps.
 * setTitles rebuilds them. setCurrentItem sets each tab's Selected flag and recentres the strip.
 * moveLeft and moveRight step currentItem within 0 to count-1. A tab click calls setCurrentItem
 * before onTabClickListener, so the listener already sees the new state.
 */
package cn.zaldalio.hezhen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.List;

/**
 * A horizontally scrolling strip of titles, one tab each. The current tab is underlined and
 * scrolled into view; -1 means no tab is current. A tab click makes that tab current before the
 * listener hears of it.
 */
public class LhobaTabView extends HorizontalScrollView {

	public interface OnTabClickListener {
		void onClickTab(int position);
	}

	private LinearLayout tabLayout;
	/**
	 * setCurrentItem keeps this in step with the tabs' Selected flags, and setTitles resets it.
	 */
	private int currentItem = -1;
	private OnTabClickListener onTabClickListener;

	public LhobaTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		tabLayout = new LinearLayout(context);
		tabLayout.setOrientation(LinearLayout.HORIZONTAL);
		// A WRAP_CONTENT width lets the row grow wider than the screen, which gives the view
		// something to scroll.
		addView(tabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Replaces all tabs with one per title (each shown with toString), and makes none current.
	 */
	public void setTitles(List titles) {
		tabLayout.removeAllViews();
		currentItem = -1;
		// Converts 12 dp to pixels: on a screen with density 2.0 each side gets 24 px.
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < titles.size(); i++) {
			// Copied into a final local so that each click listener keeps its own index.
			final int position = i;
			TextViewLine tab = new TextViewLine(getContext());
			tab.setText(String.valueOf(titles.get(i)));
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(padding, 0, padding, 0);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentItem(position);
					if (onTabClickListener != null) {
						onTabClickListener.onClickTab(position);
					}
				}
			});
			tabLayout.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * Underlines the tab at position and scrolls it to the middle of the strip. -1 underlines none
	 * and leaves the scroll where it is.
	 */
	public void setCurrentItem(int position) {
		currentItem = position;
		for (int i = 0; i < tabLayout.getChildCount(); i++) {
			TextViewLine tab = (TextViewLine) tabLayout.getChildAt(i);
			// Every tab is reset, so at most one ends up selected, and none for an out-of-range
			// position.
			tab.Selected = (i == position);
			tab.invalidate();
		}
		if (position >= 0 && position < tabLayout.getChildCount()) {
			View tab = tabLayout.getChildAt(position);
			// Example: a 200 px tab at left 500 in a 400 px strip scrolls to 500 - (400 - 200) / 2
			// = 400, which centres it; the scroll view clamps targets beyond its range.
			smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
		}
	}

	/**
	 * Makes the previous tab current; stays on the first one.
	 */
	public void moveLeft() {
		// From -1 nothing happens, since there is no previous tab.
		if (currentItem > 0) {
			setCurrentItem(currentItem - 1);
		}
	}

	/**
	 * Makes the next tab current; stays on the last one.
	 */
	public void moveRight() {
		// From -1 this selects tab 0. With no tabs, 0 - 1 = -1 and -1 < -1 is false, so nothing
		// moves.
		if (currentItem < tabLayout.getChildCount() - 1) {
			setCurrentItem(currentItem + 1);
		}
	}

	public void setOnTabClickListener(OnTabClickListener onTabClickListener) {
		this.onTabClickListener = onTabClickListener;
	}
}
