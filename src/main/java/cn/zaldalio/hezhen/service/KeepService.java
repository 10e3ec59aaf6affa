/*
 * A foreground service that only holds an ongoing notification: onStartCommand promotes it with
 * buildNotification, and onDestroy takes that notification down again.
 */
package cn.zaldalio.hezhen.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import cn.zaldalio.hezhen.R;

/**
 * 保持服务: started by MainActivity when the user picks 后台运行 and stopped on 直接退出. As a
 * foreground service with an ongoing notification it keeps the process, and so the push
 * connection, alive while the app is in the background.
 */
public class KeepService extends Service {

	/**
	 * startForeground needs a nonzero id, and reusing the same id on every start replaces the
	 * notification rather than adding one.
	 */
	private static final int NOTIFY_ID = 1;
	private static final String CHANNEL_ID = "keep";

	@Override
	public IBinder onBind(Intent intent) {
		// The service is started, not bound, so it offers no binder.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFY_ID, buildNotification());
		// Restarted by the system if the process is killed anyway.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// The argument true also removes the ongoing notification.
		stopForeground(true);
		super.onDestroy();
	}

	/**
	 * 常驻通知: a tap brings the app's task back to the front.
	 */
	private Notification buildNotification() {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Creating a channel that already exists only updates it, so repeating this on every
			// start adds no second channel.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		PendingIntent intent = PendingIntent.getActivity(this, 0, launch,
				PendingIntent.FLAG_IMMUTABLE);
		builder.setContentIntent(intent);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle(getString(R.string.app_name));
		builder.setContentText("正在后台运行");
		builder.setOngoing(true);
		return builder.getNotification();
	}
}
