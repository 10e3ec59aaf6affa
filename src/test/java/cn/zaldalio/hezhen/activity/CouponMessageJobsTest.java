/*
 * End-to-end tests for coupon redemption, paged redemption history, pushed messages, the settings
 * switches and the crash handler, each driven through the screens against the stub server. The
 * static helpers are shared: push sends the push library's broadcast, stored reads the message
 * table, infoDialog and updateAsked find InfoDialogs by their text, and setWifi changes what the
 * connectivity service reports. ProcessEnds makes killProcess end the calling thread, so the crash
 * handler never runs past it.
 */
package cn.zaldalio.hezhen.activity;

import static cn.zaldalio.hezhen.activity.ReservationJobsTest.column;
import static cn.zaldalio.hezhen.activity.ReservationJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;
import cn.zaldalio.hezhen.AppTestBase;
import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.db.MessageDao;
import cn.zaldalio.hezhen.model.ValueRecord;
import cn.zaldalio.hezhen.view.InfoDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Issue 13: redeem a coupon, redemption history, messages, settings, crash report. */
public class CouponMessageJobsTest extends AppTestBase {

	/** The push SDK's broadcast of a custom message, as it reaches the app. */
	static void push(String title, String message) {
		Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
		intent.addCategory("cn.zaldalio.hezhen");
		intent.putExtra(JPushInterface.EXTRA_TITLE, title);
		intent.putExtra(JPushInterface.EXTRA_MESSAGE, message);
		// Sent to the whole application; the idle below delivers it before the caller checks
		// anything.
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<ValueRecord> stored(String phone) {
		// A fresh DAO on every call, so the check reads what the app has actually written.
		return new MessageDao(RuntimeEnvironment.getApplication()).getMessages(phone);
	}

	static Dialog infoDialog(String message) {
		// Matches on the content text because several InfoDialogs may be showing at once.
		return waitForDialog(d -> d instanceof InfoDialog && d.isShowing()
				&& message.equals(text(d.getWindow().getDecorView(), R.id.lblContent)));
	}

	@Test
	public void redeemCouponShowsAnswerAndRefusesItAgain() {
		CouponActivity c = openTab(loginToMain().get(), R.id.channel3, MainActivity.TAB_TAG_COUPON);
		View root = c.getWindow().getDecorView();
		// Blank input is refused on the device: the toast is checked straight after the click,
		// with no wait.
		type(root, R.id.txtCouponNo, "  ");
		click(root, R.id.btnExchange);
		assertTrue(ShadowToast.showedToast("请输入兑换券号"));

		type(root, R.id.txtCouponNo, "EX1002");
		click(root, R.id.btnExchange);
		waitForToast("兑换成功，赠送趵突泉啤酒");
		// A successful redemption clears the field; the refusal below leaves it filled.
		assertEquals("", c.txtCouponNo.getText().toString());
		type(root, R.id.txtCouponNo, "EX1002");
		click(root, R.id.btnExchange);
		waitForToast("该兑换券已兑换");
		assertEquals("EX1002", c.txtCouponNo.getText().toString());
		// another shop's coupon
		type(root, R.id.txtCouponNo, "EX2001");
		click(root, R.id.btnExchange);
		// The stub knows this coupon but not for the logged-in shop, so the reply is "does not
		// exist".
		waitForToast("兑换券不存在");
	}

	@Test
	public void historyListsRedemptionJustMadeFirstAndPages() {
		CouponActivity c = openTab(loginToMain().get(), R.id.channel3, MainActivity.TAB_TAG_COUPON);
		View root = c.getWindow().getDecorView();
		type(root, R.id.txtCouponNo, "EX1001");
		click(root, R.id.btnExchange);
		waitForToast("兑换成功，赠送拍黄瓜");
		click(root, R.id.lblMenu);
		click(c.popupView, R.id.lblExchange);
		CouponHistoryActivity h = Robolectric.buildActivity(CouponHistoryActivity.class,
				waitForStarted(c, CouponHistoryActivity.class)).setup().get();
		// The first page holds 10 rows, and the redemption just made is row 0.
		waitUntil(() -> h.adapter.getCount() == 10);
		View first = h.adapter.getView(0, null, null);
		assertEquals("券号：EX1001", text(first, R.id.lblVoucherNum));
		assertEquals("兑换人：13900000002", text(first, R.id.lblPerson));
		// The time begins with today's date, so the entry was created by the call above.
		assertTrue(text(first, R.id.lblTime).startsWith("兑换时间：" + LocalDate.now() + " "));
		assertEquals("积分兑换赠菜：拍黄瓜", text(first, R.id.lblContent));
		assertEquals("券号：EX1003", text(h.adapter.getView(1, null, null), R.id.lblVoucherNum));
		// A pull up loads the next page: 3 more rows make 13.
		pullList(h.listView, false);
		waitUntil(() -> h.adapter.getCount() == 13);
		pullList(h.listView, false);
		// A pull past the last page brings no rows, and the list keeps its 13.
		waitForToast("未查询到相关数据");
		assertEquals(13, h.adapter.getCount());
		// A pull down reloads from page one and replaces the rows, giving 10 again.
		pullList(h.listView, true);
		waitUntil(() -> h.adapter.getCount() == 10);
		assertTrue(column(h.adapter, R.id.lblVoucherNum).startsWith("券号：EX1001|"));
	}

	@Test
	public void pushedMessagesListedNewestFirstThenReadDeleteAndClear() {
		// A second user logs in first, so the message pushed now is stored for that user and must
		// not show for PHONE.
		login("13800000002", PASSWORD);
		waitUntil(() -> "13800000002".equals(cn.zaldalio.hezhen.app.App.Global.getUserId()));
		push("李四的消息", "不应显示");
		MainActivity main = loginToMain().get();
		push("新订单", "A01 下单");
		push("预约提醒", "7001 今晚18:00");
		MyMessageActivity m = openTab(main, R.id.channel4, MainActivity.TAB_TAG_MESSAGE);
		// Newest first: the later push is row 0.
		assertEquals("预约提醒|新订单", column(m.adapter, R.id.lblTitle));
		assertEquals("未读|未读", column(m.adapter, R.id.lblStatus));

		ListView list = m.findViewById(R.id.lstMessage);
		// Row 0 is the newest message.
		list.performItemClick(null, 0, 0);
		Dialog shown = waitForDialog(d -> d.isShowing() && d.findViewById(R.id.btnRead) != null);
		assertEquals("7001 今晚18:00", text(shown.getWindow().getDecorView(), R.id.lblContent));
		click(shown.getWindow().getDecorView(), R.id.btnRead);
		assertEquals("已读|未读", column(m.adapter, R.id.lblStatus));
		// The read flag is stored as the string "1"; the DAO also returns the newest message
		// first.
		assertEquals("1", stored(PHONE).get(0).getReadStatus());

		// Deletes row 1, the older message; the click only opens a confirmation.
		assertTrue(m.adapter.getView(1, null, list).findViewById(R.id.lblDel).performClick());
		click(infoDialog("确定要删除这条消息吗？").getWindow().getDecorView(), R.id.confirm_btn);
		assertEquals("预约提醒", column(m.adapter, R.id.lblTitle));
		assertEquals(1, stored(PHONE).size());

		click(m.getWindow().getDecorView(), R.id.lblClear);
		click(infoDialog("确定要清空所有消息吗？").getWindow().getDecorView(), R.id.confirm_btn);
		assertEquals(0, m.adapter.getCount());
		assertEquals(0, stored(PHONE).size());
		// Clearing removes only PHONE's messages; the second user's message stays.
		assertEquals(1, stored("13800000002").size());
		click(m.getWindow().getDecorView(), R.id.lblClear);
		// With nothing to clear, no confirmation is asked; a notice says there are no messages.
		Dialog none = ShadowDialog.getLatestDialog();
		assertEquals("暂无消息", text(none.getWindow().getDecorView(), R.id.lblContent));
	}

	static void setWifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Registers Wi-Fi as connected or disconnected; the update check reads this.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected));
	}

	static boolean updateAsked() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Picks out the update prompt by its title, since other InfoDialogs may be showing.
			if (d instanceof InfoDialog && d.isShowing()
					&& "版本更新".equals(text(d.getWindow().getDecorView(), R.id.lblTitle1))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void settingsSwitchesChangeWhatLoginAndUpdateCheckRead() {
		Context app = RuntimeEnvironment.getApplication();
		CouponActivity c = openTab(loginToMain().get(), R.id.channel3, MainActivity.TAB_TAG_COUPON);
		assertFalse(JPushInterface.isPushStopped(app));
		// Login with reminders on sets the push alias to the logged-in phone.
		assertEquals(PHONE, JPushInterface.alias);
		click(c.getWindow().getDecorView(), R.id.lblMenu);
		click(c.popupView, R.id.lblSet);
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class,
				waitForStarted(c, SettingActivity.class)).setup().get();
		CheckBox remind = s.findViewById(R.id.chkMsgRemind);
		CheckBox wifiOnly = s.findViewById(R.id.chkWifiDownload);
		assertTrue(remind.isChecked());
		assertFalse(wifiOnly.isChecked());
		// Each click saves at once; the DAO below reads the change without the screen being
		// closed.
		remind.performClick();
		wifiOnly.performClick();
		MessageDao dao = new MessageDao(app);
		assertFalse(dao.isMsgRemind());
		assertTrue(dao.isWifiDownload());
		dao.closeDb();
		// A new settings screen shows the stored values, not the defaults.
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertFalse(((CheckBox) again.findViewById(R.id.chkMsgRemind)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.chkWifiDownload)).isChecked());

		// The next start of the app: App.onCreate has stopped push, a new release is out, no wifi.
		JPushInterface.stopPush(app);
		JPushInterface.alias = null;
		// The stub now offers version 2, newer than the app's.
		server.release("2", "修复若干问题");
		setWifi(false);
		// Login reads the stored reminder switch, so push stays stopped and no alias is set.
		waitForStarted(login(PHONE, PASSWORD).get(), MainActivity.class);
		assertTrue(JPushInterface.isPushStopped(app));
		assertNull(JPushInterface.alias);
		// Gives the update check time to run; with Wi-Fi-only on and no Wi-Fi, no prompt must
		// appear.
		settle();
		assertFalse(updateAsked());
		setWifi(true);
		// A fresh login screen runs the check again, now on Wi-Fi.
		Robolectric.buildActivity(LoginActivity.class).setup();
		waitUntil(CouponMessageJobsTest::updateAsked);
	}

	/** On a phone, killProcess of the app's own process does not return: the process ends there. */
	@Implements(android.os.Process.class)
	public static class ProcessEnds extends ShadowProcess {
		@Implementation
		protected static void killProcess(int pid) {
			ShadowProcess.killProcess(pid);
			// ThreadDeath unwinds the thread that called killProcess, so code after that call
			// never runs, as on a device.
			throw new ThreadDeath();
		}
	}

	@Test
	@Config(shadows = ProcessEnds.class)
	public void uncaughtExceptionShowsToastAndWritesCrashLog() throws Exception {
		// The crash log is written to external storage only while it reports as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File("/sdcard/hezhen");
		// Logs already present are excluded, so earlier runs do not change the count.
		List<String> before = dir.exists() ? Arrays.asList(dir.list()) : Arrays.asList();
		Thread worker = new Thread(() -> {
			// Thrown on its own thread so it reaches the app's default uncaught-exception handler
			// and not JUnit.
			throw new IllegalStateException("测试崩溃", new ArithmeticException("除以零"));
		}, "worker");
		worker.start();
		worker.join(20000);
		assertFalse(worker.isAlive());
		// The handler kills its own process after reporting.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		waitForToast("很抱歉,程序出现异常,正在生成错误报告，请稍等...");

		// Only files named crash-, then digits and dashes, then .log, that are new in this run.
		File[] logs = dir.listFiles((d, name) -> name.matches("crash-[-0-9]+\\.log") && !before.contains(name));
		assertEquals(1, logs.length);
		String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
		// Removed so a rerun finds exactly one new log again.
		logs[0].delete();
		// The log holds key=value lines for the app version and device fields, then the stack
		// trace with its cause.
		assertTrue(log.contains("versionCode=1\n"));
		assertTrue(log.contains("MODEL="));
		assertTrue(log.contains("java.lang.IllegalStateException: 测试崩溃"));
		assertTrue(log.contains("Caused by: java.lang.ArithmeticException: 除以零"));
	}
}
