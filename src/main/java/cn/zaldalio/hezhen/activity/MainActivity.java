/*
 * Hosts four tabs (order, reservation, coupon, message), each an activity started from an Intent,
 * under a bottom bar of four TextViews styled by this class. setTabClick resets the whole bar,
 * animates the outgoing and incoming views by comparing channel ids, switches tab, highlights the
 * chosen item and records mCurTabId. onCreate must run prepareIntent before setupIntent, which
 * puts the prepared intents into the tabs, and setupIntent before setMessageTab, which uses
 * mTabHost. Back opens an exit dialog that either finishes everything or moves the task to the
 * background with a keep-alive service and a TIME_TICK receiver.
 */
package cn.zaldalio.hezhen.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TabHost;
import android.widget.TextView;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.app.App;
import cn.zaldalio.hezhen.service.KeepService;
import cn.zaldalio.hezhen.service.StartJPushReceiver;
import cn.zaldalio.hezhen.util.Notifier;
import cn.zaldalio.hezhen.view.InfoDialog;

public class MainActivity extends TabActivity implements View.OnClickListener {

	/**
	 * Tab lookups go through the constant names; the string values only need to be distinct and do
	 * not match the screens they select.
	 */
	public static String TAB_TAG_RESERVATION = "home";
	public static String TAB_TAG_COUPON = "channel";
	public static String TAB_TAG_MESSAGE = "account";
	public static String TAB_TAG_ORDER = "search";
	public static String TAB_TAG_MORE = "more";
	/**
	 * Static so setCurrentTabByTag can be called from other classes; it is assigned in setupIntent
	 * and stays null until then.
	 */
	public static TabHost mTabHost;

	/**
	 * One shared receiver instance, used by both registJPushReceiver and unregistJPushReceiver.
	 */
	public static StartJPushReceiver startJPushReceiver = new StartJPushReceiver();

	static final int COLOR_NORMAL = Color.parseColor("#838992");
	static final int COLOR_SELECTED = Color.parseColor("#49c1fc");
	private Animation left_in;
	private Animation left_out;
	private Animation right_in;
	private Animation right_out;

	TextView mCateText1, mCateText2, mCateText3, mCateText4;

	/**
	 * Starts at channel1 because the order tab is added first and is therefore shown first;
	 * setTabClick compares it numerically with the new id to pick the slide direction.
	 */
	int mCurTabId = R.id.channel1;

	Intent mCouponIntent;
	Intent mMoreIntent;
	Intent mMyMessageIntent;
	Intent mOrderIntent;
	Intent mReservationIntent;

	/**
	 * 创建
	 * 
	 * @param tag
	 * @param titleId
	 * @param iconId
	 * @param content
	 * @return TabHost.TabSpec
	 */
	private TabHost.TabSpec buildTabSpec(String tag, int titleId, int iconId,
			Intent content) {
		return mTabHost.newTabSpec(tag)
				.setIndicator(getString(titleId), getResources().getDrawable(iconId))
				.setContent(content);
	}

	/**
	 * 页面切换动画
	 */
	private void prepareAnim() {
		left_in = AnimationUtils.loadAnimation(this, R.anim.left_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.left_out);
		right_in = AnimationUtils.loadAnimation(this, R.anim.right_in);
		right_out = AnimationUtils.loadAnimation(this, R.anim.right_out);
	}

	/**
	 * 创建Activity意图
	 */
	private void prepareIntent() {
		mReservationIntent = new Intent(this, ReservationActivity.class);
		mOrderIntent = new Intent(this, OrderActivity.class);
		mCouponIntent = new Intent(this, CouponActivity.class);
		mMyMessageIntent = new Intent(this, MyMessageActivity.class);
	}

	/**
	 * 创建视图
	 */
	private void prepareView() {
		mCateText1 = (TextView) findViewById(R.id.lblMenu1);
		mCateText2 = (TextView) findViewById(R.id.lblMenu2);
		mCateText3 = (TextView) findViewById(R.id.lblMenu3);
		mCateText4 = (TextView) findViewById(R.id.lblMenu4);

		this.findViewById(R.id.channel1).setOnClickListener(this);
		this.findViewById(R.id.channel2).setOnClickListener(this);
		this.findViewById(R.id.channel3).setOnClickListener(this);
		this.findViewById(R.id.channel4).setOnClickListener(this);
	}

	/**
	 * 重置点击菜单
	 */
	private void reSetTabClick() {
		// Every item goes back to its normal icon and colour, so after setTabClick only the chosen
		// one is highlighted.
		setDrawable(mCateText1, R.drawable.icon_dc_normal);
		setDrawable(mCateText2, R.drawable.icon_yy_normal);
		setDrawable(mCateText3, R.drawable.icon_yhq_normal);
		setDrawable(mCateText4, R.drawable.icon_xx_normal);

		mCateText1.setTextColor(COLOR_NORMAL);
		mCateText2.setTextColor(COLOR_NORMAL);
		mCateText3.setTextColor(COLOR_NORMAL);
		mCateText4.setTextColor(COLOR_NORMAL);
	}

