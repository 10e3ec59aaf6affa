/*
 * Fetches the cash coupon list through the wsCashCouponList web method and turns the reply into
 * CashCoupon records for a screen. execute starts a ServerQueryThread with this handler, and the
 * base handleMessage then calls handleResult. handleResult reads the first JSON object, maps each
 * entry of its lists array to a CashCoupon and hands the list to the OnPushDataListener. That
 * listener must be set with setListener before execute, because the list is pushed without a null
 * check.
 */
package cn.zaldalio.hezhen.handler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.app.App;
import cn.zaldalio.hezhen.app.App.WsMethod;
import cn.zaldalio.hezhen.model.CashCoupon;
import cn.zaldalio.hezhen.net.ServerQueryThread;
import cn.zaldalio.hezhen.util.AppHelper;
import cn.zaldalio.hezhen.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//wsCashCouponList
public class CashCouponListHandler extends WsHandler {

	/**
	 * The superclass constructor already stores context and params. The list passed here is the
	 * one addParam appends to and buildParams reads, so a null list makes buildQueryString return
	 * an empty string.
	 */
	public CashCouponListHandler(Context context, List params) {
		super(context, WsMethod.wsCashCouponList, params);
		this.context = context;
		this.params = params;
	}

	@SuppressLint("CommitPrefEdits")
	@Override
	public void handleResult(Message msg) {
		// 返回JSONArray格式对象
		JSONArray jsonArray; // 第一层跟
		
		try {
			List recordList = new ArrayList(); // 新的列表对象，用来存储返回的代金券记录

			JSONObject json = JsonUtils.firstJSONObject(msg.obj); // 解析 JSONArray
																// 方式后得到第一个JSONObject

			if (json == null) {
				AppHelper.showToast(this.context, this.context.getResources().getString(R.string.process_error)); // 服务器数据异常
				// Returns without calling the listener, so the screen gets no list at all for an
				// unreadable reply.
				return;
			}

			// getInt throws when result is missing or not numeric, which lands in the catch and
			// skips the listener. Any positive value counts as success, so 2 is accepted as well
			// as 1.
			if (json.getInt("result") > 0) {

				// 解析JSONArray格式对象，这里的JSONArray是{}中的一维数组
				jsonArray = JsonUtils.optJSONArray(json, "lists", null);

				if (jsonArray != null) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject rec = jsonArray.getJSONObject(i);

						CashCoupon record = new CashCoupon();
						// Every text field falls back to an empty string when its key is absent.
						record.setBeginDate(JsonUtils.optString(rec, "begindate", ""));
						record.setCashCouponName(JsonUtils.optString(rec, "cashcouponname", ""));
						record.setCashCouponType(JsonUtils.optString(rec, "cashcoupontype", ""));
						record.setCity(JsonUtils.optString(rec, "city", ""));
						record.setCreated(JsonUtils.optString(rec, "created", ""));
						record.setDisp(JsonUtils.optString(rec, "disp", ""));
						record.setEndDate(JsonUtils.optString(rec, "enddate", ""));
						String facevalue = JsonUtils.optString(rec, "facevalue", "");
						// Drops a trailing .0 so a whole value shows without decimals: 20.0
						// becomes 20, while 20.5 stays as it is.
						if (facevalue.endsWith(".0")) {
							facevalue = facevalue.replace(".0", "");
						}
						record.setFaceValue(facevalue);
						record.setMinAmount(JsonUtils.optString(rec, "minamount", ""));
						// A missing nousestatus defaults to 1, unlike the other fields.
						record.setNoUseStatus(JsonUtils.optString(rec, "nousestatus", "1"));
						record.setPassCode(JsonUtils.optString(rec, "passcode", ""));
						record.setShopId(JsonUtils.optString(rec, "shopid", ""));
						record.setShopName(JsonUtils.optString(rec, "shopname", ""));

						recordList.add(record);
					}
				} else {
					// Without a lists array the server's info text is shown, or the no-data text
					// when info is absent. An empty list is still pushed below.
					App.showToastMessage(JsonUtils.optString(json, "info", this.context.getResources().getString(R.string.data_nothing_info)));
				}
			} else {
				// A result of zero or less also ends with an empty list pushed to the listener.
				App.showToastMessage(this.context.getResources().getString(R.string.data_nothing_info)); // 未获取到数据
			}

			// 把数据推回给窗口处理
			this.listener.onPushDataEvent(recordList);
		} catch (JSONException e) {
			// A malformed entry aborts the whole loop: the records parsed so far are dropped and
			// the listener is not called.
			AppHelper.showToast(this.context, e.getMessage());
		}

	}

	@Override
	public void execute() {
		ServerQueryThread queryThread = new ServerQueryThread(this);
		queryThread.startQuery(this.context, this.wsMethod, buildParams(), "", this.context.getResources().getString(R.string.get_date_info),
				0);
	}

}
