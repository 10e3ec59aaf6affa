/*
 * Base for the app's Robolectric tests. Before each test it resets the data folder, App's static
 * state and the stub server, and it stops the server afterwards. The static helpers drive screens
 * as a user would. They bridge the app's background threads by running the main looper until a
 * condition holds, and waitUntil underlies every toast, activity and dialog wait. login and
 * loginToMain chain these helpers to reach the main screen.
 */
package cn.zaldalio.hezhen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.zaldalio.hezhen.activity.LoginActivity;
import cn.zaldalio.hezhen.activity.MainActivity;
import cn.zaldalio.hezhen.app.App;
import cn.zaldalio.hezhen.db.DatabaseHelper;
import cn.zaldalio.hezhen.view.pulltorefresh.PullToRefreshListView;

import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/**
 * Runs the app as the host would: Robolectric creates App (App.onCreate), the stub web service
 * and receipt printer from stubs/ answer on this machine, and the app's data folder exists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabHostShadow.TabContent.class, TabHostShadow.EmbeddedActivities.class })
public abstract class AppTestBase {
	// Default staff login; the tests reach the main screen with it.
	public static final String PHONE = "13800000001";
	public static final String PASSWORD = "123456";
	// The same folder the app's DatabaseHelper uses, so startHost clears the app's own database
	// file.
	public static final String DATA_DIR = DatabaseHelper.DB_DIR;

	protected StubServer server;
	// Handed to the stub server as the folder where it writes printed receipts.
	protected File receiptDir = new File("target/receipts");

	@Before
	public void startHost() throws Exception {
		// On a phone the system creates the app's data folder; here the harness does.
		File dir = new File(DATA_DIR);
		dir.mkdirs();
		// Deleting the database means each test starts without data left by the previous one;
		// delete does nothing if the file is absent.
		new File(dir, "hezhen.db").delete();
		// These fields are static on App and outlive a single test, so they are reset here.
		App.currentActivities.clear();
		App.IS_RESTART = false;
		// Binds the default HTTP and printer ports. A test that replaces the service stops this
		// server and binds the same port itself.
		server = StubServer.start(StubServer.DEFAULT_HTTP_PORT, StubServer.DEFAULT_PRINTER_PORT, receiptDir);
	}

	@After
	public void stopHost() {
		server.stop();
	}

	/** Handles the main looper's messages until the condition holds (replies come from threads). */
	public static void waitUntil(BooleanSupplier condition) {
		// A 20 s limit; the assertion below fails the test once it is passed.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Posted main-thread work runs before each check, so results that threads post back
			// are delivered first.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			try {
				// The short sleep gives the app's worker threads time to finish and post.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for a toast with this text. */
	public static void waitForToast(String text) {
		waitUntil(() -> ShadowToast.showedToast(text));
	}

	/** Waits until the activity starts an activity of the given class, and returns its intent. */
	public static Intent waitForStarted(Activity from, Class<?> cls) {
		// A one-element array, because the lambda can only write through an effectively final
		// holder.
		Intent[] found = new Intent[1];
		waitUntil(() -> {
			// Only the head of the queue is inspected: if an intent of another class is queued
			// first, the wait times out.
			Intent next = shadowOf(from).peekNextStartedActivity();
			if (next != null && next.getComponent() != null
					&& next.getComponent().getClassName().equals(cls.getName())) {
				// peek left the intent queued, so get now removes the matching one.
				found[0] = shadowOf(from).getNextStartedActivity();
				return true;
			}
			return false;
		});
		return found[0];
	}

	/** Waits for a dialog that is showing, newer than the one given. */
	public static Dialog waitForDialog(Dialog previous) {
		Dialog[] found = new Dialog[1];
		waitUntil(() -> {
			// Only the latest dialog counts, so a dialog opened after the wanted one hides it from
			// this wait.
			Dialog d = ShadowDialog.getLatestDialog();
			found[0] = d;
			return d != null && d != previous && d.isShowing();
		});
		return found[0];
	}

	/** Waits for the newest showing dialog that matches (progress dialogs come and go). */
	public static Dialog waitForDialog(Predicate<Dialog> which) {
		Dialog[] found = new Dialog[1];
		waitUntil(() -> {
			// Keeps overwriting on each match, so the last matching dialog in show order wins.
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.isShowing() && which.test(d)) {
					found[0] = d;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Lets the app's threads and main looper run for a while, for checks that nothing happens. */
	public static void settle() {
		long end = System.currentTimeMillis() + 1500;
		// Always lasts at least 1.5 s, and keeps handling main-looper messages meanwhile.
		waitUntil(() -> System.currentTimeMillis() > end);
	}

	public static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	public static void click(View root, int id) {
		// Fails when the view has no click listener.
		assertTrue(root.findViewById(id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a tab of the main screen (R.id.channel1-4) and returns the activity the tab shows. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T openTab(MainActivity main, int channel, String tag) {
		click(main.getWindow().getDecorView(), channel);
		// Works through TabHostShadow: the manager returns the activity it started for this tag,
		// or null if that tab never showed.
		return (T) main.getLocalActivityManager().getActivity(tag);
	}

	/**
	 * A finger on a pull-to-refresh list: scrolls it to its top and drags down (reload), or to its
	 * end and drags up (more). Fails unless the pull started.
	 */
	public static void pullList(PullToRefreshListView list, boolean down) {
		// Child 1 is the ListView between the header and footer labels.
		ListView rows = (ListView) list.getChildAt(1);
		// -1 asks whether the list can still scroll towards its top, 1 towards its end.
		int end = down ? -1 : 1;
		while (rows.canScrollList(end)) {
			// Scrolls half a list height at a time until the edge is reached.
			rows.scrollListBy(end * rows.getHeight() / 2);
		}
		float y = list.getHeight() / 2f;
		// 200dp, well over the 60dp threshold; a pull down gives a positive dy, e.g. +600 px at
		// density 3.
		float dy = -end * 200 * list.getResources().getDisplayMetrics().density;
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		float[] at = { y, y + dy / 2, y + dy, y + dy };
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < actions.length; i++) {
			// The events go straight to the pull view at x 10, 50 ms apart. Only DOWN and UP
			// matter to the pull logic, and the moves reach the ListView.
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, actions[i], 10, at[i], 0));
		}
		// The header (child 0) or footer (child 2) becomes visible as soon as the pull is
		// recognised, before any reply.
		assertTrue("no pull started", list.getChildAt(down ? 0 : 2).getVisibility() == View.VISIBLE);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the launcher screen as the system would, and logs in as the given staff member. */
	public static ActivityController<LoginActivity> login(String phone, String password) {
		// setup runs create through resume, as a launch would.
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity activity = controller.get();
		View root = activity.getWindow().getDecorView();
		type(root, R.id.txtPhone, phone);
		type(root, R.id.txtPassword, password);
		// Returns right after the click. The reply arrives later on the main looper, so callers
		// must wait for its effects.
		click(root, R.id.btnLogin);
		return controller;
	}

	/** Logs in as the default staff member and opens the main screen it starts. */
	public static ActivityController<MainActivity> loginToMain() {
		LoginActivity login = login(PHONE, PASSWORD).get();
		Intent main = waitForStarted(login, MainActivity.class);
		// Starts MainActivity with the intent the login screen sent, as the system would.
		return Robolectric.buildActivity(MainActivity.class, main).setup();
	}
}
