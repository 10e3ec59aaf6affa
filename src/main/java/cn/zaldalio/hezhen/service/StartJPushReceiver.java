/*
 * Reacts to each broadcast it gets by resuming JPush, but only when push is stopped and the stored
 * reminder setting allows it.
 */
package cn.zaldalio.hezhen.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.zaldalio.hezhen.db.MessageDao;
import cn.jpush.android.api.JPushInterface;

/**
 * 启动推送服务接收: MainActivity registers it for TIME_TICK while the app runs in the background.
 * Once a minute it resumes push if push has been stopped and message reminders are on (the same
 * setting LoginActivity checks before it resumes push).
 */
public class StartJPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Push state is checked first, so the database is opened only when there is something to
		// resume.
		if (JPushInterface.isPushStopped(context.getApplicationContext())) {
			MessageDao dao = new MessageDao(context);
			boolean remind = dao.isMsgRemind();
			dao.closeDb();
			if (remind) {
				JPushInterface.resumePush(context.getApplicationContext());
			}
		}
	}
}
