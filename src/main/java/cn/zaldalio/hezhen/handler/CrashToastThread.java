/*
 * Shows the crash toast from a separate thread; Looper.prepare gives it the Looper that Toast
 * requires, and Looper.loop keeps it running until the process is killed.
 */
package cn.zaldalio.hezhen.handler;

import android.os.Looper;
import android.widget.Toast;

class CrashToastThread extends Thread {
    
	final CrashHandler crashHandler;

    CrashToastThread(CrashHandler crashhandler) {
        super();
        crashHandler = crashhandler;
    }
    
    @Override
    public void run() {
        Looper.prepare();
        Toast.makeText(crashHandler.context, "很抱歉,程序出现异常,正在生成错误报告，请稍等...", Toast.LENGTH_LONG).show();
        Looper.loop();
    }
}
