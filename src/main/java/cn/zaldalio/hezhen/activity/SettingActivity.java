/*
 * Shows and stores two preferences through MessageDao: message reminders and downloading updates
 * only over Wi-Fi. initData reads both values into the check boxes and closes the DAO, and only
 * then attaches the listeners. onCheckedChanged writes each change at once through a new
 * MessageDao. The back button only finishes the activity, because nothing is left to save.
 */
package cn.zaldalio.hezhen.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.db.MessageDao;

/**
 * 设置Activity: message reminders (read by LoginActivity before push is resumed) and
 * update-download over Wi-Fi only (read by LoginActivity.updateVer).
 */
public class SettingActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	private CheckBox chkMsgRemind;
	private CheckBox chkWifiDownload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		initView();
		initData();
	}

	private void initView() {
		// 头部
		TextView title = (TextView) findViewById(R.id.top_title);
		title.setText("设置");
		findViewById(R.id.top_back).setOnClickListener(this);

		chkMsgRemind = (CheckBox) findViewById(R.id.chkMsgRemind);
		chkWifiDownload = (CheckBox) findViewById(R.id.chkWifiDownload);
	}

	/**
	 * The boxes are set before the listeners are attached, so showing the stored values writes
	 * nothing back.
	 */
	private void initData() {
		// Opened for the two reads and closed right away, so nothing stays open while the screen
		// is shown.
		MessageDao dao = new MessageDao(getApplicationContext());
		chkMsgRemind.setChecked(dao.isMsgRemind());
		chkWifiDownload.setChecked(dao.isWifiDownload());
		dao.closeDb();

		chkMsgRemind.setOnCheckedChangeListener(this);
		chkWifiDownload.setOnCheckedChangeListener(this);
	}

	/*
	 * (non-Javadoc) The setters close their database, so each change uses a new MessageDao.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each box writes only its own preference, and the value is stored as soon as it is
		// toggled.
		switch (buttonView.getId()) {
		case R.id.chkMsgRemind:
			new MessageDao(getApplicationContext()).setMsgRemind(isChecked);
			break;
		case R.id.chkWifiDownload:
			new MessageDao(getApplicationContext()).setWifiDownload(isChecked);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_back:// 退出
			finish();
			break;
		default:
			break;
		}
	}
}
