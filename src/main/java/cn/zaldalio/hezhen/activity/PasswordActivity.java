/*
 * Runs the forgot-password screen: it pre-fills the phone number, asks the service to send an SMS
 * validation code, and submits the new password. On a successful reply it stores the user, shop
 * and city in App.Global and opens MainActivity. The phone field comes from saved preferences or,
 * failing that, the device number. A text watcher compares the typed number with that device
 * number and turns the code requirement on or off through checkValidateCode. The counting flag and
 * the TimeCount timer lock the send-code button for 60 seconds after each successful request.
 */
package cn.zaldalio.hezhen.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.app.App;
import cn.zaldalio.hezhen.db.DatabaseHelper;
import cn.zaldalio.hezhen.handler.LoginRequest;
import cn.zaldalio.hezhen.handler.MenuInfoRequest;
import cn.zaldalio.hezhen.handler.OnPushDataListener;
import cn.zaldalio.hezhen.handler.WsHandler;
import cn.zaldalio.hezhen.util.AppHelper;
import cn.jpush.android.api.JPushInterface;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PasswordActivity extends Activity implements View.OnClickListener {
    // fields

    private View view;
    /**
     * Built in initView as 60000 ms with 1000 ms ticks, so it counts down one minute; it is
     * started only after a code request succeeds.
     */
    TimeCount time;

    /**
     * define element
     */
    EditText txtPhone;
    EditText txtMCode;
    Button btnMCode;

    private EditText txtPassword;
    private EditText txtConfirmPass;

	/**
	 * Stays empty unless initData fell back to the device number, so only that case lets the
	 * watcher skip the validation code.
	 */
	String localPhone = "";
	/**
	 * Set by the phone-field watcher; onLogin demands a non-empty code only while this is true.
	 */
	boolean checkValidateCode = true;
	/**
	 * True from a successful code request until the timer finishes, so the watcher does not
	 * re-enable the send-code button mid-countdown.
	 */
	boolean counting = false;

    @Override
    // on create
    protected void onCreate(Bundle bundle) {
        // initData must run after initView, because setting the phone text fires the watcher,
        // which uses txtMCode and btnMCode.
        super.onCreate(bundle);
        // init database
        DatabaseHelper.copyDatabaseFromRaw(this);
        // init elements
        initView();

        // init data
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // time is always created in onCreate, so it is non-null here; cancelling stops further
        // ticks from touching the button after destroy.
        time.cancel();
    }

    private boolean checkView() {
        return true;
    }

    @Override
    public void onClick(View v) {
        // The title text doubles as a back control; btnSubmit sends the new password through
        // onLogin.
        switch (v.getId()) {
            case R.id.textViewTitle:
                this.finish();
                break;
            case R.id.lblProtocol:// show protocol
                onShowProtocol();
                break;
            case R.id.btnMCode:
                getMCode();
                break;
            case R.id.btnSubmit:
                onLogin();
                break;
        }
    }

    // function on click lblProtocol
    private void onShowProtocol() {
        // init services
        List<NameValuePair> mParams = new ArrayList<NameValuePair>();
        // The service's reply is read as a URL string in the first list element.
        mParams.add(new BasicNameValuePair("type", "agreement"));
        // init request
        MenuInfoRequest info = new MenuInfoRequest(this, mParams);
        info.setListener(new OnPushDataListener() {
            public void onPushDataEvent(List value) {
                String url = (String) value.get(0);
                // An empty URL shows an error toast instead of opening a web view.
                if (!url.equals("")) {
                    AppHelper.openWebView(PasswordActivity.this, url);
                } else {
                    AppHelper.showToast(PasswordActivity.this,
                            getResources().getString(R.string.weburl_error));
                }
            }
        });
        info.execute();
    }

    /**
     * method to initiate view
     */
    private void initView() {
        view = View.inflate(this, R.layout.activity_password, null);
        setContentView(view);
        
        TextView titleName = (TextView) this.findViewById(R.id.textViewTitle);
        titleName.setText("忘记密码");
        // click event
        titleName.setOnClickListener(this);
        
        txtPhone = (EditText) findViewById(R.id.txtPhone);
		// This watcher uses txtMCode and btnMCode, which are assigned further down; that is
		// harmless only because the text first changes in initData.
		txtPhone.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Example: the field was pre-filled from the device number and is left as is, so
				// the code box and button are disabled; change one digit and the equality fails,
				// which re-enables them.
				if(!localPhone.equals("") && localPhone.equals(txtPhone.getText().toString())) {
					txtMCode.setEnabled(false);
					btnMCode.setEnabled(false);
					txtMCode.setHint("本机号码不需要验证");
					checkValidateCode = false;
				} else {
					txtMCode.setEnabled(true);
					// The button comes back only if no countdown is running; otherwise TimeCount
					// re-enables it in onFinish.
					btnMCode.setEnabled(!counting);
					txtMCode.setHint("请输入验证码");
					checkValidateCode = true;
				}
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
        txtMCode = (EditText) findViewById(R.id.txtMCode);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        txtConfirmPass = (EditText) findViewById(R.id.txtConfirmPass);

        btnMCode = (Button) findViewById(R.id.btnMCode);
        btnMCode.setOnClickListener(this);

        // onClick
        ((Button) findViewById(R.id.btnSubmit)).setOnClickListener(this);
        findViewById(R.id.lblProtocol).setOnClickListener(this);
        // onTimeCount
        time = new TimeCount(60000, 1000);
    }

    /**
     * get sharedPreferences
     */
    private void initData() {
        // A saved phone wins and leaves localPhone empty, so a code is then always required.
        SharedPreferences settings = this.getSharedPreferences("hezhen_data",
                MODE_PRIVATE);
        String phone = settings.getString("phone", "");
        if (!phone.equals("")) {
            txtPhone.setText(phone);
        } else {
			// If this returns empty, localPhone stays empty and the code is still required.
			localPhone = AppHelper.getLocalPhoneNumber(this);
			txtPhone.setText(localPhone);
		}
    }

    /**
     * do login
     */
    private void onLogin() {
        final String phone = txtPhone.getText().toString();
        String password = txtPassword.getText().toString();
        String repeatPass = txtConfirmPass.getText().toString();
        String mCode = txtMCode.getText().toString();

        // Checks run in this order and the first failure shows its toast and sends nothing.
        if (phone.equals("")) {
            AppHelper.showToast(getApplicationContext(), getResources().getString(R.string.phone_input));
        } else if (checkValidateCode && mCode.equals("")) {
            AppHelper.showToast(getApplicationContext(), getResources().getString(R.string.validatecode_input));
        } else if (password.equals("")) {
         	AppHelper.showToast(getApplicationContext(), getResources().getString(R.string.password_input));
        } else if (repeatPass.equals("")) {
            AppHelper.showToast(getApplicationContext(), getResources().getString(R.string.comfirm_password_input));
        } else if (!password.equals(repeatPass)) {
            AppHelper.showToast(getApplicationContext(), getResources().getString(R.string.reppassword_input));
        } else {
            // init services
            List<NameValuePair> mParams = new ArrayList<NameValuePair>();
            mParams.add(new BasicNameValuePair("userid", phone));
            // When the code check was skipped, this sends whatever the disabled field holds,
            // normally an empty string.
            mParams.add(new BasicNameValuePair("validatecode", mCode));
            mParams.add(new BasicNameValuePair("passwd", password));
            mParams.add(new BasicNameValuePair("apptype", App.APPTYPE));
            // The JPush registration ID goes with the request so the service can link this device
            // to the user.
            String registrationId = JPushInterface.getRegistrationID(getApplicationContext());
            mParams.add(new BasicNameValuePair("registrationid", registrationId));

            // init request
            LoginRequest info = new LoginRequest(this, mParams);
			info.setListener(new OnPushDataListener() {
                @Override
                public void onPushDataEvent(List value) {
                    // The first element is taken as the reply object. The user ID is set before
                    // shopid and shopcity are read, so a missing key leaves it set, shows the
                    // exception message and does not navigate.
                    JSONObject mResult = (JSONObject) value.get(0);
                    try {
                        App.Global.setUserId(phone);
                        App.Global.setShopId(mResult.getString("shopid"));
                        App.Global.setCity(mResult.getString("shopcity"));
                        // go to main activity
                        Intent intent = new Intent(getApplicationContext(),
                                MainActivity.class);
                        startActivity(intent);
                    } catch (JSONException e) {
                        AppHelper.showToast(PasswordActivity.this, e.getMessage());
                    }

                }
            });
            info.execute();
        }
    }

    /**
     * get validate code
     */
    private void getMCode() {
        String phone = txtPhone.getText().toString();
        // A code cannot be requested without a phone number.
        if (phone.equals("")) {
            AppHelper.showToast(getApplicationContext(), getResources().getString(R.string.phone_input));
        } else {
            // init parameters
            List<NameValuePair> mParams = new ArrayList<NameValuePair>();
            mParams.add(new BasicNameValuePair("userid", phone));
            WsHandler handler = new WsHandler(this,
                    App.WsMethod.wsMgrValidateCode, mParams);
            // The countdown starts only in this success callback, so a failed request leaves the
            // button usable.
            handler.setListener(new OnPushDataListener() {
                @Override
                public void onPushDataEvent(List value) {
                    // The code goes out by SMS only; the service checks it when the new password is sent.
                    counting = true;
                    time.start();
                }
            });

            handler.execute();
        }
    }

    /**
     * timer
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
        	// Clearing counting here lets the watcher enable the button again on later edits.
        	counting = false;
        	btnMCode.setText("获取验证码");
            btnMCode.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            btnMCode.setEnabled(false);
            // Integer division gives whole seconds: 59500 ms left shows as 59.
            btnMCode.setText(millisUntilFinished / 1000 + "秒");
        }
    }
}
