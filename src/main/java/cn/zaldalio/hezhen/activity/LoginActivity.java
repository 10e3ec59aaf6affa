/*
 * Login screen that prefills the phone and, optionally, the password from the "hezhen_data"
 * preferences, then posts the credentials through a LoginRequest. When the request succeeds, its
 * callback fills App.Global with the user, shop, city and display name. It also registers push
 * alias and tags when message reminders are on, saves the phone (and the password if remember is
 * set) and opens MainActivity. The remember checkbox writes its state straight to the same
 * preferences file, so onLogin reads the flag from there rather than from the widget. initData
 * must run after initView because it writes into the widgets that initView looks up.
 */
package cn.zaldalio.hezhen.activity;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.app.App;
import cn.zaldalio.hezhen.db.DatabaseHelper;
import cn.zaldalio.hezhen.db.MessageDao;
import cn.zaldalio.hezhen.handler.LoginRequest;
import cn.zaldalio.hezhen.handler.MenuInfoRequest;
import cn.zaldalio.hezhen.handler.OnPushDataListener;
import cn.zaldalio.hezhen.service.ApkUpdateService;
import cn.zaldalio.hezhen.util.AppHelper;
import cn.zaldalio.hezhen.util.NetworkUtils;
import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	private ApkUpdateService mUpdateManager;
	private CheckBox rememberBox;
	/**
	 * Root of the inflated login layout, kept after being handed to setContentView.
	 */
	private View view;

	/**
	 * Read a second time inside the login callback when the password is stored.
	 */
	EditText txtPassword;
	private EditText txtPhone;

	/**
	 * Finishing after startActivity takes the login screen off the back stack, so Back from
	 * MainActivity does not return here.
	 */
	private void gotoMainActivity() {
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// The same file name and keys ("phone", "password", "rememberPassword") are used in
		// onLogin and onCheckedChanged, so all three places must stay in step.
		SharedPreferences sharedPreferences = getSharedPreferences(
				"hezhen_data", Activity.MODE_PRIVATE);
		String phone = sharedPreferences.getString("phone", "");
		String password = sharedPreferences.getString("password", "");
		boolean isRemember = sharedPreferences.getBoolean("rememberPassword",
				false);
		// An empty saved phone, the default on first run, falls back to the number AppHelper reads
		// from the device.
		if (!phone.equals("")) {
			txtPhone.setText(phone);
		} else {
			phone = AppHelper.getLocalPhoneNumber(this);
			txtPhone.setText(phone);
		}

		// The saved password is shown only when the remember flag is set; onCheckedChanged blanks
		// it whenever the flag is turned off, so the two normally agree.
		if (isRemember) {
			rememberBox.setChecked(true);
			if (!"".equals(password)) {
				txtPassword.setText(password);
			}
		}
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		// The findViewById calls below only find views after this setContentView.
		view = View.inflate(this, R.layout.activity_login, null);
		setContentView(view);

		TextView topTitle = (TextView) findViewById(R.id.top_title);
		topTitle.setText("登录");

		TextView topBack = (TextView) findViewById(R.id.top_back);
		topBack.setOnClickListener(this);
		// The back item is hidden on this screen but stays wired to onClick, where it would finish
		// the activity.
		topBack.setVisibility(View.GONE);
		topTitle.setOnClickListener(this);

		txtPhone = (EditText) findViewById(R.id.txtPhone);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		TextView lblPassword = (TextView) findViewById(R.id.lblPassword);
		lblPassword.setOnClickListener(this);

		rememberBox = (CheckBox) findViewById(R.id.rememberPassword);
		rememberBox.setOnCheckedChangeListener(this);

		final TextView bottomProtocol = (TextView) findViewById(R.id.lblProtocol);
		bottomProtocol.setOnClickListener(this);

		Button loginBtn = (Button) this.findViewById(R.id.btnLogin);
		loginBtn.setOnClickListener(this);
	}

	/**
	 * 是否重新启动
	 * 
	 * @return boolean
	 */
	private boolean isRestart() {
		// MainActivity's exit dialog sets this flag true for "run in background" and false for
		// direct exit.
		return App.IS_RESTART;
	}

	/**
	 * 登陆请求
	 */
	private void onLogin() {
		final String phone = txtPhone.getText().toString();
		final String password = txtPassword.getText().toString();
		// Only empty strings are rejected, with a toast naming the missing field; for example
		// phone "138" with password "x" is sent as is, and spaces are not trimmed.
		if (!phone.equals("")) {
			if (!password.equals("")) {
				List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
				parameterList.add(new BasicNameValuePair("userid", phone));
				parameterList.add(new BasicNameValuePair("validatecode", ""));
				parameterList.add(new BasicNameValuePair("passwd", password));
				parameterList.add(new BasicNameValuePair("apptype",
						App.APPTYPE));
				LoginRequest request = new LoginRequest(this, parameterList);
				request.setListener(new OnPushDataListener() {

					@Override
					public void onPushDataEvent(List resultList) {
						// Only the first result is used, cast to JSONObject; a missing "shopid" or
						// "shopcity" throws JSONException into the catch below before anything is
						// saved or any screen is opened.
						JSONObject object = (JSONObject) resultList.get(0);
						try {
							App.Global.setUserId(phone);
							App.Global.setShopId(object.getString("shopid"));
							App.Global.setCity(object
									.getString("shopcity"));
							// Display name prefers "nike", then "name", then "userid"; a response
							// with none of the three also ends in the catch toast.
							if (object.has("nike")) {
								App.Global.setUserName(object.getString("nike"));
							} else if (object.has("name")) {
								App.Global.setUserName(object.getString("name"));
							} else {
								App.Global
										.setUserName(object.getString("userid"));
							}

							MessageDao messageDao = new MessageDao(LoginActivity.this);
							// Push is resumed and tagged only when the reminder setting is on; for
							// city "sh" and shop "12" the tags are "shop_sh_12" and "reg_sh", and
							// the phone is the alias.
							if(messageDao.isMsgRemind()){
								JPushInterface.resumePush(getApplicationContext());
								Set<String> tags = new HashSet<String>();
								tags.add("shop_" + App.Global.getCity() + "_" + App.Global.getShopId());
								tags.add("reg_" + App.Global.getCity());
								BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(getApplicationContext());
						        builder.statusBarDrawable = R.drawable.ic_launcher;
						        builder.notificationDefaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
						        JPushInterface.setPushNotificationBuilder(1, builder);
								JPushInterface.setAliasAndTags(getApplicationContext(), phone, tags);
							}
							// Closed on both branches, since the DAO is opened on every successful
							// login.
							messageDao.closeDb();

							SharedPreferences sharedPreferences = getSharedPreferences(
									"hezhen_data",
									Activity.MODE_PRIVATE);
							// onCheckedChanged writes this flag on every toggle, so it matches the
							// checkbox at the time of the callback.
							boolean isRemember = sharedPreferences.getBoolean(
									"rememberPassword", false);
							SharedPreferences.Editor editor = getSharedPreferences(
									"hezhen_data",
									Activity.MODE_PRIVATE).edit();
							editor.putString("phone", phone);
							if (isRemember) {
								// The field is read again here instead of using the captured
								// password, so an edit made while the request was running would be
								// what gets stored.
								editor.putString("password", txtPassword
										.getText().toString());
							} else {
								editor.putString("password", "");
							}
							editor.commit();

							Intent intent = new Intent(
									getApplicationContext(), MainActivity.class);
							startActivity(intent);
							finish();
						} catch (JSONException e) {
							AppHelper.showToast(LoginActivity.this,
									e.getMessage());
						}
					}
				});
				request.execute();
			} else {
				AppHelper.showToast(getApplicationContext(),
						getResources().getString(R.string.password_input));
			}
		} else {
			AppHelper.showToast(getApplicationContext(),
					getResources().getString(R.string.phone_input));
		}
	}

	/**
	 * 请求协议
	 */
	private void onShowProtocol(){
		List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
		parameterList.add(new BasicNameValuePair("type", "agreement"));
		MenuInfoRequest request = new MenuInfoRequest(this, parameterList);
		request.setListener(new OnPushDataListener() {

			@Override
			public void onPushDataEvent(List resultList) {
				// The first result is cast to String; an empty URL shows an error toast instead of
				// opening the web view.
				String url = (String) resultList.get(0);
				if (!url.equals("")) {
					AppHelper.openWebView(LoginActivity.this, url);
				} else {
					AppHelper.showToast(LoginActivity.this, getResources()
							.getString(R.string.weburl_error));
				}
			}
		});
		request.execute();
	}

	/**
	 * 版本检查
	 */
	private void updateVer() {
		MessageDao md = new MessageDao(this);
		// With the Wi-Fi-only setting on, the update check runs only while Wi-Fi is connected;
		// with it off the check always runs, and the DAO is closed on each path.
		if (md.isWifiDownload()) {
			if (NetworkUtils.isWifiConnected(this)) {
				md.closeDb();
				mUpdateManager = new ApkUpdateService(this);
				mUpdateManager.checkUpdateInfo();
			} else {
				md.closeDb();
			}
		} else {
			md.closeDb();
			mUpdateManager = new ApkUpdateService(this);
			mUpdateManager.checkUpdateInfo();
		}
	}

	/*
	 * (non-Javadoc)选择CheckBox
	 * 
	 * @see
	 * android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged
	 * (android.widget.CompoundButton, boolean)
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.rememberPassword:
			SharedPreferences.Editor editor = getSharedPreferences(
					"hezhen_data", Activity.MODE_PRIVATE).edit();
			editor.putBoolean("rememberPassword", isChecked);
			// Unchecking also blanks the stored password so it is not prefilled next time;
			// checking stores nothing yet, and onLogin writes the password after the next
			// successful login.
			if (!isChecked) {
				editor.putString("password", "");
			}
			editor.commit();
			break;
		default:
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
		Intent intent;
		switch (v.getId()) {
		case R.id.top_back:
			this.finish();
			break;
		case R.id.btnLogin:
			onLogin();
			break;
		case R.id.lblProtocol:
			onShowProtocol();
			break;
		// PasswordActivity is started without finishing this screen, so Back returns here.
		case R.id.lblPassword:
			intent = new Intent(getApplicationContext(), PasswordActivity.class);
			startActivity(intent);
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After forwarding to MainActivity, the rest of onCreate below still runs in this call.
		if (isRestart()) {
			gotoMainActivity();
		}

		App.addActivity(this);

		// The database is copied from raw resources before updateVer, which opens a MessageDao on
		// it.
		DatabaseHelper.copyDatabaseFromRaw(this);

		updateVer();
		initView();
		initData();
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}
}
