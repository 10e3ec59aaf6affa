/*
 * Sends printData as UTF-8 over a TCP socket to host and port on a background thread, reads a
 * one-line numeric reply as the result code, and on the UI thread passes it to the success or fail
 * listener with a fixed Chinese message. The listener for the resulting code must be set with the
 * chaining setters before startPrint, since notifyResult calls it directly.
 */
package cn.zaldalio.hezhen.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class PrinterTask extends AsyncTask {
	private String printData;
	private String host;
	private int port;

	private static String errorPrefix = "ERROR:";
	private PrintSuccessListener successListener;
	private PrintFailListener failListener;

	/*
	 * 1 success 2 print service is busy 3 data is empty 10 network error 0
	 * server application error
	 */

	public PrinterTask(final String printData, final String host, final int port) {
		this.printData = printData;
		this.host = host;
		this.port = port;
	}

	public PrinterTask setFailListener(final PrintFailListener failListener) {
		this.failListener = failListener;
		return this;
	}

	public PrinterTask setSuccessListener(final PrintSuccessListener successListener) {
		this.successListener = successListener;
		return this;
	}

	protected Integer sendToPrinter(final String... args) {
		Integer resultCode = 1;
		Socket client = null;
		OutputStream outToServerTemp = null;
		BufferedOutputStream outToServer = null;
		BufferedReader inFromServer = null;
		InputStream inputStreamTemp = null;
		try {
			client = new Socket();

			// Connecting may wait up to 10 seconds; later reads time out after 2 seconds.
			client.connect(new InetSocketAddress(host, port), 10 * 1000);
			client.setSoTimeout(2 * 1000);

			outToServerTemp = client.getOutputStream();

			outToServer = new BufferedOutputStream(outToServerTemp);

			inputStreamTemp = client.getInputStream();
			inFromServer = new BufferedReader(new InputStreamReader(inputStreamTemp));

			outToServer.write(this.printData.getBytes("UTF-8"));

			outToServer.flush();

			// flag shutdown output
			client.shutdownOutput();

			// The server sees end of input from the shutdownOutput call above and must then answer
			// with one line holding the code; the 2-second read timeout turns a silent server into
			// code 10.
			String returnString = inFromServer.readLine();
			// A missing or non-numeric reply line is reported as code 0 below.
			resultCode = Integer.valueOf(returnString);
			Log.e("message from server", returnString);

			inFromServer.close();
			inputStreamTemp.close();
			outToServer.close();
			outToServerTemp.close();
			client.close();

		} catch (final IOException e) {
			// Any socket failure, including connect and read timeouts, maps to 10.
			resultCode = 10;
		} catch (final NumberFormatException e) {
			resultCode = 0;
		} finally {
			// Closing the socket also closes its streams when a step above failed.
			try {
				client.close();
			} catch (final IOException e) {
			}
		}
		return resultCode;
	}

	public void startPrint() {
		// The String[] is passed as the varargs array itself, which keeps the cast in
		// doInBackground valid; its single empty element is not read.
		execute(new String[] { "" });
	}

	protected void notifyResult(final Integer result) {
		// Codes other than 0, 1, 2, 3 and 10 reach no listener.
		switch (result) {
		case 1:
			// 1 success
			successListener.onSuccess(result, "已成功添加到打印队列。");
			break;
		case 2:
			// 2 print service is busy
			failListener.onFail(result, "打印机正忙。");
			break;
		case 3:
			// 3 data is empty
			failListener.onFail(result, "未发送有效打印内容。");
			break;
		case 10:
			// 10 network error
			failListener.onFail(result, "无法连接打印机，请确认连接设置。");
			break;
		case 0:
			// 0 server application error
			failListener.onFail(result, "打印服务器内部错误。");
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Object doInBackground(final Object... params) {
		return sendToPrinter((String[]) params);
	}

	@Override
	protected void onPostExecute(final Object result) {
		notifyResult((Integer) result);
	}
}
