/*
 * Callback a screen implements to receive parsed server records.
 */
package cn.zaldalio.hezhen.handler;

import java.util.List;

/**
 * 事件监听器, 通知窗口Activity取得查询服务端数据 (objs)
 * 
 * 编写窗口Activity实现该接口，即可在服务端数据返回后，通知得到objs(集合)解析包含对象
 * 
 */
public interface OnPushDataListener {
	/**
	 * Receives the parsed objects. The list may be empty when the server reports no data.
	 */
	public void onPushDataEvent(List objs);
}
