/*
 * Displays the signed-in user's stored messages in a list, reading them from MessageDao by
 * App.Global.getUserId() and mirroring every change in both the adapter and the database. onCreate
 * builds the views and the adapter, then fills it; onResume calls reLoad, so the list is emptied
 * and re-read after creation and again each time the screen returns. Tapping a row opens a dialog
 * whose button marks that message read. The clear label asks for confirmation before deleting all
 * of the user's messages. The menu icon opens a popup that launches the order, reservation, coupon
 * and settings screens.
 */
package cn.zaldalio.hezhen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.adapter.MessageAdapter;
import cn.zaldalio.hezhen.app.App;
import cn.zaldalio.hezhen.db.MessageDao;
import cn.zaldalio.hezhen.model.ValueRecord;
import cn.zaldalio.hezhen.view.InfoDialog;

import java.util.List;

/**
 * The activity is its own click listener for the header controls and its own item listener for
 * list rows.
 */
public class MyMessageActivity extends Activity implements OnClickListener, OnScrollListener, OnItemClickListener {
	private View view;
	private ListView listView;
	MessageAdapter adapter;
	boolean isLoading = true;
	/**
	 * Built on the first showMenu call and reused afterwards, so its menu views and listeners are
	 * set up only once.
	 */
	PopupWindow popupWindow;
	private Activity activity;
	private View popupView;
	private String newsTitle;
	int page = 1;

	private void initView() {
		((TextView) findViewById(R.id.textViewTitle)).setText(App.Global.getUserId());
		((ImageView) findViewById(R.id.lblMenu)).setOnClickListener(this);
		((TextView) findViewById(R.id.lblClear)).setOnClickListener(this);

		listView = (ListView) view.findViewById(R.id.lstMessage);
		// The adapter starts with no data; it must exist before initData runs, because initData
		// only appends rows to it.
		listView.setAdapter(adapter = new MessageAdapter(this, null));
		listView.setOnItemClickListener(this);
	}

