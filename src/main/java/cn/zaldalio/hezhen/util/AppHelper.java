/*
 * Static helpers that each wrap one Android service or intent: a toast, the dialer, the line
 * number from TelephonyManager, and a full-screen web page dialog. None of them keeps state
 * between calls.
 */
package cn.zaldalio.hezhen.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.zaldalio.hezhen.R;

public class AppHelper {

	/**
	 * Shows a short toast. Unlike App.showToastMessage, each call makes its own toast.
	 */
	public static void showToast(final Context context, final String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Opens the dialer with the number filled in; the user still presses call.
	 */
	public static void callPhone(final Activity activity, final String phone) {
		// ACTION_DIAL needs no call permission. phone goes into the tel: URI as given, without
		// escaping.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
		activity.startActivity(intent);
	}

	/**
	 * The device's own number, or "" when the SIM has none or reading it is not permitted.
	 */
	public static String getLocalPhoneNumber(final Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			String number = tm.getLine1Number();
			return number == null ? "" : number;
		} catch (SecurityException e) {
			return "";
		}
	}

	/**
	 * Shows the page at url (the user agreement) in a full-screen dialog. Links open in the same
	 * view; back closes the dialog.
	 */
	public static void openWebView(final Activity activity, final String url) {
		WebView webView = new WebView(activity);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
		Dialog dialog = new Dialog(activity, R.style.dialogStyle);
		dialog.setContentView(webView);
		dialog.show();
		// The size is set after show, once the window exists, so the dialog fills the screen
		// instead of wrapping the web view.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
}
