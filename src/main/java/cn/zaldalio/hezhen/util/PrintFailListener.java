/*
 * Receives a PrinterTask failure code, 0, 2, 3 or 10, and its message.
 */
package cn.zaldalio.hezhen.util;

public interface PrintFailListener {
	public void onFail(Integer code, String message);
}
