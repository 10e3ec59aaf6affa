/*
 * Receives code 1 and a message when PrinterTask reports success.
 */
package cn.zaldalio.hezhen.util;

public interface PrintSuccessListener {
	void onSuccess(Integer code, String message);
}