	/**
	 * 注册启动推送服务接收
	 */
	final void registJPushReceiver() {
		IntentFilter filter = new IntentFilter();
		// TIME_TICK is delivered once a minute and only to receivers registered in code, which is
		// why it is registered here rather than in the manifest.
		filter.addAction("android.intent.action.TIME_TICK");
		registerReceiver(startJPushReceiver, filter);
	}

	/**
	 * 后台运行
	 */
	final void runInBack() {
		moveTaskToBack(true);
	}

	/**
	 * 根据TAG更换Tab
	 * @param tag
	 */
	public static void setCurrentTabByTag(String tag) {
		mTabHost.setCurrentTabByTag(tag);
	}

	/**
	 * 添加图标
	 * 
	 * @param text
	 * @param id
	 */
	private void setDrawable(TextView text, int id) {
		Drawable drawable = getResources().getDrawable(id);
		// setCompoundDrawables does not size the drawable, so bounds are set to its minimum size;
		// the top slot puts the icon above the label.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		text.setCompoundDrawables(null, drawable, null, null);
	}

	/**
	 * 设置消息页面
	 */
	private void setMessageTab() {
		Bundle extras = getIntent().getExtras();
		
		// Only extras whose "action" equals "message" switch to the message tab; otherwise the
		// first tab stays selected.
		if (extras != null) {
			String action = extras.getString("action");
			if (action.equals("message")) {
				setTabClick(R.id.channel4);
			}
		}
	}

	/**
	 * 页面切换
	 * 
	 * @param id
	 */
	private void setTabClick(int id) {
		reSetTabClick();
		// Resource ids are compared as integers: a larger target, such as channel1 to channel3,
		// uses left_out then left_in, and a smaller one uses the right pair.
		final boolean direction = mCurTabId < id; // true:left, false:right
		if (direction) {
			// The outgoing animation runs on the old view; after setCurrentTabByTag,
			// getCurrentView returns the new tab's view, which gets the incoming animation.
			mTabHost.getCurrentView().startAnimation(left_out);
		} else {
			mTabHost.getCurrentView().startAnimation(right_out);
		}
		switch (id) {
		case R.id.channel1:
			// channel1 maps to the order tab, matching the order in which setupIntent adds the
			// tabs.
			mTabHost.setCurrentTabByTag(TAB_TAG_ORDER);
			setDrawable(mCateText1, R.drawable.icon_dc_yes);
			mCateText1.setTextColor(COLOR_SELECTED);
			break;
		case R.id.channel2:
			mTabHost.setCurrentTabByTag(TAB_TAG_RESERVATION);
			setDrawable(mCateText2, R.drawable.icon_yy_yes);
			mCateText2.setTextColor(COLOR_SELECTED);
			break;
		case R.id.channel3:
			mTabHost.setCurrentTabByTag(TAB_TAG_COUPON);
			setDrawable(mCateText3, R.drawable.icon_yhq_yes);
			mCateText3.setTextColor(COLOR_SELECTED);
			break;
		case R.id.channel4:
			mTabHost.setCurrentTabByTag(TAB_TAG_MESSAGE);
			setDrawable(mCateText4, R.drawable.icon_xx_yes);
			mCateText4.setTextColor(COLOR_SELECTED);
			break;
		}

		if (direction) {
			mTabHost.getCurrentView().startAnimation(left_in);
		} else {
			mTabHost.getCurrentView().startAnimation(right_in);
		}
		mCurTabId = id;
	}

	/**
	 * 设置Tab
	 */
	private void setupIntent() {
		mTabHost = getTabHost();
		// The order of the addTab calls fixes the tab order; the first one added is shown when the
		// screen opens.
		mTabHost.addTab(buildTabSpec(TAB_TAG_ORDER, R.string.bottomtitle01,
				R.drawable.icon_dc_normal, mOrderIntent));
		mTabHost.addTab(buildTabSpec(TAB_TAG_RESERVATION, R.string.bottomtitle02,
				R.drawable.icon_yy_normal, mReservationIntent));
		mTabHost.addTab(buildTabSpec(TAB_TAG_COUPON, R.string.bottomtitle03,
				R.drawable.icon_yhq_normal, mCouponIntent));
		mTabHost.addTab(buildTabSpec(TAB_TAG_MESSAGE, R.string.bottomtitle04,
				R.drawable.icon_xx_normal, mMyMessageIntent));
	}

	/**
	 * 启动保持服务
	 */
	final void startKeepService() {
		// Started only by the "run in background" choice and stopped by direct exit.
		Intent intent = new Intent(MainActivity.this,
				KeepService.class);
		startService(intent);
	}

