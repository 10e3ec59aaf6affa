/*
 * Lets the user choose which receipt kinds to print for one carte and whether to print the whole
 * carte or only one addition, then prints them. onCreate binds the views, initPrintMode picks the
 * mode from additionId, and loadUserChoose asks the web service which receipt kinds the shop
 * enables, showing only those boxes. onCheckedChanged keeps the shared noteType flags and
 * printAllAddition in step with the widgets. On confirm, loadPrintData requests the print data
 * with those flags, and sendPrintContent sends it Base64-encoded to the print server whose address
 * is stored in preferences.
 */
package cn.zaldalio.hezhen.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Toast;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.activity.PrintConfigActivity;
import cn.zaldalio.hezhen.app.App;
import cn.zaldalio.hezhen.handler.OnPushDataListener;
import cn.zaldalio.hezhen.handler.WsHandler;
import cn.zaldalio.hezhen.util.AppHelper;
import cn.zaldalio.hezhen.util.Base64Codec;
import cn.zaldalio.hezhen.util.JsonUtils;
import cn.zaldalio.hezhen.util.Notifier;
import cn.zaldalio.hezhen.util.PrintFailListener;
import cn.zaldalio.hezhen.util.PrintSuccessListener;
import cn.zaldalio.hezhen.util.PrinterTask;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PrintDialog extends Dialog implements CompoundButton.OnCheckedChangeListener {
	/**
	 * Indices into noteType. The order matches the digits "0" to "4" in the server's printoptions
	 * list and the positions in the "fs" flag string.
	 */
	private static final int customer = 0;
	private static final int front = 1;
	private static final int total = 2;
	private static final int tiny = 3;
	private static final int food = 4;
	private static final String CHECKED = "1";
	private static final String CHECKED_NOT = "0";
	/**
	 * One "1"/"0" flag per receipt kind. Joined with commas it is sent as "fs", so "1,0,1,0,0"
	 * asks for the customer and total receipts.
	 */
	String noteType[] = { CHECKED_NOT, CHECKED_NOT, CHECKED_NOT, CHECKED_NOT,
			CHECKED_NOT };

	CheckBox customerBox;
	CheckBox frontBox;
	CheckBox totalBox;
	CheckBox tinyBox;
	CheckBox foodBox;
	RadioButton combineRadio;
	RadioButton partRadio;
	private Button confirmBtn;
	private Button cancelBtn;
	private String confirmButtonText = "确定";
	private String cancelButtonText = "取消";
	private boolean cancelViible = true;
	// 判断是整单打印还是部分打印
	boolean printAllAddition;
	// 获取当前餐次和桌台
	private String carteId, additionId, status;
	// 打印机服务器信息
	private String hostIp;
	/**
	 * Print server port, read from preferences on each send.
	 */
	private int point;

	// 布局资源文件ID
	int layoutRes;

	Activity activity;

	public PrintDialog(Activity context, String carteId, String additionId,
			String status) {
		super(context, R.style.dialogStyle);
		this.activity = context;
		this.layoutRes = R.layout.layout_print_dialog;
		this.carteId = carteId;
		this.additionId = additionId;
		this.status = status;
	}

	/**
	 * Joins the non-null, non-empty values with the separator, which defaults to "," when null or
	 * empty. For {"1", null, "0"} with "," it returns "1,0". A null array gives "".
	 */
	final String arrayToString(String[] vals, String separator) {
		// 参数验证及默认值处理
		if (null == separator || "".equals(separator)) {
			separator = ",";
		}
		String resultStr = "";
		if (vals != null) {
			for (String val : vals) {
				if (null == val || "".equals(val))
					continue;
				if ("".equals(resultStr)) {
					resultStr += val;
				} else {
					resultStr += (separator + val);
				}
			}
			return resultStr;
		} else
			return resultStr;
	}

	private void boundOnClickListener() {
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// noteType never holds null or empty entries, so its joined form equals
				// "0,0,0,0,0" exactly when no receipt kind is selected.
				String[] noneChecked = { CHECKED_NOT, CHECKED_NOT, CHECKED_NOT, CHECKED_NOT, CHECKED_NOT };
				if (arrayToString(noteType, ",").equals(arrayToString(noneChecked, ","))) {
					AppHelper.showToast(activity, "小票类型至少要选择一个");
				} else {
					loadPrintData();
				}
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});
	}

	private void initPrintMode() {
		// An additionId of "0" means the whole carte, so combined printing is selected. Any other
		// value forces part printing and blocks the combined radio.
		if (!TextUtils.isEmpty(additionId) && "0".equals(additionId)) {
			// Checking a radio here already goes through onCheckedChanged, which sets
			// printAllAddition and enables or disables the customer and front boxes. The explicit
			// assignment below keeps the flag right even if the radio was already checked and no
			// callback fired.
			combineRadio.setChecked(true);
			partRadio.setChecked(false);
			printAllAddition = true;
		} else {
			combineRadio.setClickable(false);
			partRadio.setChecked(true);
			partRadio.setClickable(true);
			printAllAddition = false;
			AppHelper.showToast(activity, "选择小单时，无法打印整单信息");
		}
	}

	/**
	 * 请求打印数据
	 */
	final void loadPrintData() {
		// 执行后台任务
		WsHandler mgrloadPrintHandler = new WsHandler(activity,
				App.WsMethod.wsMgrPrintCarte);
		String flags = arrayToString(noteType, ",");
		mgrloadPrintHandler.addParam("city", App.Global.getCity())
				.addParam("shopid", App.Global.getShopId()).addParam("carteid", carteId)
				.addParam("addition", additionId).addParam("status", status)
				.addParam("dysj", printAllAddition ? "0" : "1")
				.addParam("fs", flags)
				.setListener(new OnPushDataListener() {
					// 加载打印数据
							public void onPushDataEvent(

							List list) {// 加载数据

								// The service's first result is the print payload. The current
								// user and shop are added to it before it is sent to the printer.
								JSONObject job = (JSONObject) list.get(0);
								try {
									job.put("userid", App.Global.getUserId());
									job.put("username", App.Global.getUserName());
									job.put("shopid", App.Global.getShopId());
	 							} catch (JSONException e) {
 									Notifier.logPair("添加当前服务器信息错误",
											"添加当前服务器信息错误");
								}
								sendPrintContent(job.toString());
							Notifier.logPair("print data", job.toString());
							}
				});
		mgrloadPrintHandler.execute();
	}

	/**
	 * 加载用户已经选定的打印项目
	 */
	private void loadUserChoose() {
		// 执行后台任务
		WsHandler mgrGetPrintOptionsHandler = new WsHandler(activity,
				App.WsMethod.wsMgrGetPrintOptions);
		mgrGetPrintOptionsHandler.addParam("city", App.Global.getCity()).addParam(
				"shopid", App.Global.getShopId());
		mgrGetPrintOptionsHandler.setListener(new OnPushDataListener() {

			public void onPushDataEvent(List list) {
				// 加载数据

				JSONObject job = (JSONObject) list.get(0);
				try {
					int result = JsonUtils.optInteger(job, "result", 0);

					// The options are applied only when result is 1. A missing result counts as 0
					// and shows the failure toast.
					if (result == 1) {
						String printOptions = JsonUtils.optString(job, "printoptions", "");
						// printoptions lists enabled kind indices, for example "0,3". An empty
						// string splits to {""}, which matches no index, so every box gets hidden.
						String[] typeIndexes = printOptions.split(",");
						List<String> enabledTypes = new ArrayList<String>();
						for (String str : typeIndexes) {
							enabledTypes.add(str);
						}
						noteType[customer] = enabledTypes.contains("0") ? CHECKED : CHECKED_NOT;
						noteType[front] = enabledTypes.contains("1") ? CHECKED : CHECKED_NOT;
						noteType[total] = enabledTypes.contains("2") ? CHECKED : CHECKED_NOT;
						noteType[tiny] = enabledTypes.contains("3") ? CHECKED : CHECKED_NOT;
						noteType[food] = enabledTypes.contains("4") ? CHECKED : CHECKED_NOT;

						// The customer and front receipts apply only to whole-carte printing. In
						// part mode they stay visible but unchecked and unclickable, and their
						// flag is forced to "0". For example, "0,3" in part mode leaves only tiny
						// checked, and flags become "0,0,0,1,0".
						if (noteType[customer] != null && CHECKED.equals(noteType[customer])) {
							if(printAllAddition){
								customerBox.setClickable(true);
								customerBox.setChecked(true);
							}else{
								noteType[customer]=CHECKED_NOT;
								customerBox.setClickable(false);
								customerBox.setChecked(false);
							}
						} else {
							// Kinds the shop has not enabled are hidden, and their flag was
							// already set to "0" above.
							customerBox.setVisibility(View.GONE);
						}
						if (noteType[front] != null && CHECKED.equals(noteType[front])) {
							if(printAllAddition){
								frontBox.setClickable(true);
								frontBox.setChecked(true);
							}else{
								noteType[front]=CHECKED_NOT;
								frontBox.setClickable(false);
								frontBox.setChecked(false);
							}
							
						} else {
							frontBox.setVisibility(View.GONE);
						}
						if (noteType[total] != null && CHECKED.equals(noteType[total])) {
							totalBox.setClickable(true);
							totalBox.setChecked(true);
						} else {
							totalBox.setVisibility(View.GONE);
						}
						if (noteType[tiny] != null && CHECKED.equals(noteType[tiny])) {
							tinyBox.setClickable(true);
							tinyBox.setChecked(true);
						} else {
							tinyBox.setVisibility(View.GONE);
						}
						if (noteType[food] != null && CHECKED.equals(noteType[food])) {
							foodBox.setClickable(true);
							foodBox.setChecked(true);
						} else {
							foodBox.setVisibility(View.GONE);
						}
						// Repeats the mode choice after the options load, so the radio state
						// matches printAllAddition.
						if (printAllAddition) {
							combineRadio.setChecked(true);
						} else {
							partRadio.setChecked(true);
							combineRadio.setClickable(false);
						}

					} else {
						App.showToastMessage(" 加载打印数据失败！");
					}

				} catch (Exception e) {

				}

			}
		});
		mgrGetPrintOptionsHandler.execute();
	}

	/**
	 * 将数据发送给打印机
	 * 
	 * @param printContent
	 */
	final void sendPrintContent(String printContent) {
		// 加密打印内容
		String contents = "";
		try {
			// The JSON text is sent as Base64 of its UTF-8 bytes. If encoding throws, contents
			// stays "" and that empty string is still sent.
			contents = Base64Codec.encodeBase64(printContent
					.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Notifier.logPair("加密打印数据", "加密过程出错：" + e.getMessage());
		}


		SharedPreferences sharedPreferences = activity.getSharedPreferences(
				"print_configs", activity.MODE_PRIVATE);
		hostIp = sharedPreferences.getString("hostIp", "0.0.0.0");
		point = sharedPreferences.getInt("point", 30000);

		// 发送到打印服务器
		new PrinterTask(contents, hostIp, point).setSuccessListener(
	new PrintSuccessListener() {

				public void onSuccess(Integer color, String message) {
					// 打印成功
					App.showToastMessage(message, Toast.LENGTH_SHORT);
					// A successful print closes the dialog. A failure leaves it open so the user
					// can retry.
					cancel();
				}
			}).setFailListener(new PrintFailListener() {

			public void onFail(Integer color, String message) {
				// 打印失败
				App.showToastMessage(message, Toast.LENGTH_SHORT);
				// A fail code of 10 opens PrintConfigActivity so the server address can be
				// changed. Other codes only show the message.
				if (color.equals(10)) {
					// 跳转到设置界面
					Intent intent = new Intent(activity,
							PrintConfigActivity.class);
					activity.startActivity(intent);
				}
			}
		}).startPrint();
		// This toast is raised right after startPrint returns, so it can appear alongside the
		// success or failure message.
		App.showToastMessage("正在与打印服务器建立联系中。", Toast.LENGTH_LONG);
	}

	/**
	 * 设置客户联是否可选
	 * 
	 * @param setClick
	 */
	private void setCustomerBoxClickable(boolean setClick) {
		if (setClick) {
			customerBox.setClickable(true);
			customerBox.setTextColor(Color.BLACK);
		} else {
			// The flag is cleared first, so noteType is "0" even when the box was already
			// unchecked and setChecked raises no callback.
			this.noteType[customer] = CHECKED_NOT;
			customerBox.setChecked(false);
			customerBox.setClickable(false);
			customerBox.setTextColor(Color.GRAY);
		}
	}

	private void setFrontBoxClickable(boolean setClick) {
		if (setClick) {
			frontBox.setClickable(true);
			frontBox.setTextColor(Color.BLACK);

		} else {
			this.noteType[front] = CHECKED_NOT;
			frontBox.setChecked(false);
			frontBox.setClickable(false);
			frontBox.setTextColor(Color.GRAY);
		}
	}

	/**
	 * Shared handler for all five boxes and both radios. A box writes its own noteType slot. Only
	 * the newly checked radio acts, enabling or disabling the customer and front boxes and setting
	 * printAllAddition.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {

		case R.id.customer:
			noteType[customer] = isChecked ? CHECKED : CHECKED_NOT;
			break;
		case R.id.front:
			noteType[front] = isChecked ? CHECKED : CHECKED_NOT;
			break;

		case R.id.total:
			 
			noteType[total] = isChecked ? CHECKED : CHECKED_NOT;
			break;
		case R.id.tiny:
			noteType[tiny] = isChecked ? CHECKED : CHECKED_NOT;
			break;
		case R.id.food:
			noteType[food] = isChecked ? CHECKED : CHECKED_NOT;
			break;
		// The radio being unchecked also fires this callback, but it is ignored. The radio that
		// becomes checked does all the work.
		case R.id.combine:
			
			if (isChecked) {
				setCustomerBoxClickable(true);
				setFrontBoxClickable(true);
				printAllAddition = true;
			}
			break;
		case R.id.part:
			 
			if (isChecked) {
				setCustomerBoxClickable(false);
				setFrontBoxClickable(false);
				printAllAddition = false;
			}
			break;
		}
	}

	/**
	 * 初始化
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Dialog.onCreate runs on the first show, so fields set before then, such as cancelViible,
		// take effect here.
		setContentView(layoutRes);
		customerBox = (CheckBox) findViewById(R.id.customer);
		// Listeners are attached before initPrintMode and loadUserChoose. Their setChecked calls
		// therefore pass through onCheckedChanged and keep noteType in step with the boxes.
		customerBox.setOnCheckedChangeListener(this);
		frontBox = (CheckBox) findViewById(R.id.front);
		frontBox.setOnCheckedChangeListener(this);
		customerBox.setOnCheckedChangeListener(this);
		frontBox.setOnCheckedChangeListener(this);
		totalBox = (CheckBox) findViewById(R.id.total);
		totalBox.setOnCheckedChangeListener(this);
		tinyBox = (CheckBox) findViewById(R.id.tiny);
		tinyBox.setOnCheckedChangeListener(this);
		foodBox = (CheckBox) findViewById(R.id.food);
		foodBox.setOnCheckedChangeListener(this);
		combineRadio = (RadioButton) findViewById(R.id.combine);
		combineRadio.setOnCheckedChangeListener(this);
		partRadio = (RadioButton) findViewById(R.id.part);
		partRadio.setOnCheckedChangeListener(this);

		confirmBtn = (Button) findViewById(R.id.confirm_btn);
		cancelBtn = (Button) findViewById(R.id.cancel_btn);
		confirmBtn.setText(confirmButtonText);
		cancelBtn.setText(cancelButtonText);
		cancelBtn.setVisibility(cancelViible ? View.VISIBLE : View.GONE);
		confirmBtn.setTextColor(0xFF1E90FF);
		cancelBtn.setTextColor(0xFF1E90FF);

		this.boundOnClickListener();
		// initPrintMode must run before loadUserChoose, because the options handler reads
		// printAllAddition to decide about the customer and front boxes.
		initPrintMode();
		loadUserChoose();
	}

	/**
	 * Takes effect only if called before the dialog is first shown, since onCreate reads it once.
	 */
	public void setCancelButtonVisible(boolean visible) {
		this.cancelViible = visible;
	}

}
