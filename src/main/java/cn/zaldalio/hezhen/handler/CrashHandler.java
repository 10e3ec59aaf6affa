/*
 * Installs a process-wide handler for uncaught exceptions that shows a toast, writes device
 * details and the stack trace to a log file on external storage, and then kills the process. init
 * must be called first: it stores the context used by the toast and by device-info collection, and
 * remembers the previous default handler. On a crash, uncaughtException calls handleException,
 * which starts the toast thread and then runs collectDeviceInfo, saveCrashLog and logStackTrace in
 * that order, sharing the deviceInfo map.
 */
package cn.zaldalio.hezhen.handler;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * UncaughtException处理类, 当程序发生Uncaught异常的时候,由该类来控制程序的崩溃. RuntimeException(运行时异常)
 * 
 */

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Package-private so CrashToastThread can read it; null until init runs.
	 */
	Context context;
	// 系统默认的UncaughtException处理类
	private Thread.UncaughtExceptionHandler defaultHandler;
	// 唯一的crashhandler实例
	private static CrashHandler instance = new CrashHandler();
	// 用来存储设备信息
	private Map deviceInfo = new HashMap();
	// 用于格式化日期，作为日志文件的一部分
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

	/**
	 * Private, so the eagerly created static instance is the only one.
	 */
	private CrashHandler() {

	}

	/**
	 * 获取实例。
	 * 
	 * @return CrashHandler的惟一实例.
	 */
	public static CrashHandler getInstance() {
		return instance;
	}

	/**
	 * 处理异常。
	 * 
	 * @return 是否处理了
	 */
	private boolean handleException(Throwable throwable) {
		if (throwable == null) {
			return false;
		}

		// The toast thread starts first so the message can show while the log is written; the
		// steps after it run on the crashing thread.
		new CrashToastThread(this).start();
		// Must run before saveCrashLog, which reads deviceInfo; in the other order the log would
		// lack the device lines.
		collectDeviceInfo(context);
		saveCrashLog(throwable);
		logStackTrace(throwable);
		return true;
	}

	/**
	 * 打印错误追踪日志。
	 */
	private void logStackTrace(Throwable ex) {
		StackTraceElement[] elements = ex.getStackTrace();
		for (StackTraceElement element : elements) {
			Log.e("ERROR", element.toString());
		}
	}

	/**
	 * 保存崩溃日志。
	 * 
	 * @return 日志文件名，写入失败时为null
	 */
	private String saveCrashLog(Throwable throwable) {
		StringBuffer stringBuffer = new StringBuffer();
		// Each map entry becomes one key=value line, in HashMap iteration order.
		for (Object element : deviceInfo.entrySet()) {
			Object key = ((Map.Entry) element).getKey();
			Object value = ((Map.Entry) element).getValue();
			stringBuffer.append(new StringBuilder(String.valueOf(key)).append("=").append(value).append("\n").toString());// 保存设备信息
		}
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		throwable.printStackTrace(printWriter);
		// Walks the cause chain and prints each cause's trace after the top-level one.
		for(Throwable cause = throwable.getCause(); cause !=null; cause = cause.getCause()){
			cause.printStackTrace(printWriter);
		}
		
		printWriter.close();
		stringBuffer.append(stringWriter.toString()); //保存错误信息
		String fileName = null;
		try {
			long timeStamp = System.currentTimeMillis();
			String time = dateFormat.format(new Date());
			// The name joins the time formatted as yyyy-MM-dd-HH-mm-ss with the raw millisecond
			// count, so two crashes in the same second get different names unless they share a
			// millisecond.
			fileName = "crash-" + time + "-" + timeStamp + ".log";
			
			//保存到SD卡
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				// Reached only when the storage state is MEDIA_MOUNTED; otherwise no file is
				// written, yet fileName keeps the composed name and is returned.
				String path = "/sdcard/hezhen/";
				File crashDir = new File(path);
				if( ! crashDir.exists()){
					// If the directory still cannot be created, the FileOutputStream below throws
					// and the catch returns null.
					crashDir.mkdirs();
				}
				FileOutputStream fos = new FileOutputStream(path + fileName);
				try {
					fos.write(stringBuffer.toString().getBytes());
				} finally {
					// Closes the stream even when write throws.
					fos.close();
				}
			}
		} catch (Exception e) {
			Log.e("CrashHandler", "an error occured while writing file...", e);
			// Any failure while building or writing the file returns null instead of the name.
			fileName = null;
		}
		return fileName;
	}
	
	public void init(Context context){
		this.context = context;
		// The previous default handler is kept so uncaughtException can fall back to it.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * 收集设备信息。
	 */
	public void collectDeviceInfo(Context context){
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			if (null != packageInfo) {
				// A missing versionName is stored as the text null.
				String versionName = packageInfo.versionName == null ? "null" : packageInfo.versionName;
				String versionCode = packageInfo.versionCode + "";
				deviceInfo.put("versionName", versionName);
				deviceInfo.put("versionCode", versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("CrashHandler", "an error occured when collect package info", e);
		}
		
		// Static fields of Build give their value to get(null); a field that throws, or whose
		// value is null so toString fails, is logged and skipped.
		Field[] fields = Build.class.getDeclaredFields();
		for(Field field : fields){
			try {
				field.setAccessible(true);
				deviceInfo.put(field.getName(), field.get(null).toString());
				Log.d("CrashHandler", new StringBuilder(String.valueOf(field.getName())).append(" : ").append(field.get(null)).toString());
			} catch (Exception e) {
				Log.e("CrashHandler", "an error occured when collect crash info", e);
			}
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		// handleException returns false only for a null throwable, and only then does a saved
		// default handler take over; every other case, including a null throwable with no saved
		// handler, sleeps and ends the process.
		if(!handleException(throwable) && defaultHandler != null)
			defaultHandler.uncaughtException(thread, throwable);
		else{
			try {
				// The three-second pause gives the toast time to show before the process is
				// killed.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				Log.e("CrashHandler", "error : ", e);
			}
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	}
}
