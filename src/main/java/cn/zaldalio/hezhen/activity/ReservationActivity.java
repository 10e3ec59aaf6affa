/*
 * Shows two order lists in a ViewPager with a matching tab RadioGroup. The first page is filled by
 * loadOrderList from wsMgrOrderList using the shop id only. The second page is a pull-to-refresh
 * list filled by loadOrderListByWaiter from wsOrderListByWaiter, using the shop id, a user-id
 * filter and a page offset. Selecting a page clicks its radio button, clears that page's adapter
 * and reloads it. Checking a radio button moves the pager to the matching page. The shared fields
 * showPageIndex, confirmedPage and mFilter decide what onRefresh and the second request load. On
 * first start, onCreate loads both lists and onResume then reloads the first list again.
 */
package cn.zaldalio.hezhen.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.adapter.AppointmentAdapter;
import cn.zaldalio.hezhen.adapter.ViewListPagerAdapter;
import cn.zaldalio.hezhen.app.App;
import cn.zaldalio.hezhen.app.App.WsMethod;
import cn.zaldalio.hezhen.handler.OnPushDataListener;
import cn.zaldalio.hezhen.handler.OrderListRequest;
import cn.zaldalio.hezhen.view.pulltorefresh.PullToRefreshBase;
import cn.zaldalio.hezhen.view.pulltorefresh.PullToRefreshBase.Mode;
import cn.zaldalio.hezhen.view.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import cn.zaldalio.hezhen.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ReservationActivity extends Activity implements OnClickListener,
		OnItemClickListener {
	private final String ACTION_UP = "1";
	private final String ACTION_DOWN = "2";
	private View view;
	private ViewPager viewPager;
	private RadioGroup radioGroup;
	ListView unConfirmedListView;
	PullToRefreshListView confirmedListView;
	LinearLayout unConfirmedEmptyView;
	LinearLayout confirmedEmptyView;
	/**
	 * Page numbers start at 1; confirmedPage is what the confirmed-orders request sends as "offset".
	 */
	private int unConfirmedPage = 1;
	int confirmedPage = 1;
	private boolean isLoading = true;
	
	AppointmentAdapter unConfirmedListAdapter;
	AppointmentAdapter confirmedListAdapter;

	int showPageIndex = 0;
	private String total1 = "0";
	private String total2 = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化视图
		initView();
		loadOrderList();
		loadOrderListByWaiter("");
	}

	@Override
	public void onResume() {
		super.onResume();
		onRefresh();
	}

	private void initView() {

		view = View.inflate(this, R.layout.activity_reservation, null);
		setContentView(view);
		TextView titleBar = ((TextView) findViewById(R.id.textViewTitle));
		titleBar.setText(App.Global.getUserId());
		findViewById(R.id.lblRefresh).setOnClickListener(this);
		findViewById(R.id.lblMenu).setOnClickListener(this);
		// radio1 also gets this activity as its click listener, so a real tap on it opens the
		// filter popup; mRadioClick keeps the programmatic clicks from onPageSelected from doing
		// the same.
		radioMenu = (RadioButton) findViewById(R.id.radio1);
		radioMenu.setOnClickListener(this);
		initViewPager();
	}

	private void initViewPager() {
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View layUnconfirmedList = layoutInflater.inflate(
				R.layout.layout_appointment1, null);
		View layConfirmedList = layoutInflater.inflate(
				R.layout.layout_appointment2, null);
		viewPager = (ViewPager) findViewById(R.id.viewpager);

		ArrayList<View> viewList = new ArrayList<View>();
		viewList.add(layUnconfirmedList);
		viewList.add(layConfirmedList);
		viewPager.setAdapter(new ViewListPagerAdapter(viewList));
		viewPager.setCurrentItem(0);

		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			// performClick checks the radio button, so the tab follows a swipe as well as a tap.
			public void onPageSelected(int index) {
				switch (index) {
				case 0:
					((RadioButton) findViewById(R.id.radio0)).performClick();
					showPageIndex = 0;
					unConfirmedListAdapter.clear();
					unConfirmedListAdapter.notifyDataSetChanged();
					loadOrderList();
					break;
				case 1:
					// onClick only opens the filter popup while mRadioClick is false, so the flag
					// is raised only around this synthetic click.
					mRadioClick = true;
					((RadioButton) findViewById(R.id.radio1)).performClick();
					showPageIndex = 1;
					mRadioClick = false;
					confirmedListAdapter.clear();
					confirmedListAdapter.notifyDataSetChanged();
					// Reset before loading, because "" as the action does not reset confirmedPage inside
					// loadOrderListByWaiter.
					confirmedPage = 1;
					loadOrderListByWaiter("");
					break;
				}

			}

			public void onPageScrollStateChanged(int arg0) {

			}
		});
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup1);
		radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			// The second argument is the id of the newly checked button, not a position.
			public void onCheckedChanged(RadioGroup group, int index) {
				switch (index) {
				case R.id.radio0:
					viewPager.setCurrentItem(0);
					break;

				case R.id.radio1:
					viewPager.setCurrentItem(1);
					break;
				}
			}
		});
		// 待确认订单
		unConfirmedListView = (ListView) layUnconfirmedList.findViewById(R.id.lstOrder11);
		// Both adapters start with no data (null) and are filled only by the request callbacks;
		// the third argument, 1 or 2, is the only difference between them.
		unConfirmedListAdapter = new AppointmentAdapter(this, null, 1, viewPager);
		unConfirmedListView.setAdapter(unConfirmedListAdapter);
		unConfirmedListView.setOnItemClickListener(this);
		unConfirmedEmptyView = (LinearLayout) layUnconfirmedList
				.findViewById(R.id.layNone);

		// 已确认订单
		confirmedEmptyView = (LinearLayout) layConfirmedList.findViewById(R.id.layNone);
		confirmedListView = (PullToRefreshListView) layConfirmedList
				.findViewById(R.id.lstOrder);
		// BOTH enables the pull-down header and the pull-up footer; isHeaderShown in the listener
		// tells the two gestures apart.
		confirmedListView.setMode(Mode.BOTH);
		confirmedListAdapter = new AppointmentAdapter(this, null, 2, viewPager);
		confirmedListView.setAdapter(confirmedListAdapter);
		confirmedListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// A pull-down restarts at page 1 and replaces the items; a pull-up asks for the
				// next page and appends it. For example, after two pull-ups confirmedPage is 3 and
				// the request sends offset "3".
				if (refreshView.isHeaderShown()) {
					confirmedPage = 1;
					loadOrderListByWaiter(ACTION_UP);
				} else {
					confirmedPage++;
					loadOrderListByWaiter(ACTION_DOWN);
				}
			}
		});
	}
	
	/**
	 * Reloads only the page being shown. For page 1, "1" equals ACTION_UP, so confirmedPage is forced to 1
	 * again.
	 */
	private void onRefresh() {
		if (showPageIndex == 0) {
			unConfirmedListAdapter.clear();
			unConfirmedListAdapter.notifyDataSetChanged();
			loadOrderList();
		} else {
			confirmedListAdapter.clear();
			confirmedListAdapter.notifyDataSetChanged();
			confirmedPage = 1;
			loadOrderListByWaiter("1");
		}
	}

	View popupView;
	PopupWindow popupWindow;
	PopupWindow filterPopupWindow;
	private View popupView2;
	RadioButton radioMenu;

	// 类型
	private void showKind(View view) {
		// The popup and its two item listeners are built once, on the first call. Its width is the
		// radio button's width at that moment. popupView is shared with showMenu, so it always
		// points at whichever popup was built last.
		if (filterPopupWindow == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			popupView = inflater.inflate(R.layout.layout_food_menu, null);
			((TextView) popupView.findViewById(R.id.lblMenu1))
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							// The tab label shows the chosen filter. A filter change always
							// reloads from page 1 and replaces the list.
							radioMenu.setText("我的处理");
							// mFilter 0 sends the user's own id with the request; mFilter 1 sends an
							// empty userid.
							mFilter = 0;
							confirmedPage = 1;
							loadOrderListByWaiter(ACTION_UP);
							filterPopupWindow.dismiss();
						}
					});
			((TextView) popupView.findViewById(R.id.lblMenu2))
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							radioMenu.setText("全部");
							mFilter = 1;
							confirmedPage = 1;
							loadOrderListByWaiter(ACTION_UP);
							filterPopupWindow.dismiss();
						}
					});
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			filterPopupWindow = new PopupWindow(popupView, radioMenu.getWidth(),
					LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		filterPopupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.back));
		// Dims the whole activity window to 40% opacity while the popup is open; the dismiss
		// listener sets it back to 1.0.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = (float) 0.4;
		getWindow().setAttributes(lp);
		filterPopupWindow.setFocusable(true);
		filterPopupWindow.setOutsideTouchable(true);
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		// Half the screen width minus half the popup width. For example, on a 1080-pixel screen
		// with a 300-pixel popup, xPos is 390. showAsDropDown applies this as an offset from the
		// anchor's left edge, and places the popup 10 pixels below the anchor.
		int xPos = wm.getDefaultDisplay().getWidth() / 2
				- filterPopupWindow.getWidth() / 2;
		filterPopupWindow.showAsDropDown(view, xPos, 10);
		// 关闭时恢复窗口透明度
		filterPopupWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = (float) 1.0;
				getWindow().setAttributes(lp);
			}
		});
	}

	private void showMenu(View view) {
		// Built once, like the filter popup. Each item starts its activity and then closes the
		// menu.
		if (popupWindow == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			popupView = inflater.inflate(R.layout.layout_more_menu, null);
			popupView.findViewById(R.id.lblHistoryFoods).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getApplicationContext(),
									OrderHistoryActivity.class);
							startActivity(intent);
							popupWindow.dismiss();
						}
					});
			popupView.findViewById(R.id.lblReservation).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getApplicationContext(),
									ReservationHistoryActivity.class);
							startActivity(intent);
							popupWindow.dismiss();
						}
					});
			popupView.findViewById(R.id.lblExchange).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getApplicationContext(),
									CouponHistoryActivity.class);
							startActivity(intent);
							popupWindow.dismiss();
						}
					});
			popupView.findViewById(R.id.lblSet).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getApplicationContext(),
									SettingActivity.class);
							startActivity(intent);
							popupWindow.dismiss();
						}
					});
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			// The popup is sized WRAP_CONTENT, so getWidth below returns -2 rather than a pixel
			// width.
			popupWindow = new PopupWindow(popupView,
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.back));
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = (float) 0.4;
		getWindow().setAttributes(lp);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// With a WRAP_CONTENT width, -2 / 2 is -1, so on a 1080-pixel screen xPos is 540 + 1 =
		// 541.
		int xPos = wm.getDefaultDisplay().getWidth() / 2
				- popupWindow.getWidth() / 2;
		popupWindow.showAsDropDown(view, xPos, 10);
		// 关闭时恢复窗口透明度
		popupWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = (float) 1.0;
				getWindow().setAttributes(lp);
			}
		});
	}
	  
	int mFilter = 0;

	/**
	 * Has no paging: every response replaces the whole first list. Callers may clear the adapter
	 * first so stale rows disappear while the request runs.
	 */
	public void loadOrderList() {
		// 待确认订单
		List<NameValuePair> parm = new ArrayList<NameValuePair>();
		parm.add(new BasicNameValuePair("shopid", App.Global.getShopId()));
		OrderListRequest task = new OrderListRequest(this, WsMethod.wsMgrOrderList,
				parm, false);
		task.setListener(new OnPushDataListener() {

			@Override
			public void onPushDataEvent(List reservations) {
				unConfirmedListAdapter.clear();
				unConfirmedListAdapter.notifyDataSetChanged();
				unConfirmedListAdapter.addItems(reservations);
				unConfirmedListAdapter.notifyDataSetChanged();
				// An empty response hides the list and shows the layNone view of the first page.
				if (reservations.size() == 0) {
					unConfirmedEmptyView.setVisibility(View.VISIBLE);
					unConfirmedListView.setVisibility(View.GONE);
				} else {
					unConfirmedEmptyView.setVisibility(View.GONE);
					unConfirmedListView.setVisibility(View.VISIBLE);
				}
			}
		});
		task.execute();
	}

	/**
	 * Raised only around the programmatic radio1 click in onPageSelected.
	 */
	boolean mRadioClick = false;

	/**
	 * The action decides paging: ACTION_UP forces page 1 and replaces the items; any other value
	 * appends to them.
	 */
	public void loadOrderListByWaiter(final String action) {
		// 已确认订单
		List<NameValuePair> parm = new ArrayList<NameValuePair>();
		parm.add(new BasicNameValuePair("shopid", App.Global.getShopId()));
		if (mFilter == 0) {
			parm.add(new BasicNameValuePair("userid", App.Global.getUserId()));
		} else {
			parm.add(new BasicNameValuePair("userid", ""));
		}
		if (action.equals(ACTION_UP)) {
			confirmedPage = 1;
		}
		// The page number is sent as a decimal string, for example "1" for the first page.
		parm.add(new BasicNameValuePair("offset", Integer.toString(confirmedPage)));
		OrderListRequest task = new OrderListRequest(this,
				WsMethod.wsOrderListByWaiter, parm, true);
		task.setListener(new OnPushDataListener() {

			@Override
			public void onPushDataEvent(List reservations) {
				// Stops the pull-to-refresh indicator on every response, including an empty
				// pull-up, before any item handling.
				confirmedListView.onRefreshComplete();
				// An empty response to a pull-up leaves the current items and visibility untouched,
				// so pulling past the last page keeps what is shown; a refresh that returns nothing
				// empties the list and shows the empty view.
				if (reservations.size() > 0 || action == ACTION_UP) {
					// Compares references rather than using equals. ACTION_UP and the literal "1"
					// passed by onRefresh are the same interned constant, so a refresh also takes
					// the replace path.
					if (action == ACTION_UP){
						confirmedListAdapter.clear();
					}
					confirmedListAdapter.addItems(reservations);
					confirmedListAdapter.notifyDataSetChanged();
					
					// The count after adding decides the empty view. After an append it is always
					// above zero, because this branch runs only for a non-empty response or a
					// refresh.
					if (confirmedListAdapter.getCount() == 0) {
						confirmedEmptyView.setVisibility(View.VISIBLE);
						confirmedListView.setVisibility(View.GONE);
					} else {
						confirmedEmptyView.setVisibility(View.GONE);
						confirmedListView.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		task.execute();

	}

	

	/**
	 * Moving to page 1 fires onPageSelected, which checks radio1, clears the second list and
	 * reloads it from page 1.
	 */
	public void openConfirmedListPage() {
		viewPager.setCurrentItem(1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lblRefresh:
			onRefresh();
			break;
		case R.id.lblMenu:
			showMenu(v);
			break;
		case R.id.radio1:
			if (!mRadioClick){
				showKind(v);
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	} 
}
