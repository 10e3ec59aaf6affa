/*
 * Tests of the login area: password login and its refusals, failing server calls, the remembered
 * password, the agreement page, SMS-code login, the update check, and the main screen's tabs and
 * exit choices. Each runs against the stub server from AppTestBase.
 * failedCallsShowTheErrorAndEndTheirThread replaces that server with its own HTTP server on the
 * same port to produce error replies.
 */
package cn.zaldalio.hezhen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.zaldalio.hezhen.AppTestBase;
import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.app.App;
import cn.zaldalio.hezhen.db.MessageDao;
import cn.zaldalio.hezhen.net.ServerQueryThread;
import cn.zaldalio.hezhen.service.KeepService;
import cn.zaldalio.hezhen.service.StartJPushReceiver;
import cn.zaldalio.hezhen.view.InfoDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

public class LoginJobsTest extends AppTestBase {

	private static View root(android.app.Activity activity) {
		return activity.getWindow().getDecorView();
	}

	@Test
	public void loginWithPasswordOpensMainFillsSessionAndTagsPush() {
		LoginActivity login = login(PHONE, PASSWORD).get();
		waitForStarted(login, MainActivity.class);
		// The login screen finishes itself once the main screen starts.
		assertTrue(login.isFinishing());
		assertEquals(PHONE, App.Global.getUserId());
		// The session is filled from the login reply: shop, city and staff name.
		assertEquals("1001", App.Global.getShopId());
		assertEquals("jinan", App.Global.getCity());
		assertEquals("小张", App.Global.getUserName());
		// Message reminders are on in the bundled database: push is resumed and tagged.
		assertFalse(JPushInterface.isPushStopped(login));
		assertEquals(PHONE, JPushInterface.alias);
		// One tag for the shop within its city and one for the city.
		assertEquals(new HashSet<String>(Arrays.asList("shop_jinan_1001", "reg_jinan")), JPushInterface.tags);
	}

	@Test
	public void loginRefusalsShowTheirMessageAndStay() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(root(login), R.id.btnLogin);
		// Empty fields are refused before any server call, so the toast is checked at once.
		assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
		type(root(login), R.id.txtPhone, PHONE);
		click(root(login), R.id.btnLogin);
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

