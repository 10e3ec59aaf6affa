/*
 * Decides on a refresh from the two ends of each touch. ACTION_DOWN records the position and asks
 * the subclass whether T is at its top or end; ACTION_UP compares the distance travelled with a
 * 60dp threshold. Label visibility is the only refresh state, read by isRefreshing and
 * isHeaderShown and cleared by onRefreshComplete. createRefreshableView runs inside this
 * constructor, before subclass fields are initialised, so implementations must not depend on them.
 */
package cn.zaldalio.hezhen.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical layout of a header label, the refreshable view T and a footer label. Dragging down
 * by more than 60dp while T is at its top shows the header and calls onRefresh with
 * isHeaderShown() true (reload). In Mode.BOTH, dragging up by as much while T is at its end shows
 * the footer and calls onRefresh with isHeaderShown() false (load more). The label stays until
 * onRefreshComplete, and no other pull starts until then.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		/** Only a pull down refreshes; the default. */
		PULL_FROM_START,
		/** A pull down refreshes and a pull up loads more. */
		BOTH
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/**
	 * Sets the last-updated line shown under the header and footer text.
	 */
	public class LoadingLayoutProxy {
		public void setLastUpdatedLabel(CharSequence label) {
			// Puts the label on a second line under the fixed text. Each call replaces the
			// previous label instead of adding to it.
			headerView.setText(HEADER_TEXT + "\n" + label);
			footerView.setText(FOOTER_TEXT + "\n" + label);
		}
	}

	private static final String HEADER_TEXT = "正在刷新…";
	private static final String FOOTER_TEXT = "正在加载更多…";

	protected T refreshableView;
	private TextView headerView;
	private TextView footerView;
	private Mode mode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> onRefreshListener;
	private LoadingLayoutProxy loadingLayoutProxy = new LoadingLayoutProxy();

	// Where the current touch went down, and whether T was then at its top or end.
	private float downY;
	private boolean readyForPullStart;
	private boolean readyForPullEnd;
	private int pullThreshold;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// 60dp converted to pixels once, e.g. 180 px at density 3.
		pullThreshold = (int) (60 * getResources().getDisplayMetrics().density);

		headerView = createLabel(context, HEADER_TEXT);
		// Created between the two labels so the children are, in order, header (0), T (1) and
		// footer (2); the test helper pullList relies on these indexes.
		refreshableView = createRefreshableView(context);
		footerView = createLabel(context, FOOTER_TEXT);
		addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Height 0 with weight 1 gives T all the space the two labels leave.
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private TextView createLabel(Context context, String text) {
		TextView label = new TextView(context);
		// 10dp padding, e.g. 30 px at density 3.
		int padding = (int) (10 * getResources().getDisplayMetrics().density);
		label.setPadding(padding, padding, padding, padding);
		label.setGravity(Gravity.CENTER);
		label.setText(text);
		// Hidden until a pull starts, because visibility doubles as the "refreshing" flag.
		label.setVisibility(View.GONE);
		return label;
	}

	protected abstract T createRefreshableView(Context context);

	/** True when T shows its first row from the top, so a pull down can start. */
	protected abstract boolean isReadyForPullStart();

	/** True when T shows its last row to the bottom, so a pull up can start. */
	protected abstract boolean isReadyForPullEnd();

	/**
	 * Watches the drag without taking it: T still scrolls as usual.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Readiness is sampled only at the down event, so a list that reaches its top during
			// the same drag does not count.
			downY = ev.getY();
			readyForPullStart = isReadyForPullStart();
			readyForPullEnd = isReadyForPullEnd();
			break;
		case MotionEvent.ACTION_UP:
			// While a label is visible further pulls are ignored, so only one refresh runs at a
			// time.
			if (!isRefreshing()) {
				// Positive when the finger moved down. E.g. down at 100 and up at 400 with a
				// threshold of 180 gives dy 300, a header refresh; up at -200 gives dy -300, a
				// footer refresh, but only in Mode.BOTH.
				float dy = ev.getY() - downY;
				// The header test comes first, so a list short enough to be at both its top and
				// its end reloads on a pull down.
				if (readyForPullStart && dy > pullThreshold) {
					startRefresh(headerView);
				} else if (mode == Mode.BOTH && readyForPullEnd && dy < -pullThreshold) {
					startRefresh(footerView);
				}
			}
			break;
		}
		// Always passes the event on, so T scrolls and takes clicks as if this view were not
		// there.
		return super.dispatchTouchEvent(ev);
	}

	private void startRefresh(TextView label) {
		// Shown before the listener runs, so isHeaderShown already tells the listener which way
		// the pull went.
		label.setVisibility(View.VISIBLE);
		// With no listener the label still stays visible and blocks further pulls until
		// onRefreshComplete is called.
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh(this);
		}
	}

	private boolean isRefreshing() {
		return headerView.getVisibility() == View.VISIBLE || footerView.getVisibility() == View.VISIBLE;
	}

	/**
	 * True during a refresh started by a pull down, false during one started by a pull up.
	 */
	public boolean isHeaderShown() {
		return headerView.getVisibility() == View.VISIBLE;
	}

	public LoadingLayoutProxy getLoadingLayoutProxy() {
		return loadingLayoutProxy;
	}

	/**
	 * Hides the header or footer and lets the next pull start. Harmless when no refresh runs.
	 */
	public void onRefreshComplete() {
		headerView.setVisibility(View.GONE);
		footerView.setVisibility(View.GONE);
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener<T> onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}
}
