package cn.zaldalio.hezhen.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.app.App;
import cn.zaldalio.hezhen.util.FileLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;

/**
 * Runs one web-service query off the UI thread and posts the result to the caller's Handler under
 * the what code given to startQuery. A failed query, or an exception thrown inside run, posts what -2
 * instead, and the thread ends.
 */
public class ServerQueryThread extends Thread {
	private App.WsMethod method;
	private String queryParam;
	private Handler handler = null;
	ProgressDialog progressDialog;
	private Context context;
	private int messageWhat;
	private String city="";
	

	public ServerQueryThread(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Requests the given web service method and returns the response as a
	 * JSON array, retrying up to five times, or null when the query fails.
	 */
	private JSONArray QueryServer(Context context, App.WsMethod wsMethod,
			String wsQueryString,String city) {
		// Starts as an empty array. A non-200 status sets it to null, so if every try gets a
		// non-200 status, run receives null and posts the failure.
		JSONArray wsResultJSONArray = new JSONArray();
		HttpParams httpParams = new BasicHttpParams();
		httpParams = new BasicHttpParams();
		// 设置连接超时和 Socket 超时
		HttpConnectionParams.setConnectionTimeout(httpParams, 1000 * 5);
		// Connect and read timeouts are 5000 ms each, so one try can take about 10 s before the
		// 1000 ms retry delay.
		HttpConnectionParams.setSoTimeout(httpParams, 1000 * 5);
		HttpClient client = new DefaultHttpClient(httpParams);
		StringBuilder builder = new StringBuilder();
		String url = App.getUrl(wsMethod, wsQueryString, city);
		HttpGet get = new HttpGet(url);
		int nTryCount = 5;
		BufferedReader reader = null;
		int delayBetweenRetry = 1000;// retry delay 1000ms
		
		
		// Up to five tries, repeated only after a non-200 status or an unknown host. A 200 response
		// or any other failure leaves the loop early, through a break.
		for (int nTry = 1; nTry <= nTryCount; nTry++)
		{
			try {
				String line;
				HttpResponse response = client.execute(get);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					reader = new BufferedReader(new InputStreamReader(
							response.getEntity().getContent(), "UTF-8"));
					for (line = reader.readLine(); line != null; line = reader
							.readLine()) {
						builder.append(line);
					}
					reader.close();
					// A body that does not start with "[" is wrapped in brackets, so {"a":1} comes
					// back as [{"a":1}]. An empty body makes subSequence throw, which lands in the
					// generic catch below.
					if (builder.toString().subSequence(0, 1).equals("[")) {
						wsResultJSONArray = new JSONArray(builder.toString());
					} else {
						wsResultJSONArray = new JSONArray("[" + builder.toString() + "]");
					}
					break;
				} else {
					// server connection error
					Thread.sleep(delayBetweenRetry);
					wsResultJSONArray = null;
					continue;
				}
			} catch (UnknownHostException e) {
				// Network Connection Error
		
				
				if (nTry == nTryCount) {
					// After the final UnknownHostException the method returns null, so run posts
					// the failure and the handler shows the error toast.
					FileLogger.writeLog(this.context.getResources().getString(
							R.string.process_error)+ "在HttpThread QueryServer 方法：" + e.getMessage());
					
					FileLogger.writeErrorLog(this.context.getResources().getString(
							R.string.process_error), this.method.name(),wsQueryString, wsResultJSONArray == null ? "wsResultJSONArray is null":wsResultJSONArray.toString());
					
					if (progressDialog != null && this.context != null) {
						progressDialog.dismiss();
					}
					if (reader !=null){
						try {
							reader.close();
						} catch (IOException e1) {
							
							e1.printStackTrace();
						}
					}
					wsResultJSONArray = null;
				} else	{
					try {
						Thread.sleep(delayBetweenRetry);
					} catch (InterruptedException e1) {
						
						e1.printStackTrace();
					}
				}
			} catch (Exception e) {
				// any error
				// Any other failure, including a timeout, an empty body or bad JSON, is logged and
				// ends the tries with null, so run posts the failure.
				FileLogger.writeErrorLog(this.context.getResources().getString(
						R.string.process_error) +" at HttpThread QueryServer method : "+ e.getMessage(), 
						this.method.name(),wsQueryString, wsResultJSONArray == null ? "wsResultJSONArray is null":wsResultJSONArray.toString());
				if (progressDialog != null && this.context != null) {
					progressDialog.dismiss();
				}
				if (reader !=null){
					try {
						reader.close();
					} catch (IOException e1) {
						
						e1.printStackTrace();
					}
				}
				wsResultJSONArray = null;
				break;
			}
		}

		client.getConnectionManager().shutdown();
		return wsResultJSONArray;
	}

	/**
	 * Call this from the UI thread, because it creates the dialog. An empty progressTips skips the
	 * dialog. As with any Thread, start may run only once per instance.
	 */
	public void startQuery(Context context, App.WsMethod wsMethod, String wsQueryString, String city, String progressTips,
			int withWhat) {
		// base params value
		this.context = context;
		this.method = wsMethod;
		this.queryParam = wsQueryString;
		this.messageWhat = withWhat;
		this.city = city;

		if (!progressTips.equals("")) {
			progressDialog = ProgressDialog.show(this.context, "提示",
					progressTips, true);
		}

		start();
	}

	@Override
	public void run() {
		super.run();
		
		try {

			JSONArray queryReturnJSONArray = QueryServer(this.context, this.method, this.queryParam,this.city);

			// The dialog is dismissed before the result is posted, so the caller's handleMessage
			// sees no dialog.
			if (queryReturnJSONArray != null) { // Get Good Result
				if (progressDialog != null && this.context != null) {
					progressDialog.dismiss();
				}

				// back message is for calling handleMessage in caller page, the
				// parameter is jsonarray from server
				Message goodMessage = handler.obtainMessage(this.messageWhat);

				goodMessage.obj = queryReturnJSONArray;
				handler.sendMessage(goodMessage);
			} else {
				// no result from the server
				if (progressDialog != null && this.context != null) {
					progressDialog.dismiss();
				}
				// A null result is logged and posted as what -2, like an exception below; the
				// handler shows the error toast.
				FileLogger.writeLog(this.context.getResources().getString(
						R.string.process_error)+ "在HttpThread onStart方法");
				FileLogger.writeErrorLog(this.context.getResources().getString(
						R.string.process_error), method.name(),this.queryParam, " QueryServer 方法返回为 null ");
				handler.sendMessage(handler.obtainMessage(-2));
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (progressDialog != null && this.context != null) {
				progressDialog.dismiss();
			}

			// back message is for calling handleMessage in caller page
			// Notice here, error message with message what = -2
			Message refuseMessage = handler
					.obtainMessage(-2);
			handler.sendMessage(refuseMessage);
		}

	}
}
