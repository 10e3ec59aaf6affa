/*
 * Callback pair that reports a request's success and failure separately.
 */
package cn.zaldalio.hezhen.handler;

import java.util.List;

/**
 * 网络请求的情况回调监听接口
 *
 */

public interface ResultListener {
	/**
	 * Gets a list whose only element is the reply's first JSON object.
	 */
	public void onResultSuccess(List objs);
	
	/**
	 * msg is the server's info text, or empty when there is none.
	 */
	public void onResultError(String msg);
}