		type(root(login), R.id.txtPassword, "wrong");
		click(root(login), R.id.btnLogin);
		// The server's refusal arrives asynchronously, hence the wait.
		waitForToast("密码错误");
		assertNull(shadowOf(login).getNextStartedActivity());
		// A refused login leaves the session user empty.
		assertEquals("", App.Global.getUserId());
	}

	@Test
	public void failedCallsShowTheErrorAndEndTheirThread() throws Exception {
		String error = RuntimeEnvironment.getApplication().getString(R.string.process_error);
		// True once no ServerQueryThread is alive, whatever the outcome of its call.
		BooleanSupplier ended = () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof ServerQueryThread);
		MainActivity main = loginToMain().get();
		// The shop's host can't be found.
		App.Global.setCity("offline");
		// Clears earlier toasts, so the wait below sees only the error from this call.
		ShadowToast.reset();
		// Opening the reservation tab starts its load at once.
		ReservationActivity r = openTab(main, R.id.channel2, MainActivity.TAB_TAG_RESERVATION);
		waitUntil(ended);
		waitForToast(error);
		// No service at all.
		App.Global.setCity("jinan");
		// With the stub stopped nothing listens on the port, so the login call cannot connect.
		server.stop();
		ShadowToast.reset();
		login(PHONE, PASSWORD);
		waitUntil(ended);
		waitForToast(error);
		// A service that answers 500 to every try, then 200 with a reply that holds no object.
		int[] status = { 500 };
		// Binds the stub's address and port, which are free since the stop above; the stub.address
		// property overrides the address.
		HttpServer fake = HttpServer.create(new InetSocketAddress(
				InetAddress.getByName(System.getProperty("stub.address", "127.0.0.1")), StubServer.DEFAULT_HTTP_PORT), 0);
		// Every reply is the 2-byte body [] with whatever status is current.
		fake.createContext("/", ex -> { ex.sendResponseHeaders(status[0], 2); ex.getResponseBody().write("[]".getBytes()); ex.close(); });
		fake.start();
		ShadowToast.reset();
		login(PHONE, PASSWORD);
		waitUntil(ended);
		waitForToast(error);
		// Now a 200, but [] is an array, not the object the app expects.
		status[0] = 200;
		ShadowToast.reset();
		// A pull down on the reservation list opened earlier makes a fresh call against this
		// server.
		pullList(r.confirmedListView, true);
		waitUntil(ended);
		waitForToast(error);
		// Stops at once so the port is free for the next test's stub.
		fake.stop(0);
	}

	@Test
	public void rememberedPasswordIsFilledInOnlyWhileTicked() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((CheckBox) root(login).findViewById(R.id.rememberPassword)).setChecked(true);
		type(root(login), R.id.txtPhone, PHONE);
		type(root(login), R.id.txtPassword, PASSWORD);
		// Logging in with the box ticked stores both the phone and the password.
		click(root(login), R.id.btnLogin);
		waitForStarted(login, MainActivity.class);

		LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(PHONE, ((EditText) root(next).findViewById(R.id.txtPhone)).getText().toString());
		assertEquals(PASSWORD, ((EditText) root(next).findViewById(R.id.txtPassword)).getText().toString());

		((CheckBox) root(next).findViewById(R.id.rememberPassword)).setChecked(false);
		// Logs in again with the box now unticked; the fields still hold the remembered values.
		click(root(next), R.id.btnLogin);
		waitForStarted(next, MainActivity.class);
		LoginActivity third = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(PHONE, ((EditText) root(third).findViewById(R.id.txtPhone)).getText().toString());
		// Unticked, the phone is still remembered but the password is cleared.
		assertEquals("", ((EditText) root(third).findViewById(R.id.txtPassword)).getText().toString());
	}

	@Test
	public void agreementOpensFromLoginAndSmsScreens() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(root(login), R.id.lblProtocol);
		// The agreement opens in a dialog that holds a WebView.
		Dialog page = waitForDialog(d -> findWebView(d.getWindow().getDecorView()) != null);
		WebView web = findWebView(page.getWindow().getDecorView());
		assertEquals("http://lhoba.api.example:7003/agreement.html", shadowOf(web).getLastLoadedUrl());
		// Dismissed so the second lookup cannot find this dialog again.
		page.dismiss();

		click(root(login), R.id.lblPassword);
		Intent sms = waitForStarted(login, PasswordActivity.class);
		PasswordActivity password = Robolectric.buildActivity(PasswordActivity.class, sms).setup().get();
		click(root(password), R.id.lblProtocol);
		// Must be a new dialog, not the one already dismissed.
		waitForDialog(d -> d != page && findWebView(d.getWindow().getDecorView()) != null);
	}

	private static WebView findWebView(View v) {
		// A depth-first search of the view tree that returns the first WebView found, or null.
		if (v instanceof WebView) {
			return (WebView) v;
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				WebView w = findWebView(g.getChildAt(i));
				if (w != null) {
					return w;
				}
			}
		}
		return null;
	}

	@Test
	public void smsCodeLoginChecksCodeAndPasswordsThenSetsTheNewPassword() {
		PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class).setup().get();
		View root = root(screen);
		type(root, R.id.txtPhone, PHONE);
		click(root, R.id.btnMCode);
		// The code button disables itself once the request has gone out.
		waitUntil(() -> !screen.btnMCode.isEnabled());

		click(root, R.id.btnSubmit);
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		// The code comes by SMS, not in the reply, and the service checks it.
		type(root, R.id.txtMCode, "0");
		type(root, R.id.txtPassword, "888888");
		type(root, R.id.txtConfirmPass, "888888");
		click(root, R.id.btnSubmit);
		waitForToast("验证码错误");
		// The stub records the code it sent to this phone.
		type(root, R.id.txtMCode, server.sentCode(PHONE));
		type(root, R.id.txtConfirmPass, "888889");
		click(root, R.id.btnSubmit);
		// A password mismatch is caught on the device before any call.
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());

		type(root, R.id.txtConfirmPass, "888888");
		click(root, R.id.btnSubmit);
		waitForStarted(screen, MainActivity.class);
		// An SMS login fills the session just as a password login does.
		assertEquals("1001", App.Global.getShopId());

		// The new password now works for an ordinary login.
		LoginActivity login = login(PHONE, "888888").get();
		waitForStarted(login, MainActivity.class);
	}

	@Test
	public void updateCheckAsksOnlyForANewerVersionAndHandsTheApkToTheInstaller() {
		Application app = RuntimeEnvironment.getApplication();
		// Same version as the app: nothing is asked.
		Robolectric.buildActivity(LoginActivity.class).setup();
		settle();
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof InfoDialog));

		// Wi-Fi only, and no Wi-Fi: nothing is even asked of the service.
		server.release("2", "修复了若干问题");
		// The Wi-Fi-only switch is written to the database the login screen reads.
		new MessageDao(app).setWifiDownload(true);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.DISCONNECTED));
		Robolectric.buildActivity(LoginActivity.class).setup();
		settle();
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof InfoDialog));

		new MessageDao(app).setWifiDownload(false);
		Robolectric.buildActivity(LoginActivity.class).setup();
		Dialog ask = waitForDialog(d -> d instanceof InfoDialog);
		assertEquals("修复了若干问题", ((TextView) ask.findViewById(R.id.lblContent)).getText().toString());
		// Confirming starts the download, after which the app hands the file to the system
		// installer.
		ask.findViewById(R.id.confirm_btn).performClick();
		// Started from the application context, so it is read from the application's shadow, not
		// the activity's.
		waitUntil(() -> {
			Intent next = shadowOf(app).peekNextStartedActivity();
			return next != null && Intent.ACTION_VIEW.equals(next.getAction());
		});
		Intent install = shadowOf(app).getNextStartedActivity();
		// The MIME type of an Android package file.
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void mainScreenTabsAndExitChoices() {
		MainActivity main = loginToMain().get();
		View root = root(main);
		click(root, R.id.channel2);
		assertEquals(MainActivity.TAB_TAG_RESERVATION, main.getTabHost().getCurrentTabTag());
		// Only the selected tab's label takes COLOR_SELECTED; the others switch back to
		// COLOR_NORMAL.
		assertEquals(MainActivity.COLOR_SELECTED, ((TextView) root.findViewById(R.id.lblMenu2)).getCurrentTextColor());
		assertEquals(MainActivity.COLOR_NORMAL, ((TextView) root.findViewById(R.id.lblMenu1)).getCurrentTextColor());
		click(root, R.id.channel3);
		assertEquals(MainActivity.TAB_TAG_COUPON, main.getTabHost().getCurrentTabTag());
		click(root, R.id.channel4);
		assertEquals(MainActivity.TAB_TAG_MESSAGE, main.getTabHost().getCurrentTabTag());
		click(root, R.id.channel1);
		assertEquals(MainActivity.TAB_TAG_ORDER, main.getTabHost().getCurrentTabTag());

		// Back, then 后台运行: the task goes back, the keep service and the tick receiver start.
		Application app = RuntimeEnvironment.getApplication();
		// Back on the main screen opens a choice instead of closing it.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog exit = waitForDialog(d -> d instanceof InfoDialog);
		exit.findViewById(R.id.confirm_btn).performClick();
		// Background mode sets App's static restart flag, which startHost clears for the next
		// test.
		assertTrue(App.IS_RESTART);
		assertEquals(KeepService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Push is stopped by hand to show that the tick receiver resumes it.
		JPushInterface.stopPush(app);
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(JPushInterface.isPushStopped(app));
		assertTrue(shadowOf(app).getRegisteredReceivers().stream()
				.anyMatch(w -> w.broadcastReceiver instanceof StartJPushReceiver));

		// The next launch skips the login form.
		LoginActivity relaunch = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitForStarted(relaunch, MainActivity.class);

		// Back, then 直接退出: every activity closes and the keep service stops.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog exit2 = waitForDialog(d -> d != exit && d instanceof InfoDialog);
		// cancel_btn is the direct-exit choice.
		exit2.findViewById(R.id.cancel_btn).performClick();
		assertFalse(App.IS_RESTART);
		// Both the main screen and the relaunched login screen finish, because every tracked
		// activity is closed.
		assertTrue(main.isFinishing());
		assertTrue(relaunch.isFinishing());
		assertEquals(KeepService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
