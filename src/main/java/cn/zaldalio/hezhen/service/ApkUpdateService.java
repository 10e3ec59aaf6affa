/*
 * Checks a server for a newer build of the app and, if there is one, takes the user from a prompt
 * through a download to the system package installer. checkUpdateInfo sends the installed
 * versionCode through AppVersionRequest. Its listener compares the reply's version with
 * getVersionCode and, if the reply is higher, stores apkUrl and opens showNoticeDialog. The
 * confirm button leads to showDownloadDialog, which creates progressDialog before downloadApk
 * starts the worker thread, so the handler always has a dialog to update. The worker writes
 * apkFile and the shared progress field, then posts messages that mHandler handles on the looper
 * of the thread that built the service.
 */
package cn.zaldalio.hezhen.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import cn.zaldalio.hezhen.app.App;
import cn.zaldalio.hezhen.handler.AppVersionRequest;
import cn.zaldalio.hezhen.handler.OnPushDataListener;
import cn.zaldalio.hezhen.util.AppHelper;
import cn.zaldalio.hezhen.util.FileLogger;
import cn.zaldalio.hezhen.util.JsonUtils;
import cn.zaldalio.hezhen.view.InfoDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本更新: asks the server for the current version (wsMgrAppVersion, reply keys "version" =
 * versionCode, "url" = APK address, "info" = what is new). When it is newer than this install the
 * user is asked, the APK is downloaded on a worker thread and handed to the package installer.
 */
public class ApkUpdateService {

	/**
	 * Message codes that the download thread sends to mHandler; each one selects one branch of
	 * handleMessage.
	 */
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private static final int DOWN_ERROR = 3;

	/**
	 * The name is fixed, so each download overwrites the previous APK in the same folder.
	 */
	private static final String APK_NAME = "hezhen.apk";

	private Context mContext;
	/**
	 * Set from the server reply before any download starts; the worker thread in downloadApk reads
	 * it.
	 */
	private String apkUrl = "";
	private File apkFile;
	private ProgressDialog progressDialog;
	/**
	 * Percent from 0 to 100. The worker writes it just before each DOWN_UPDATE message, and
	 * handleMessage reads it.
	 */
	private int progress;

	/**
	 * Runs on the UI thread: progress, then the installer, or a toast when the download failed.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				progressDialog.setProgress(progress);
				break;
			case DOWN_OVER:
				progressDialog.dismiss();
				// installApk reads apkFile, which downloadApk assigned before it started the
				// thread.
				installApk();
				break;
			case DOWN_ERROR:
				progressDialog.dismiss();
				AppHelper.showToast(mContext, "下载更新失败");
				break;
			}
		}
	};

	public ApkUpdateService(Context context) {
		this.mContext = context;
	}

	/**
	 * 检查更新
	 */
	public void checkUpdateInfo() {
		List param = new ArrayList();
		param.add(new BasicNameValuePair("version", Integer.toString(getVersionCode())));
		AppVersionRequest request = new AppVersionRequest(mContext, param);
		request.setListener(new OnPushDataListener() {

			@Override
			public void onPushDataEvent(List resultList) {
				// AppVersionRequest checks nothing: a reply without a newer version is ignored.
				JSONObject object = (JSONObject) resultList.get(0);
				try {
					// Example: with installed versionCode 12, a reply of "13" passes 13 > 12, so
					// url and info are taken. A reply of "12", or a missing key read as "0",
					// leaves apkUrl untouched and shows nothing.
					int version = Integer.parseInt(JsonUtils.optString(object, "version", "0"));
					if (version > getVersionCode()) {
						apkUrl = JsonUtils.optString(object, "url", "");
						showNoticeDialog(JsonUtils.optString(object, "info", ""));
					}
				} catch (JSONException e) {
					FileLogger.writeLog("检查更新：" + e.getMessage());
				}
			}
		});
		request.execute();
	}

	/**
	 * 当前版本号 (versionCode of the manifest)
	 */
	private int getVersionCode() {
		try {
			return mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			// With 0, any server version above 0 counts as newer, so an install that cannot read
			// its own version is always offered the update.
			return 0;
		}
	}

	/**
	 * 提示更新. With App.FORCE_UPDATE there is no "later": the other button leaves the app.
	 */
	private void showNoticeDialog(String info) {
		InfoDialog dialog = new InfoDialog(mContext, "版本更新", info);
		dialog.setConfirmButtonText("立即更新");
		dialog.setConfirmButtonClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		if (App.FORCE_UPDATE) {
			dialog.setCancelButtonText("退出");
			dialog.setCancelButtonClickListener(new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// In this branch the download never starts; every activity is closed instead.
					App.stopAllActivities();
				}
			});
		} else {
			dialog.setCancelButtonText("以后再说");
			dialog.setCancelButtonClickListener(new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		dialog.show();
	}

	/**
	 * 下载进度. It cannot be closed while a forced update downloads.
	 */
	private void showDownloadDialog() {
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setTitle("版本更新");
		progressDialog.setMessage("正在下载更新，请稍候…");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		progressDialog.setCancelable(!App.FORCE_UPDATE);
		progressDialog.show();

		// This must run after progressDialog is assigned, because the worker's first message may
		// arrive at once.
		downloadApk();
	}

	/**
	 * 下载APK into the app's external files folder, or its cache folder when there is no external
	 * storage.
	 */
	private void downloadApk() {
		File dir = mContext.getExternalFilesDir(null);
		if (dir == null) {
			dir = mContext.getCacheDir();
		}
		apkFile = new File(dir, APK_NAME);

		new Thread() {
			@Override
			public void run() {
				try {
					HttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(new HttpGet(apkUrl));
					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength();
					InputStream is = entity.getContent();
					FileOutputStream fos = new FileOutputStream(apkFile);

					long count = 0;
					byte[] buf = new byte[1024];
					int numread;
					// read returns -1 at the end of the stream; the > 0 test also stops on a
					// zero-length read.
					while ((numread = is.read(buf)) > 0) {
						fos.write(buf, 0, numread);
						count += numread;
						// An unknown length (-1) leaves the bar where it is.
						if (length > 0) {
							// Example: after 524288 bytes of a 2097152-byte file,
							// 524288*100/2097152 = 25. count is a long, so the multiplication
							// cannot overflow int for large files.
							progress = (int) (count * 100 / length);
							mHandler.sendEmptyMessage(DOWN_UPDATE);
						}
					}
					fos.close();
					is.close();
					// The installer runs the file from another process.
					apkFile.setReadable(true, false);
					// DOWN_OVER is sent only after both streams are closed, so the installer sees
					// the complete file.
					mHandler.sendEmptyMessage(DOWN_OVER);
				} catch (IOException e) {
					FileLogger.writeLog("下载更新：" + e.getMessage());
					// Any I/O failure, including the request itself, ends here; DOWN_ERROR
					// dismisses the dialog and leaves the partial file in place.
					mHandler.sendEmptyMessage(DOWN_ERROR);
				}
			}
		}.start();
	}

	/**
	 * 安装APK
	 */
	private void installApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile),
				"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