	/**
	 * 停止应用
	 */
	final void stopApp() {
		// Finishes every activity recorded through App.addActivity, including LoginActivity and
		// this one.
		App.stopAllActivities();
	}

	/**
	 * 停止保持服务
	 */
	final void stopKeepService() {
		Intent intent = new Intent(MainActivity.this,
				KeepService.class);
		stopService(intent);
	}

	/**
	 * 反注册启动推送服务接收
	 */
	final void unregistJPushReceiver() {
		// Registering first gives unregisterReceiver a registration to remove even when
		// registJPushReceiver never ran; Android throws IllegalArgumentException when
		// unregistering an unknown receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.TIME_TICK");
		registerReceiver(startJPushReceiver, filter);
		unregisterReceiver(startJPushReceiver);
	}

	/*
	 * (non-Javadoc)按键事件 @see android.app.Activity#dispatchKeyEvent(android.view.
	 * KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		// Only the ACTION_DOWN of Back opens the dialog, so one press shows one dialog; every key
		// event, including that press's ACTION_UP, is consumed by the return true below.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				final InfoDialog dialog = new InfoDialog(this, "退出",
						getResources().getString(R.string.message_exit_info));
				dialog.setCancelButtonText("直接退出");
				dialog.setCancelButtonClickListener(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the flag makes LoginActivity show the login form on the next
						// launch instead of forwarding here.
						App.IS_RESTART = false;
						unregistJPushReceiver();
						stopKeepService();
						stopApp();
					}
				});
				dialog.setConfirmButtonText("后台运行");
				dialog.setConfirmButtonClickListener(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// Setting the flag makes LoginActivity.onCreate forward straight to this
						// activity on the next launch.
						App.IS_RESTART = true;
						runInBack();
						startKeepService();
						registJPushReceiver();
					}
				});
				dialog.show();
			}
		}
		return true;
	}

	/*
	 * (non-Javadoc)结果监听
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 11 puts the bar back on the order tab without animation; result codes 1 and
		// 2 are only logged.
		switch (requestCode) {
		case 11:
			reSetTabClick();
			MainActivity.setCurrentTabByTag(MainActivity.TAB_TAG_ORDER);
			mCurTabId = R.id.channel1;
			setDrawable(mCateText1, R.drawable.icon_dc_yes);
			mCateText1.setTextColor(COLOR_SELECTED);
			switch (resultCode) {
			case 1:
				Notifier.logMessage("cancel");
				break;
			case 2:
				Notifier.logMessage("ok");
				break;
			}
			break;
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Tapping the item already shown does nothing, so no animation plays on reselection.
		if (mCurTabId != v.getId()) {
			setTabClick(v.getId());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to come before setContentView, so it is called first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		App.addActivity(this);

		prepareAnim();
		prepareIntent();
		setupIntent();
		prepareView();
		setMessageTab();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Posts notification id 0 whose content intent reopens MainActivity; getNotification is
		// the older form of build().
		Notification.Builder builder = new Notification.Builder(this);
		PendingIntent intent = PendingIntent.getActivity(this, 0, new Intent(
				this, MainActivity.class), 0);
		builder.setContentIntent(intent);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setTicker("美食商家版已关闭");
		builder.setContentTitle("美食商家版");
		builder.setContentText("美食商家版已关闭");
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(0, builder.getNotification());
		// Also reached after direct exit has already unregistered the receiver; the register-first
		// step in unregistJPushReceiver keeps this second call from throwing.
		unregistJPushReceiver();
	}

	/*
	 * (non-Javadoc)在继续活动之前处理
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(App.Global != null){
			// An empty shop id means no login has filled App.Global, so the user is sent to
			// LoginActivity and this screen finishes.
			if (App.Global.getShopId().equals("")) {
				Intent intent = new Intent(getApplicationContext(),
						LoginActivity.class);
				startActivity(intent);
				finish();
			}
		}

		// Depending on App.OPEN_TYPE, the order or reservation tab is selected without animation.
		switch (App.OPEN_TYPE) {
		// Same steps as in onActivityResult, including setting mCurTabId so later taps slide the
		// right way; OPEN_TYPE values other than 9 and 10 leave the current tab as it is.
		case 9:
			reSetTabClick();
			MainActivity.setCurrentTabByTag(MainActivity.TAB_TAG_ORDER);
			mCurTabId = R.id.channel1;
			setDrawable(mCateText1, R.drawable.icon_dc_yes);
			mCateText1.setTextColor(COLOR_SELECTED);
			break;
		case 10:
			reSetTabClick();
			MainActivity.setCurrentTabByTag(MainActivity.TAB_TAG_RESERVATION);
			mCurTabId = R.id.channel2;
			setDrawable(mCateText2, R.drawable.icon_yy_yes);
			mCateText2.setTextColor(COLOR_SELECTED);
			break;
		}
	}
}
