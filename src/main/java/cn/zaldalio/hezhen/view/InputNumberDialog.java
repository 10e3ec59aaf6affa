/*
 * Dialog for editing a dish quantity through a text field with decrease and increase buttons,
 * using integer or decimal input depending on whether the dish's coupon flag is zero. onCreate
 * inflates the layout and applies the button texts, cancel visibility, title and content. It then
 * calls initDialog, which fills the field from the dish and attaches the validating watcher and
 * step buttons. Button texts and cancel visibility are read only in onCreate, so their setters
 * must be called before the dialog is first shown.
 */
package cn.zaldalio.hezhen.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.model.DishItem;
import cn.zaldalio.hezhen.app.App;
import cn.zaldalio.hezhen.util.InputValidator;

public class InputNumberDialog extends Dialog implements View.OnClickListener {

	public InputNumberDialog(Context context) {

		super(context);
		this.context = context;
	}

	/**
	 * Only this constructor sets the layout and the dish that onCreate and initDialog rely on.
	 */
	public InputNumberDialog(Context context, String strTitle, String strContent, DishItem food, int maxInt,int maxFloat) {
		super(context, R.style.dialogStyle);
		this.context = context;
		this.layoutRes = R.layout.layout_new_info_dialog;
		this.title = strTitle;
		this.content = strContent;
		this.food = food;
		this.maxInt = maxInt;
		this.maxFloat = maxFloat;
	}

	Context context;
	private DialogInterface.OnClickListener confirmButtonClickListener;
	private DialogInterface.OnClickListener cancelButtonClickListener;
	private String title = "";
	private String content = "";
	/**
	 * Read on every edit and button press to choose integer or decimal handling, so it must be
	 * non-null before the dialog is shown.
	 */
	DishItem food;
	int layoutRes;
	private String confirmButtonText = "确定";
	private String cancelButtonText = "取消";
	private boolean cancelViible = true;
	private Button confirmBtn;
	private Button cancelBtn;
	private int maxFloat;
	private int maxInt;

	private void formatInputNumber(final EditText number){
		number.addTextChangedListener(new TextWatcher(){
			// Holds the text from before the current edit, captured in beforeTextChanged, so an
			// invalid edit can be rolled back.
			private String oldNumber = "";

			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
					this.oldNumber = charSequence.toString();
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				String tempStr = charSequence.toString();
				// restore the previous text when the new input is not a valid number
				if (food.getCouponDish() == 0) {
					if (!InputValidator.isValidInteger(tempStr)) {
						App.showToastMessage("数据格式错误");
						// Calling setText here re-enters this watcher, which then checks the
						// restored text.
						number.setText(this.oldNumber);
					}
				} else {
					if (!InputValidator.isValidDecimal(tempStr)) {
						App.showToastMessage("数据格式错误");
						number.setText(this.oldNumber);
					}
				}
			}

			@Override
			public void afterTextChanged(Editable charSequence) {
			}
		});
	}

	public String getContent() {
		return content;
	}

	private OnClickListener onClickListener;

	public void initDialog(){
		ImageView decreaseLab = (ImageView) findViewById(R.id.decrease);
		ImageView addLab = (ImageView) findViewById(R.id.add);

		final EditText number = (EditText) findViewById(R.id.number);
		if (food.getCouponDish() == 0) {
			number.setInputType(InputType.TYPE_CLASS_NUMBER);
			number.setText(Integer.valueOf(food.getQuantity()).toString());
		} else {
			number.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			// Float's string form always has a decimal point, so a quantity of 3 shows as 3.0.
			number.setText(Float.valueOf(food.getQuantity()).toString());
		}

		// Attached after the initial setText, so the starting value is not run through validation.
		formatInputNumber(number);

		decreaseLab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (food.getCouponDish() == 0) {
					// Steps by one from whatever the field currently holds, so "3" becomes "2",
					// and the new text then passes through the watcher.
					Integer quantity = Integer.valueOf(number.getText().toString());
					number.setText(String.valueOf(quantity - 1));
				} else {
					// Decimal dishes also step in whole units, so "2.5" becomes "1.5".
					Float quantity = Float.valueOf(number.getText().toString());
					number.setText(String.valueOf(quantity - 1));
				}
			}
		});
		addLab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (food.getCouponDish() == 0) {
					Integer quantity = Integer.valueOf(number.getText().toString());
					number.setText(String.valueOf(quantity + 1));
				} else {
					Float quantity = Float.valueOf(number.getText().toString());
					number.setText(String.valueOf(quantity + 1));
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.confirm_btn:
				if (confirmButtonClickListener != null) {
					// With a listener set, dismissing is left to it; without one the dialog simply
					// cancels.
					confirmButtonClickListener.onClick(this, Dialog.BUTTON1);
				} else
					this.cancel();
				break;
			case R.id.cancel_btn:
				if (cancelButtonClickListener != null) {
					cancelButtonClickListener.onClick(this, Dialog.BUTTON1);
				} else
					this.cancel();
				break;
			default:
				// Views other than the two buttons are forwarded to the custom listener, if one is
				// set.
				if (onClickListener != null) {
					onClickListener.onClick(view);
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutRes);
		getWindow();
		confirmBtn = (Button) findViewById(R.id.confirm_btn);
		cancelBtn = (Button) findViewById(R.id.cancel_btn);
		confirmBtn.setText(confirmButtonText);
		cancelBtn.setText(cancelButtonText);
		cancelBtn.setVisibility(cancelViible ? View.VISIBLE : View.GONE);
		confirmBtn.setTextColor(0xFF1E90FF);
		cancelBtn.setTextColor(0xFF1E90FF);
		confirmBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);

		// An empty title or content leaves the layout's own text in place.
		if (!title.equals("")) {
			((TextView) findViewById(R.id.lblTitle1)).setText(title);
		}
		if (!content.equals("")) {
			((TextView) findViewById(R.id.lblContent)).setText(content);
		}
		// Runs last because it looks up views in the layout set above.
		initDialog();
	}

	/**
	 * Click listeners are read at click time, so they may be set before or after showing.
	 */
	public void setCancelButtonClickListener(DialogInterface.OnClickListener cancelButtonClickListener) {
		this.cancelButtonClickListener = cancelButtonClickListener;
	}

	public void setCancelButtonText(String cancelButtonText) {
		this.cancelButtonText = cancelButtonText;
	}

	public void setCancelButtonVisible(boolean cancelViible) {
		this.cancelViible = cancelViible;
	}

	public void setConfirmButtonClickListener(DialogInterface.OnClickListener confirmButtonClickListener) {
		this.confirmButtonClickListener = confirmButtonClickListener;
	}

	public void setConfirmButtonText(String confirmButtonText) {
		this.confirmButtonText = confirmButtonText;
	}

	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	/**
	 * Callback for clicks on views other than the confirm and cancel buttons.
	 */
	public interface OnClickListener {
		void onClick(View v);
	}
}
