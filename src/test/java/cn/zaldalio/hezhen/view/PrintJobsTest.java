/*
 * Tests printing: the print dialog opened on a confirmed order row, the printer address settings
 * and the print preview image. Each print test logs in, saves a printer address, opens
 * OrderActivity directly and taps the print label on the matching row. The dialog is used only
 * after the shop's receipt types arrive and tick totalBox. Receipts the server accepted are read
 * back from the files it recorded. Failure cases point at a port with no listener or at a socket
 * that reads the job and closes without replying.
 */
package cn.zaldalio.hezhen.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.zaldalio.hezhen.AppTestBase;
import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.activity.MainActivity;
import cn.zaldalio.hezhen.activity.OrderActivity;
import cn.zaldalio.hezhen.activity.PrintActivity;
import cn.zaldalio.hezhen.activity.PrintConfigActivity;
import cn.zaldalio.hezhen.model.InfoRecord;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** 打印: PrintDialog on a confirmed row of the orders screen, the printer settings, the print preview. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintJobsTest extends AppTestBase {
	/** Where this run's printer stand-in listens. */
	static final String PRINTER = System.getProperty("stub.address", "127.0.0.1");

	/**
	 * Kept so a test can wait for the settings screen started from it after a failed print.
	 */
	private OrderActivity orders;

	private static PrintConfigActivity savePrinter(String ip, String port) {
		// A save only types both fields and taps confirm; callers judge success by isFinishing or
		// the stored preferences.
		PrintConfigActivity config = Robolectric.buildActivity(PrintConfigActivity.class).setup().get();
		View root = config.getWindow().getDecorView();
		type(root, R.id.hostIp, ip);
		type(root, R.id.hostPoint, port);
		click(root, R.id.confirmConfig);
		return config;
	}

	/** Logs in, saves the printer, opens the orders screen and taps 打印 on a confirmed row. */
	private PrintDialog tapPrint(String phone, String password, String port, String carteid, String addition) {
		// The login is followed through to MainActivity before the printer is saved or orders
		// opened.
		waitForStarted(login(phone, password).get(), MainActivity.class);
		savePrinter(PRINTER, port);
		orders = Robolectric.buildActivity(OrderActivity.class).setup().get();
		// lstOrder is a container whose second child is the list.
		ListView list = (ListView) ((ViewGroup) orders.findViewById(R.id.lstOrder)).getChildAt(1);
		// A one-element array lets the lambda store the position it finds.
		int[] at = { -1 };
		waitUntil(() -> {
			// The last match wins; at[0] stays -1 until the row loads, so waitUntil keeps polling.
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				InfoRecord row = (InfoRecord) list.getAdapter().getItem(i);
				if (row.getCarteId().equals(carteid) && row.getAddition().equals(addition)) {
					at[0] = i;
				}
			}
			return at[0] >= 0;
		});
		// The row is bound with the real list as parent before its print label is tapped.
		list.getAdapter().getView(at[0], null, list).findViewById(R.id.lblPrinter).performClick();
		PrintDialog dialog = (PrintDialog) waitForDialog(d -> d instanceof PrintDialog);
		// Options read before totalBox is ticked would show the dialog's opening state.
		waitUntil(() -> dialog.totalBox.isChecked());
		return dialog;
	}

	private static String receipt(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void printTheWholeCarteOfAConfirmedRow() throws Exception {
		// Shop 2001 enables 总单, 小票 and 厨房单 ("2,3,4").
		PrintDialog dialog = tapPrint("13800000003", "654321", "30000", "6002", "0");
		// Types the shop doesn't enable are hidden; the enabled ones start ticked, and a whole
		// carte opens in combined mode.
		assertEquals(View.GONE, dialog.customerBox.getVisibility());
		assertEquals(View.GONE, dialog.frontBox.getVisibility());
		assertTrue(dialog.tinyBox.isChecked() && dialog.foodBox.isChecked() && dialog.combineRadio.isChecked());

		click(dialog.getWindow().getDecorView(), R.id.confirm_btn);
		// A queued job closes the dialog and produces exactly one receipt.
		waitForToast("已成功添加到打印队列。");
		assertFalse(dialog.isShowing());
		assertEquals(1, server.receipts().size());
		String text = receipt(server.receipts().get(0));
		assertTrue(text, text.contains("单号：NO.2001-6002（整单）"));
		assertTrue(text, text.contains("海鲜大咖") && text.contains("鲅鱼水饺") && text.contains("金额：￥284.0"));
		assertTrue(text, text.contains("【总单】") && text.contains("【小单】") && text.contains("【厨房单】"));
		// The customer copy is not among the shop's types, so it must not print.
		assertFalse(text, text.contains("【客户联】"));
		assertTrue(text, text.contains("打印人：王五 (13800000003)"));
	}

	@Test
	public void aWholeOrderOpensInWholeOrderMode() {
		waitForStarted(login(PHONE, PASSWORD).get(), MainActivity.class);
		PrintDialog dialog = new PrintDialog(Robolectric.buildActivity(PrintConfigActivity.class).setup().get(), "5014", "0", "9");
		dialog.show();
		// As it opens, before the shop's receipt types arrive.
		assertTrue(dialog.combineRadio.isChecked() && !dialog.partRadio.isChecked() && dialog.customerBox.isClickable());
		// Dismissed only once the types have arrived.
		waitUntil(() -> dialog.totalBox.isChecked());
		dialog.dismiss();
	}

	@Test
	public void anAdditionPrintsOnlyItselfAndNeedsOneReceiptType() throws Exception {
		PrintDialog dialog = tapPrint(PHONE, PASSWORD, "30000", "5015", "1");
		// An addition forces part mode; whole-order and the customer and front copies are locked
		// off.
		assertTrue(dialog.partRadio.isChecked());
		assertFalse(dialog.combineRadio.isClickable());
		assertFalse(dialog.customerBox.isChecked() || dialog.customerBox.isClickable());
		assertFalse(dialog.frontBox.isChecked() || dialog.frontBox.isClickable());

		View root = dialog.getWindow().getDecorView();
		// Unticks the three types that start ticked, leaving none.
		dialog.totalBox.performClick();
		dialog.tinyBox.performClick();
		dialog.foodBox.performClick();
		click(root, R.id.confirm_btn);
		waitForToast("小票类型至少要选择一个");
		// With no type chosen nothing is sent and the dialog stays open.
		settle();
		assertTrue(dialog.isShowing());
		assertTrue(server.receipts().isEmpty());

		// Ticking one type back is enough to print.
		dialog.tinyBox.performClick();
		click(root, R.id.confirm_btn);
		waitForToast("已成功添加到打印队列。");
		String text = receipt(server.receipts().get(0));
		// The receipt carries only the addition's dishes and none of the first order's.
		assertTrue(text, text.contains("单号：NO.1001-5015-1（第1次加菜）") && text.contains("趵突泉啤酒"));
		assertFalse(text, text.contains("清蒸鲈鱼") || text.contains("【总单】") || text.contains("【前台联】"));
	}

	@Test
	public void noPrinterAtTheAddressSaysSoAndOpensTheSettings() {
		// With no printer at this port, the connection fails.
		PrintDialog dialog = tapPrint("13800000003", "654321", "30001", "6002", "0");
		click(dialog.getWindow().getDecorView(), R.id.confirm_btn);
		waitForToast("无法连接打印机，请确认连接设置。");
		// On failure the settings screen starts from the orders screen while the dialog stays
		// open.
		waitForStarted(orders, PrintConfigActivity.class);
		assertTrue(dialog.isShowing());
		assertTrue(server.receipts().isEmpty());
	}

	@Test
	public void aPrinterThatClosesWithoutAReplyIsAPrinterError() throws Exception {
		// Port 0 lets the system pick a free port; a backlog of 1 is enough for one job.
		try (ServerSocket mute = new ServerSocket(0, 1, InetAddress.getByName(PRINTER))) {
			new Thread(() -> {
				// Reads the whole job and closes without writing a reply, which the app reports as
				// a server error, not a failed connection.
				try (Socket job = mute.accept()) {
					job.getInputStream().readAllBytes();
				} catch (Exception e) {
					// the test ends the socket
				}
			}).start();
			PrintDialog dialog = tapPrint("13800000003", "654321", "" + mute.getLocalPort(), "6002", "0");
			click(dialog.getWindow().getDecorView(), R.id.confirm_btn);
			waitForToast("打印服务器内部错误。");
			assertTrue(dialog.isShowing());
		}
	}

	@Test
	public void printerSettingsShowAndSaveTheAddress() {
		// print_configs holds the saved address under hostIp and point.
		SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("print_configs",
				Context.MODE_PRIVATE);
		PrintConfigActivity config = Robolectric.buildActivity(PrintConfigActivity.class).setup().get();
		// With nothing saved, the screen shows its defaults.
		assertEquals("0.0.0.0", ((TextView) config.findViewById(R.id.hostIp)).getText().toString());
		assertEquals("30000", ((TextView) config.findViewById(R.id.hostPoint)).getText().toString());

		// A blank port or blank address is refused with a toast, the screen stays and nothing is
		// written.
		config = savePrinter(PRINTER, "");
		waitForToast("接口应该是数字");
		assertFalse(config.isFinishing());
		config = savePrinter("", "30000");
		waitForToast("打印机 IP 地址不可为空");
		assertFalse(config.isFinishing());
		assertFalse(saved.contains("hostIp") || saved.contains("point"));

		// A valid save closes the screen and stores the port as an int.
		config = savePrinter("192.168.1.20", "9100");
		assertTrue(config.isFinishing());
		assertEquals("192.168.1.20", saved.getString("hostIp", null));
		assertEquals(9100, saved.getInt("point", 0));
		// A new screen reads the saved port back into the field.
		config = Robolectric.buildActivity(PrintConfigActivity.class).setup().get();
		assertEquals("9100", ((TextView) config.findViewById(R.id.hostPoint)).getText().toString());
	}

	@Test
	public void printPreviewDrawsTheSampleReceipt() throws Exception {
		PrintActivity preview = Robolectric.buildActivity(PrintActivity.class).setup().get();
		// printBtn renders the sample receipt into the image view and to a PNG file.
		click(preview.getWindow().getDecorView(), R.id.printBtn);
		Bitmap drawn = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.imageText)).getDrawable()).getBitmap();
		// The image is 450 px wide.
		assertEquals(450, drawn.getWidth());
		// One character a line, 20 px apart from y 10: the last line is on the image too.
		java.lang.reflect.Field sample = PrintActivity.class.getDeclaredField("json");
		sample.setAccessible(true);
		assertTrue(drawn.getHeight() > 10 + (((String) sample.get(preview)).length() - 1) * 20);
		boolean inked = false;
		// Scans the top-left 40 × 200 px for any non-zero pixel, showing text was drawn rather
		// than a blank bitmap.
		for (int y = 0; y < 200 && !inked; y++) {
			for (int x = 0; x < 40 && !inked; x++) {
				inked = drawn.getPixel(x, y) != 0;
			}
		}
		assertTrue(inked);
		// The host gives a writable external folder (not mounted as a card), so the PNG is there too.
		File png = new File(Environment.getExternalStorageDirectory(), "image.png");
		// A non-empty file shows the PNG was written, not only created.
		assertTrue(png.length() > 0);
	}
}
