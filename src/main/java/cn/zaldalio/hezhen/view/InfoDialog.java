/*
 * The setters only store texts and listeners in fields. onCreate copies them into the inflated
 * layout, and onClick routes each button to its listener with BUTTON_POSITIVE or BUTTON_NEGATIVE
 * and the dialog itself as the DialogInterface.
 */
package cn.zaldalio.hezhen.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.zaldalio.hezhen.R;

/**
 * Yes/no question dialog: a title, a message and two buttons. The button texts and listeners are
 * read only in onCreate, so set them before the dialog is first shown. The listeners do not close
 * the dialog themselves; a button without a listener just cancels it.
 */
public class InfoDialog extends Dialog implements View.OnClickListener {

	/**
	 * Always layout_info_dialog. onCreate needs it to contain lblTitle1, lblContent, confirm_btn
	 * and cancel_btn.
	 */
	int layoutRes;// 布局文件
	private String title = "";
	private String message = "";
	/**
	 * These defaults show when no setter is called before the first show.
	 */
	private String confirmButtonText = "确定";// 右边按钮
	private String cancelButtonText = "取消"; // 左边按钮

	private Button confirmBtn;// 确定
	private Button cancelBtn;// 取消

	private DialogInterface.OnClickListener confirmButtonClickListener; // 确定按钮的点击事件
	private DialogInterface.OnClickListener cancelButtonClickListener; // 取消按钮的的点击事件

	public InfoDialog(Context context, String title, String message) {
		// dialogStyle is the same theme that ListSelectDialog and AppHelper.openWebView use.
		super(context, R.style.dialogStyle);
		this.layoutRes = R.layout.layout_info_dialog;
		this.title = title;
		this.message = message;
	}

	@Override
	public void onClick(View v) {
		// Only the two buttons are registered with this listener, so no other id arrives here.
		switch (v.getId()) {
		case R.id.confirm_btn:
			if (confirmButtonClickListener != null) {
				// The dialog passes itself, so a listener can dismiss it through its argument, as
				// ApkUpdateService does.
				confirmButtonClickListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
			} else
				this.cancel();
			break;
		case R.id.cancel_btn:
			if (cancelButtonClickListener != null) {
				cancelButtonClickListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
			} else
				this.cancel();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutRes);

		((TextView) findViewById(R.id.lblTitle1)).setText(title);
		((TextView) findViewById(R.id.lblContent)).setText(message);

		confirmBtn = (Button) findViewById(R.id.confirm_btn);
		cancelBtn = (Button) findViewById(R.id.cancel_btn);
		confirmBtn.setText(confirmButtonText);
		cancelBtn.setText(cancelButtonText);
		// Both buttons share one colour, set here rather than in the layout.
		confirmBtn.setTextColor(0xFF1E90FF);
		cancelBtn.setTextColor(0xFF1E90FF);
		confirmBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
	}

	public void setCancelButtonClickListener(DialogInterface.OnClickListener cancelButtonClickListener) {
		this.cancelButtonClickListener = cancelButtonClickListener;
	}

	public void setCancelButtonText(String cancelButtonText) {
		this.cancelButtonText = cancelButtonText;
	}

	public void setConfirmButtonClickListener(DialogInterface.OnClickListener confirmButtonClickListener) {
		this.confirmButtonClickListener = confirmButtonClickListener;
	}

	public void setConfirmButtonText(String confirmButtonText) {
		this.confirmButtonText = confirmButtonText;
	}
}
