package cn.zaldalio.hezhen.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.util.AppHelper;

import org.apache.commons.lang3.StringUtils;

public class PrintConfigActivity extends Activity implements
		View.OnClickListener {
	private TextView title;
	private TextView btnBack;
	private EditText hostIp;
	private EditText hostPoint;
	private Button confirmConfig;

	/**
	 * 取打印机配置 IP 地址和接口
	 */
	private void loadPrinterConfigData() {
		SharedPreferences printConfig = getSharedPreferences("print_configs",
				Context.MODE_PRIVATE);
		// Views must already be bound, since these setters write straight into them.
		hostIp.setText(printConfig.getString("hostIp", "0.0.0.0"));
		hostPoint.setText(String
				.valueOf(printConfig.getInt("point", 30000)));
	}
	
	/**
	 * 设置打印 IP 及打印机 端口口
	 * 例如：192.168.1.1，30000
	 * 保存成功时返回 true
	 */
	private boolean writeDownConfig() {
		String host = hostIp.getText().toString();
		int point;
		try {
			// An empty or non-numeric port throws, so the user gets a toast, the port field is
			// cleared and nothing is saved.
			point = Integer.valueOf(hostPoint.getText().toString());
		} catch(Exception e) {
			AppHelper.showToast(PrintConfigActivity.this, "接口应该是数字");
			hostPoint.setText("");
			return false;
		}
		
		// The port is checked first, so with both fields bad only the port error appears; the
		// host's format is not checked, only that it is non-empty.
		if(StringUtils.isEmpty(host)) {
			AppHelper.showToast(PrintConfigActivity.this, "打印机 IP 地址不可为空");
			return false;
		} else {
			SharedPreferences printConfig = getSharedPreferences("print_configs",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = printConfig.edit();
			editor.putString("hostIp", host);
			editor.putInt("point", point);
			// commit writes synchronously, so the next loadPrinterConfigData call sees the new
			// values.
			editor.commit();
			AppHelper.showToast(PrintConfigActivity.this, "打印机设置成功");
			return true;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirmConfig:
			// A failed save keeps the screen open so the user can correct the input.
			if (writeDownConfig()) {
				finish();
			}
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_print_config);

		title = (TextView) findViewById(R.id.top_title);
		title.setText("打印设置");
		btnBack = (TextView) findViewById(R.id.top_back);

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PrintConfigActivity.this.finish();

			}
		});

		hostIp = (EditText) findViewById(R.id.hostIp);
		hostPoint = (EditText) findViewById(R.id.hostPoint);

		confirmConfig = (Button) findViewById(R.id.confirmConfig);
		confirmConfig.setOnClickListener(this);
		
		// Called last because it fills hostIp and hostPoint, which are bound just above.
		loadPrinterConfigData();
	}

}
