/*
 * Answers the base class's readiness questions from the ListView's attached child views. It
 * compares the first or last visible row with the list's padding edges.
 */
package cn.zaldalio.hezhen.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * PullToRefreshBase around a ListView. Row positions are those of the adapter: the header and
 * footer are outside the list.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		return new ListView(context);
	}

	@Override
	protected boolean isReadyForPullStart() {
		// An empty list counts as being at both its top and its end, so either pull can start.
		if (refreshableView.getChildCount() == 0) {
			return true;
		}
		View first = refreshableView.getChildAt(0);
		// Position 0 being visible is not enough: its top must also not be scrolled above the top
		// padding.
		return refreshableView.getFirstVisiblePosition() == 0 && first.getTop() >= refreshableView.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		if (refreshableView.getChildCount() == 0) {
			return true;
		}
		View last = refreshableView.getChildAt(refreshableView.getChildCount() - 1);
		// The last position must be visible, and its bottom must sit within the bottom padding.
		return refreshableView.getLastVisiblePosition() == refreshableView.getCount() - 1
				&& last.getBottom() <= refreshableView.getHeight() - refreshableView.getPaddingBottom();
	}

	/**
	 * Forwards to the inner ListView; the base class holds no adapter of its own.
	 */
	public void setAdapter(ListAdapter adapter) {
		refreshableView.setAdapter(adapter);
	}
}
