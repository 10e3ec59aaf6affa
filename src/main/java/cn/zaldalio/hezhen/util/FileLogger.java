package cn.zaldalio.hezhen.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.logging.FileHandler;

/**
 * Use File to log the system level error.
 */
public class FileLogger {
	public static FileHandler fileHandler = null;
	/**
	 * The log folder is fixed at class load under the external storage root.
	 */
	private static String logDir = Environment.getExternalStorageDirectory()
			.getPath() + "/hezhen/log/";
	static boolean readable = false;
	static boolean writable = false;

	/**
	 * Storage state is read once, when the class loads. A later mount or unmount is not seen until
	 * the process restarts.
	 */
	static String state = Environment.getExternalStorageState();

	/**
	 * Writes a line to a log file named after the current date and time.
	 * 
	 * @param error
	 *            text to write
	 */
	public static void writeLog(String error) {
		try {
			// readable and writable are only recorded. Whether anything is written depends on
			// state alone.
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				// We can read and write the media
				writable = true;
				readable = true;
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				// We can only read the media
				readable = true;
				writable = false;
			} else {
				// Something else is wrong. It may be one of many other states,
				// but all we need
				// to know is we can neither read nor write
				writable = false;
				readable = false;
			}

			// Check Log Dir exists or not
			File dir = new File(logDir);

			// Nothing is written unless the card was mounted read-write at class load, and the
			// call returns silently.
			if (Environment.MEDIA_MOUNTED.equals(state)) {

				if (!dir.exists()) {
					Log.d("Dir created ", "Dir created ");
					dir.mkdirs();
				}

				// Create File name with Time information
				String logFileNameWithTime = "";

				Calendar gc = Calendar.getInstance();

				logFileNameWithTime = logFileNameWithTime + gc.get(Calendar.YEAR);
				logFileNameWithTime = logFileNameWithTime + "-";
				// Named as writeErrorLog names its files for the same moment.
				logFileNameWithTime = logFileNameWithTime + (gc.get(Calendar.MONTH) + 1);
				logFileNameWithTime = logFileNameWithTime + "-";
				logFileNameWithTime = logFileNameWithTime + gc.get(Calendar.DAY_OF_MONTH);
				logFileNameWithTime = logFileNameWithTime + "-";
				logFileNameWithTime = logFileNameWithTime + gc.get(Calendar.HOUR_OF_DAY);
				logFileNameWithTime = logFileNameWithTime + "-";
				logFileNameWithTime = logFileNameWithTime + gc.get(Calendar.MINUTE);
				logFileNameWithTime = logFileNameWithTime + "-";
				logFileNameWithTime = logFileNameWithTime + gc.get(Calendar.SECOND);

				// The file name changes every second, so only calls within the same second share a
				// file.
				File logFile = new File(logDir + logFileNameWithTime + ".txt");

				// A failed createNewFile is only printed. The FileWriter below still tries to open
				// the file.
				if (!logFile.exists()) {
					try {

						Log.d("File created ", "File created ");
						// in this case,we'll make sure this is the first time
						// create the file
						logFile.createNewFile();

					} catch (IOException e) {

						e.printStackTrace();
					}
				}

				// Opened in append mode. Each entry ends with "\r\n" plus newLine, which
				// leaves a blank line between entries.
				try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(logFile,
						true))) {
					bufferedWriter.write(error + "\r\n");
					bufferedWriter.newLine();
					bufferedWriter.flush();

				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			// Any other failure goes only to logcat and never reaches the caller.
			Log.e("LogHelper","记录系统日志错误！"+e.getMessage());
		}

	}

	/**
	 * 
	 * @param errorMessage
	 *            message shown to user
	 * @param interfaceName
	 *            name which been invoked
	 * @param ParamPassedToServer
	 *            list passed to Remote Server
	 * @param response
	 *            server response
	 */
	public static void writeErrorLog(String errorMessage,
			String interfaceName, String ParamPassedToServer, String response) {
		try {

			// Same storage check and folder as writeLog.
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				// We can read and write the media
				writable = true;
				readable = true;
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				// We can only read the media
				readable = true;
				writable = false;
			} else {
				// Something else is wrong. It may be one of many other states,
				// but all we need
				// to know is we can neither read nor write
				writable = false;
				readable = false;
			}

			// Check Log Dir exists or not
			File dir = new File(logDir);

			if (Environment.MEDIA_MOUNTED.equals(state)) {

				if (!dir.exists()) {
					Log.d("Dir created ", "Dir created ");
					dir.mkdirs();
				}

				// Create File name with Time information
				String logFileNameWithTime = "";

				Calendar gc = Calendar.getInstance();

				logFileNameWithTime = logFileNameWithTime
						+ gc.get(Calendar.YEAR);
				logFileNameWithTime = logFileNameWithTime + "-";
				// Adds one to the month and uses HOUR_OF_DAY with a separator between every field,
				// as writeLog does.
				logFileNameWithTime = logFileNameWithTime
						+ (gc.get(Calendar.MONTH) + 1);
				logFileNameWithTime = logFileNameWithTime + "-";
				logFileNameWithTime = logFileNameWithTime
						+ gc.get(Calendar.DAY_OF_MONTH);
				logFileNameWithTime = logFileNameWithTime + "-";
				logFileNameWithTime = logFileNameWithTime
						+ gc.get(Calendar.HOUR_OF_DAY);
				logFileNameWithTime = logFileNameWithTime + "-";
				logFileNameWithTime = logFileNameWithTime
						+ gc.get(Calendar.MINUTE);
				logFileNameWithTime = logFileNameWithTime + "-";
				logFileNameWithTime = logFileNameWithTime
						+ gc.get(Calendar.SECOND);

				File logFile = new File(logDir + logFileNameWithTime + ".txt");

				if (!logFile.exists()) {
					try {

						Log.d("File created ", "File created ");
						// in this case,we'll make sure this is the first time
						// create the file
						logFile.createNewFile();

					} catch (IOException e) {

						e.printStackTrace();
					}
				}

				try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(logFile,
						true))) {
					
					// The block starts and ends with the same marker line.
					bufferedWriter.write("***********ERROR START***********"+"\r\n");
					
					bufferedWriter.write("错误信息："+errorMessage+"\r\n");
					bufferedWriter.write("调用接口："+interfaceName+"\r\n");
					// A password in the query ("passwd=...") is not written.
					bufferedWriter.write("参数列表："+String.valueOf(identity(ParamPassedToServer)).replaceAll("passwd=[^&]*", "passwd=***")+"\r\n");
					// A null response writes the label without a line break, so the closing marker
					// follows on the same line.
					bufferedWriter.write("服务器反馈数据："+(response!=null?response+"\r\n":""));
					
					bufferedWriter.write("***********ERROR START***********"+"\r\n");
					
					bufferedWriter.newLine();
					bufferedWriter.flush();

				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			Log.e("LogHelper","记录系统日志错误！"+e.getMessage());
		}

	}

	/**
	 * Returns its argument unchanged, so parameters are logged as passed.
	 */
	public static String identity(String error) {
		return error;
	}

	/**
	 * Appends a line to a log file named after the current date.
	 * 
	 * @param error
	 *            text to append
	 */
	public static void appendLog(String error) {
		// One file per day, and every call that day appends to it.
		try {
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				// We can read and write the media
				writable = true;
				readable = true;
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				// We can only read the media
				readable = true;
				writable = false;
			} else {
				// Something else is wrong. It may be one of many other states,
				// but all we need
				// to know is we can neither read nor write
				writable = false;
				readable = false;
			}

			// Check Log Dir exists or not
			File dir = new File(logDir);

			if (Environment.MEDIA_MOUNTED.equals(state)) {

				if (!dir.exists()) {
					Log.d("Dir created ", "Dir created ");
					dir.mkdirs();
				}

				// Create File name with date information
				String logFileNameWithTime = "";

				Calendar gc = Calendar.getInstance();

				logFileNameWithTime = logFileNameWithTime + gc.get(Calendar.YEAR);
				logFileNameWithTime = logFileNameWithTime + "-";
				logFileNameWithTime = logFileNameWithTime + (gc.get(Calendar.MONTH) + 1);
				logFileNameWithTime = logFileNameWithTime + "-";
				logFileNameWithTime = logFileNameWithTime + gc.get(Calendar.DAY_OF_MONTH);

				File logFile = new File(logDir + logFileNameWithTime + ".txt");

				if (!logFile.exists()) {
					try {

						Log.d("File created ", "File created ");
						// in this case,we'll make sure this is the first time
						// create the file
						logFile.createNewFile();

					} catch (IOException e) {

						e.printStackTrace();
					}
				}

				try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(logFile,
						true))) {
					bufferedWriter.append(error+"\r\n");
					bufferedWriter.newLine();
					bufferedWriter.flush();

				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			Log.e("LogHelper","记录系统日志错误！"+e.getMessage());
		}

	}
}
