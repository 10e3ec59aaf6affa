/*
 * Shows a title and a text in a one-button dialog styled by R.style.dialogStyle. The constructor
 * only stores the two strings, and onCreate copies them into the layout, so they must be passed in
 * before the dialog is first shown. The button's one job is to dismiss the dialog.
 */
package cn.zaldalio.hezhen.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.zaldalio.hezhen.R;

/**
 * Shows the payment record of a paid order (the "content" text the server sends) with a single
 * button that closes it. Uses the same one-button notice layout as MyMessageActivity.
 */
public class PayInfoDialog extends Dialog {

	/**
	 * Set in the constructor and read only in onCreate, where it is inflated.
	 */
	int layoutRes;// 布局文件
	private String title = "";
	private String info = "";

	public PayInfoDialog(Context context, String title, String info) {
		super(context, R.style.dialogStyle);
		this.layoutRes = R.layout.layout_intenal_message;
		// Copied into the views in onCreate, not here, so the layout need not exist yet.
		this.title = title;
		this.info = info;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutRes);

		((TextView) findViewById(R.id.lblTitle1)).setText(title);
		((TextView) findViewById(R.id.lblContent)).setText(info);

		Button confirmBtn = (Button) findViewById(R.id.confirm_btn);
		confirmBtn.setTextColor(0xFF1E90FF);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dismissing leaves the caller's dialog object intact; nothing else is done on
				// confirm.
				dismiss();
			}
		});
	}
}
