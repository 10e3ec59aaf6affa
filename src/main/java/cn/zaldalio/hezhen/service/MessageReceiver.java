/*
 * Handles JPush custom-message broadcasts. onReceive filters them by action and by login state,
 * writes the message with its receive time through MessageDao, then passes the same title and text
 * to showNotification. Every notification uses the same tag and id, so a new message replaces the
 * previous notification instead of stacking.
 */
package cn.zaldalio.hezhen.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.activity.MainActivity;
import cn.zaldalio.hezhen.app.App;
import cn.zaldalio.hezhen.db.MessageDao;
import cn.jpush.android.api.JPushInterface;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 推送消息接收: stores each pushed custom message in mymsg for the logged-in mobile, where
 * MyMessageActivity lists it, and posts a notification that opens MainActivity on the message tab
 * (extra action=message). Nothing is stored while nobody is logged in.
 */
public class MessageReceiver extends BroadcastReceiver {

	private static final String CHANNEL_ID = "message";
	/**
	 * Stored timestamps are 19 characters, zero-padded, on a 24-hour clock.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action delivered to this receiver is ignored.
		if (!JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			return;
		}
		String mobile = App.Global.getUserId();
		// An empty user id means nobody is logged in, so the message is neither stored nor shown.
		if (mobile.equals("")) {
			return;
		}

		Bundle bundle = intent.getExtras();
		String title = bundle.getString(JPushInterface.EXTRA_TITLE);
		String content = bundle.getString(JPushInterface.EXTRA_MESSAGE);

		MessageDao dao = new MessageDao(context);
		dao.insertMessage(mobile, DATE_FORMAT.format(new Date()), title, content);
		// The connection is closed before the notification is built, so none stays open after the
		// receiver returns.
		dao.closeDb();

		showNotification(context, title, content);
	}

	/**
	 * 新消息通知: a tap recreates MainActivity with the message tab selected, which reloads the list.
	 */
	private void showNotification(Context context, String title, String content) {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.bottomtitle04),
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		Intent open = new Intent(context, MainActivity.class);
		open.putExtra("action", "message");
		// NEW_TASK is required because a receiver's context is not an Activity. CLEAR_TOP removes
		// the activities above an existing MainActivity.
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT keeps a single pending intent and refreshes its
		// extras each time.
		PendingIntent intent = PendingIntent.getActivity(context, 0, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setContentIntent(intent);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setTicker(title);
		builder.setContentTitle(title);
		builder.setContentText(content);
		builder.setAutoCancel(true);
		// The tag and id 0 are the same every time, so only the newest message stays in the
		// notification shade.
		manager.notify(CHANNEL_ID, 0, builder.getNotification());
	}
}