	/**
	 * With nothing to clear, only a notice is shown; otherwise the user must confirm before
	 * anything is deleted.
	 */
	private void onClear() {
		if (adapter.getCount() == 0) {
			final AlertDialog dialog = new AlertDialog.Builder(this, R.style.dialogStyle).create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			Window window = dialog.getWindow();
			// The same flag is passed as both value and mask, so this flag changes and the
			// window's other flags are kept.
			window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
					WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			// This runs after show(), so the custom layout replaces the content the AlertDialog
			// sets up when it is first shown.
			window.setContentView(R.layout.layout_intenal_message);
			((TextView) window.findViewById(R.id.lblTitle1)).setText("提示");
			((TextView) window.findViewById(R.id.lblContent)).setText(getResources().getString(R.string.message_nothing));
			Button button = (Button) window.findViewById(R.id.confirm_btn);
			button.setTextColor(0xff1e90ff);
			button.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		} else {
			InfoDialog dialog = new InfoDialog(this, "提示", getResources().getString(R.string.message_clear_info));
			dialog.setCancelButtonClickListener(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int witch) {
					dialog.dismiss();
				}
			});
			dialog.setConfirmButtonClickListener(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int witch) {
					// The in-memory list is cleared first so the view empties at once; the
					// database rows for this user id are then deleted.
					adapter.getMessages().clear();
					adapter.notifyDataSetChanged();
					MessageDao dao = new MessageDao(getApplicationContext());
					dao.deleteMessagesByMobile(App.Global.getUserId());
					// Each database use opens its own MessageDao and closes it straight away, so
					// no connection is held between calls.
					dao.closeDb();
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	private void showMenu(View view) {
		if (popupWindow == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			popupView = inflater.inflate(R.layout.layout_more_menu, null);

			TextView lblHistoryFoods = (TextView) popupView.findViewById(R.id.lblHistoryFoods);
			lblHistoryFoods.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), OrderHistoryActivity.class);
					startActivity(intent);
					// Each menu entry dismisses the popup after starting its screen, which also
					// runs the dismiss listener that restores the window's brightness.
					popupWindow.dismiss();
				}
			});
			TextView lblReservation = (TextView) popupView.findViewById(R.id.lblReservation);
			lblReservation.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), ReservationHistoryActivity.class);
					startActivity(intent);
					popupWindow.dismiss();
				}
			});
			TextView lblExchange = (TextView) popupView.findViewById(R.id.lblExchange);
			lblExchange.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), CouponHistoryActivity.class);
					startActivity(intent);
					popupWindow.dismiss();
				}
			});
			TextView lblSetting = (TextView) popupView.findViewById(R.id.lblSet);
			lblSetting.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
					startActivity(intent);
					popupWindow.dismiss();
				}
			});

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}

		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.back));
		// dim the activity while the menu is shown
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Dims the whole activity window to 40% opacity while the popup is open; the dismiss
		// listener below sets it back to 1.
		params.alpha = 0.4f;
		getWindow().setAttributes(params);
		// Because the popup is focusable and touchable outside, with a background set, a touch
		// outside it or the back key dismisses it.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		WindowManager manage = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display dis = manage.getDefaultDisplay();

		// getWidth() returns the width given at construction, WRAP_CONTENT (-2); on a
		// 1080-pixel-wide display xPos = 540 - (-1) = 541, measured from the anchor's left edge.
		int xPos = dis.getWidth() / 2 - popupWindow.getWidth() / 2;
		popupWindow.showAsDropDown(view, xPos, 10);
		// The listener is set again on every show; it restores full opacity however the popup
		// closes.
		popupWindow.setOnDismissListener(new OnDismissListener() {
			public void onDismiss() {
				WindowManager.LayoutParams params = getWindow().getAttributes();
				params.alpha = 1f;
				getWindow().setAttributes(params);
			}
		});
	}

	private void showMessage(final ValueRecord record) {
		final Dialog dialog = new Dialog(this, R.style.dialogStyle);
		dialog.setContentView(R.layout.layout_message);
		Window window = dialog.getWindow();
		Display display = getWindowManager().getDefaultDisplay();
		LayoutParams params = window.getAttributes();
		// The dialog takes 80% of the display width, e.g. 864 pixels on a 1080-pixel-wide screen.
		params.width = (int) (display.getWidth() * .8d);
		window.setAttributes(params);
		((TextView) window.findViewById(R.id.lblTitle)).setText(record.getTitle());
		((TextView) window.findViewById(R.id.lblContent)).setText(record.getContent());

		window.findViewById(R.id.btnRead).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Marks the message read both in the adapter and in the database, keyed by
				// getId().
				adapter.markRead(record.getId());
				adapter.notifyDataSetChanged();
				MessageDao dao = new MessageDao(getApplicationContext());
				dao.markMessageRead(record.getId());
				dao.closeDb();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Reads synchronously on the calling thread and appends the result; reLoad clears the adapter
	 * first so rows are not duplicated.
	 */
	public void initData() {
		MessageDao dao = new MessageDao(getApplicationContext());
		List<ValueRecord> list = dao.getMessages(App.Global.getUserId());
		dao.closeDb();
		adapter.addMessages(list);
		adapter.notifyDataSetChanged();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textViewTitle:
			finish();
			break;
		case R.id.lblMenu:
			showMenu(v);
			break;
		case R.id.lblClear:
			onClear();
			break;
		}
	}

	/**
	 * The content view must be set before initView looks up its views, and initView must run
	 * before initData because it creates the adapter.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = View.inflate(this, R.layout.activity_my_message, null);
		setContentView(view);
		initView();
		initData();
	}

	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// arg2 is the tapped row's position, used directly as an index into the adapter's message
		// list.
		showMessage((ValueRecord) adapter.getMessages().get(arg2));
	}

	public void onResume() {
		super.onResume();
		// Rebuilds the list each time the activity returns to the foreground, so messages stored
		// while it was hidden appear.
		reLoad();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	public class LoadMessagesTask extends AsyncTask<Integer, Integer, List<ValueRecord>> {

		@Override
		protected List<ValueRecord> doInBackground(Integer... params) {
			MessageDao dao = new MessageDao(getApplicationContext());
			return dao.getMessages(App.Global.getUserId());
		}

		protected void onPostExecute(List<ValueRecord> result) {
			if (result.size() > 0) {
				adapter.addMessages(result);
				adapter.notifyDataSetChanged();
				page++;
			}
			isLoading = false;
		}
	}

	/**
	 * The notify between clearing and reloading makes the list redraw empty even if the reload
	 * returns no messages.
	 */
	public void reLoad() {
		adapter.clearMessages();
		adapter.notifyDataSetChanged();
		initData();
	}
}
