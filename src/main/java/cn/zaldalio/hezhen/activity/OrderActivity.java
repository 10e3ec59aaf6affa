/*
 * Shows two swipeable order lists for the current shop: unconfirmed orders on page 0 and confirmed
 * orders on page 1. Each list is filled by a CarteListRequest whose listener puts the returned
 * rows into that page's OrderAdapter and switches between the list and its empty view. The
 * ViewPager and a two-button RadioGroup drive each other: a page change clicks the matching radio
 * button and reloads that page, and checking a radio button moves the pager. The fields
 * confirmedPage, mFilter and showPageIndex carry paging, filter and current page between the
 * pull-to-refresh listener, the filter popup, the refresh label and returned results, and initView
 * must run before either load method.
 */
package cn.zaldalio.hezhen.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.adapter.OrderAdapter;
import cn.zaldalio.hezhen.adapter.ViewListPagerAdapter;
import cn.zaldalio.hezhen.app.App;
import cn.zaldalio.hezhen.handler.CarteListRequest;
import cn.zaldalio.hezhen.handler.OnPushDataListener;
import cn.zaldalio.hezhen.model.InfoRecord;
import cn.zaldalio.hezhen.util.FileLogger;
import cn.zaldalio.hezhen.util.Notifier;
import cn.zaldalio.hezhen.view.pulltorefresh.PullToRefreshBase;
import cn.zaldalio.hezhen.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OrderActivity extends Activity  implements View.OnClickListener, AdapterView.OnItemClickListener {
	private View view;
	//El viewPager
	private ViewPager viewPager;
	// El listview de Orden
	ListView unConfirmedListView;
	//Vista vacía de la primera página
	LinearLayout unConfirmedEmptyView;
	/**
	 * Adaptador de pedidos sin confirmar
	 */
	OrderAdapter unConfirmedListAdapter;
	//El listview de pedidos confirmados
	PullToRefreshListView confirmedListView; 
	//Vista vacía de la segunda página
	LinearLayout confirmedEmptyView;
	//Adaptador de pedidos confirmados
	OrderAdapter confirmedListAdapter;
	//Menu  botón de control
	RadioButton radioMenu;
	
	//Menú de más opciones
	PopupWindow popupWindow; 
	//Menú de filtrado de pedidos confirmados
	PopupWindow filterPopupWindow;
	
	//Vista del menú emergente
	private View popupView; 
	private View popupView2;
	
	//El grupo de radio, sincronizado con el ViewPager
	private RadioGroup radioGroup;
	//Constante
	private final String LIST_REFRESH="1";  
	/**
	 * Passed as the action argument of loadConfirmedCarteData: LIST_REFRESH makes the reply
	 * replace the confirmed rows, and LIST_MORE appends them. The listener compares the action
	 * with ==, so callers must pass these fields rather than equal strings built elsewhere.
	 */
	private final String LIST_MORE="2"; 
	// La página actual
	private int unConfirmedPage=1 ;
	//Página actual de la lista confirmada
	int confirmedPage = 1;
	private boolean isLoading=true;
	//Índice de la página mostrada
	int showPageIndex=0;  
   
	private String total1="0";  
	private String total2="0"; 
	//Filtro: 0 mis pedidos, 1 todos
	int mFilter =0; 
	//Evita abrir el menú de filtrado al cambiar de página
	boolean mRadioClick = false;	
	
	public void onItemClick(AdapterView parent, View view, int position,long id) { 
	}

	 //inicializar el control
    private void initView(){ 
		// The inflated layout is kept in a field and set as the content view, so the findViewById
		// calls that follow search this layout; the title shows the current user id.
		view = View.inflate(this, R.layout.activity_order, null); 
		setContentView(view);
		((TextView)findViewById(R.id.textViewTitle)).setText(App.Global.getUserId());
		((TextView)findViewById(R.id.lblRefresh)).setOnClickListener(this);
		((ImageView)findViewById(R.id.lblMenu)).setOnClickListener(this);
		// Kept as a field because showKind sizes the filter popup to this button's width and
		// relabels it with the chosen filter.
		radioMenu = (RadioButton)findViewById(R.id.radio1);
		radioMenu.setOnClickListener(this);
        // initialisez el ViewPager
        initViewPager();      
    }
     
    
    private void initViewPager(){ 
    	LayoutInflater inflater = LayoutInflater.from(this);
    	//Dos páginas: pedidos sin confirmar y pedidos confirmados
		View layUnconfirmedList=null, layConfirmedList=null;	    	 
     	// Both page layouts are inflated without a parent and contain a view with the same id
     	// R.id.layNone, so their children are looked up through each layout's own findViewById
     	// further down.
     	layUnconfirmedList = inflater.inflate(R.layout.layout_order1, null); 
		layConfirmedList = inflater.inflate(R.layout.layout_order2, null);  
		/** 
		 *  Configurar el viewPager
		 */
		//Obtener el viewpager
		final ViewPager viewPager = (ViewPager)findViewById(R.id.viewpager); 
		// Stored in the field so onActivityResult can switch pages; the final local is what the
		// anonymous listeners below capture.
		this.viewPager = viewPager;
		//Añadido a ArrayList
		final ArrayList<View> views = new ArrayList<View>(); 
		views.add(layUnconfirmedList); 
		views.add(layConfirmedList);	        
		//Asigna el adaptador
		viewPager.setAdapter(new ViewListPagerAdapter(views)); 
		viewPager.setCurrentItem(0);
		//Al cambiar de página se recarga su lista
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
 
			@Override
			public void onPageScrollStateChanged(int state) { 
			}
 
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { 
			} 
			
			@Override
			public void onPageSelected(int position) {  
				switch(position){
				case 0:
					((RadioButton)findViewById(R.id.radio0)).performClick(); 
					showPageIndex = 0;
					// The old rows are cleared before the request so stale orders are not shown
					// while the new list loads.
					unConfirmedListAdapter.clearOrders();
					unConfirmedListAdapter.notifyDataSetChanged();
					loadUnConfirmedCarteData();
					break;
				case 1:
					// mRadioClick is true only around this programmatic click, so onClick does not
					// open the filter popup when page 1 is reached by swiping; a direct tap on
					// radio1 leaves it false and opens the filter.
					mRadioClick = true;
					((RadioButton)findViewById(R.id.radio1)).performClick(); 
					mRadioClick = false;
					showPageIndex = 1;
					confirmedListAdapter.clearOrders();
					confirmedListAdapter.notifyDataSetChanged();
					// Entering the page is a fresh load, so paging restarts at 1.
					confirmedPage=1;
					loadConfirmedCarteData(LIST_REFRESH); 
					break;
				}			 
			}
		});
		radioGroup = (RadioGroup)findViewById(R.id.radioGroup1);
		// Checking a button moves the pager, which fires onPageSelected and reloads that page; a
		// tap on radio1 therefore both reloads the confirmed list and, through onClick, opens the
		// filter popup.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId){
				case R.id.radio0:
					viewPager.setCurrentItem(0);
					break;
				case R.id.radio1: 
					viewPager.setCurrentItem(1);
					break;
				}
			}
		});
 
		/** 	
		 * 	初始化各view的控件
		 */	
		//第一页，未revisar 
		unConfirmedListView = (ListView) layUnconfirmedList.findViewById(R.id.lstOrder11);
		// Both adapters start with null data and share the pager; only the third argument differs,
		// 1 here and 2 for the confirmed list.
		unConfirmedListAdapter = new OrderAdapter(this, null, 1, viewPager); 
		unConfirmedListView .setAdapter(unConfirmedListAdapter);
		unConfirmedListView .setOnItemClickListener(this); 
		
		unConfirmedEmptyView = (LinearLayout)layUnconfirmedList.findViewById(R.id.layNone);
		
		confirmedEmptyView = (LinearLayout)layConfirmedList.findViewById(R.id.layNone);
		//第二页，已确认
		confirmedListView = (PullToRefreshListView) layConfirmedList.findViewById(R.id.lstOrder);
		// BOTH enables pull-down from the header and pull-up from the footer; onRefresh tells them
		// apart with isHeaderShown.
		confirmedListView.setMode(PullToRefreshBase.Mode.BOTH); 
		confirmedListAdapter = new OrderAdapter(this, null, 2, viewPager);
		confirmedListView.setAdapter(confirmedListAdapter);
		//设置刷新的监听事件
		confirmedListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			public void onRefresh(PullToRefreshBase<ListView> refreshView) { 
				// Update the LastUpdatedLabel
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), 
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label); 
				// Do work to refresh the list here.
				if(refreshView.isHeaderShown()){
					confirmedPage = 1;
					loadConfirmedCarteData(LIST_REFRESH);
				}else{
					confirmedPage++;
					loadConfirmedCarteData(LIST_MORE);
				}
			} 
		});	
    }
	
	
	/**
	 * 加载已确认的订单数据
	 */
	final void loadConfirmedCarteData(final String action){
		// Parameters are the shop id, isconfirm "1", a user id chosen by mFilter, and the page
		// offset.
		List<NameValuePair> params = new ArrayList<NameValuePair>();  
		params.add(new BasicNameValuePair("shopid", App.Global.getShopId()));
		params.add(new BasicNameValuePair("isconfirm", "1"));	
		// With mFilter 0 the list is limited to the current user's orders; any other value sends
		// an empty userid.
		if(mFilter == 0)	//我的处理
			params.add(new BasicNameValuePair("userid", App.Global.getUserId()));	
		else //全部
			params.add(new BasicNameValuePair("userid",""));	
		// For the confirmed list, offset is confirmedPage, which starts at 1. The unconfirmed list always
		// sends "0" and reloads in full.
		params.add(new BasicNameValuePair("offset", Integer.toString(confirmedPage)));
		CarteListRequest carteListRequest = new CarteListRequest(this, params);
		carteListRequest.setListener(new OnPushDataListener() {
			@Override
			public void onPushDataEvent(List dataList) {
				// Called first on every reply, including an empty pull-up, so the pull-to-refresh
				// indicator always stops.
				OrderActivity.this.confirmedListView.onRefreshComplete();
				// An empty reply to a pull-up changes nothing; a refresh that returns no rows
				// empties the list and shows the empty view.
				if(dataList.size()>0 || action == LIST_REFRESH){
					
					// Clearing happens here, when the reply arrives, so a pull-down keeps the old
					// rows visible until new ones replace them.
					if(action == LIST_REFRESH){
						confirmedListAdapter.clearOrders();
						FileLogger.appendLog("数据刷新");
					}
					
					FileLogger.appendLog(dataList.toString());
					confirmedListAdapter.addOrders(dataList);
					confirmedListAdapter.notifyDataSetChanged();
					
					//对页面逻辑进行判定
					if(confirmedListAdapter.getCount() == 0){
						confirmedEmptyView.setVisibility(View.VISIBLE);
						confirmedListView.setVisibility(View.GONE); 
					}else{
						confirmedEmptyView.setVisibility(View.GONE);
						confirmedListView.setVisibility(View.VISIBLE); 
					}
				} 
			}
		});
		carteListRequest.execute();
	}
	
	/**
	 * 刷新list
	 */
	private void onRefresh(){	
		// showPageIndex picks which list to reload; the refresh label and result code 5 both end
		// up here.
		if(showPageIndex == 0){
			unConfirmedListAdapter.clearOrders();
			unConfirmedListAdapter.notifyDataSetChanged();
			loadUnConfirmedCarteData();
		}else{
			confirmedListAdapter.clearOrders();
			confirmedListAdapter.notifyDataSetChanged();
			confirmedPage=1; 
			loadConfirmedCarteData(LIST_REFRESH); 
		}
	} 
	
	/**
	 * This opens the filter menu under the tab. Choosing an entry sets mFilter, resets paging and
	 * reloads the confirmed list.
	 */
	private void showKind(final View anchor) {
		// The popup is built once and reused; each later call only re-sets the background, dims
		// the window, shows it and registers a fresh dismiss listener.
		if (filterPopupWindow == null) {
			LayoutInflater mLayoutInflater = (LayoutInflater) OrderActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			popupView = mLayoutInflater.inflate(R.layout.layout_food_menu, null); 
			
			((TextView)popupView.findViewById(R.id.lblMenu1)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) { 
					radioMenu.setText("我的处理");
					// Choosing an entry records the filter and reloads from page 1; the old rows
					// stay until the LIST_REFRESH reply clears them.
					mFilter = 0;
					confirmedPage=1;
					loadConfirmedCarteData(LIST_REFRESH);
					filterPopupWindow.dismiss();
				}
			});
			((TextView)popupView.findViewById(R.id.lblMenu2)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) { 
					radioMenu.setText("全部");
					mFilter = 1;
					confirmedPage=1;
					loadConfirmedCarteData(LIST_REFRESH);
					filterPopupWindow.dismiss();
				}
			}); 
			
			DisplayMetrics localDisplayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(
					localDisplayMetrics);
			// The popup is as wide as the radio button it drops from; the last argument makes it
			// focusable.
			filterPopupWindow = new PopupWindow(popupView, radioMenu.getWidth(),  ViewGroup.LayoutParams.WRAP_CONTENT, true);
		} 
 		
		// 设置背景，以便点击外部可关闭窗口
		filterPopupWindow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.back));
		
		WindowManager.LayoutParams localLayoutParams = getWindow()
				.getAttributes();
		// The activity window is dimmed to alpha 0.4 while the popup is open; the dismiss listener
		// below restores alpha 1.
		localLayoutParams.alpha = 0.4f;
		getWindow().setAttributes(localLayoutParams);

		filterPopupWindow.setFocusable(true);
		filterPopupWindow.setOutsideTouchable(true);

		// 水平居中显示
		int xPos = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth() / 2
				- filterPopupWindow.getWidth() / 2;

		// xPos is half the screen width minus half the popup width, used as an offset from the
		// anchor's left edge, and the popup sits 10 pixels below the anchor; with a 1080-pixel
		// screen and a 360-pixel popup, xPos is 540 - 180 = 360.
		filterPopupWindow
				.showAsDropDown(anchor, xPos, 10);

		
		filterPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			// 添加pop窗口关闭事件，主要是实现关闭时改变背景的透明度
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
				localLayoutParams.alpha = 1f;
				getWindow().setAttributes(localLayoutParams);
			}
		});
	
	}

	/**
	 * Uses the same build-once, dim-and-show steps as showKind, but its entries open other screens
	 * and then dismiss the menu.
	 */
	private void showMenu(final View anchor) {
		if (popupWindow == null) {
			LayoutInflater mLayoutInflater = (LayoutInflater) OrderActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			popupView = mLayoutInflater.inflate(R.layout.layout_more_menu, null); 
			
			((TextView)popupView.findViewById(R.id.lblHistoryFoods)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Started with startActivity, not for a result, so these screens do not report
					// back through onActivityResult.
					Intent intent = new Intent(getApplicationContext(), OrderHistoryActivity.class);
					startActivity(intent);
					popupWindow.dismiss();
				}
			});
			((TextView)popupView.findViewById(R.id.lblReservation)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), ReservationHistoryActivity.class);
					startActivity(intent);
					popupWindow.dismiss();
				}
			});
			((TextView)popupView.findViewById(R.id.lblExchange)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), CouponHistoryActivity.class);
					startActivity(intent);
					popupWindow.dismiss();
				}
			});
			((TextView)popupView.findViewById(R.id.lblSet)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
					startActivity(intent);
					popupWindow.dismiss();
				}
			});
			
			DisplayMetrics localDisplayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(
					localDisplayMetrics);
			// Built with WRAP_CONTENT for both sizes, so getWidth returns -2 and, on a 1080-pixel
			// screen, xPos below is 540 - (-1) = 541; focus is turned on later with setFocusable.
			popupWindow = new PopupWindow(popupView,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		} 
 		
		// 设置背景，以便点击外部可关闭窗口
		popupWindow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.back));
		
		WindowManager.LayoutParams localLayoutParams = getWindow()
				.getAttributes();
		localLayoutParams.alpha = 0.4f;
		getWindow().setAttributes(localLayoutParams);

		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);

		// 水平居中显示
		int xPos = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth() / 2
				- popupWindow.getWidth() / 2;

		popupWindow
				.showAsDropDown(anchor, xPos, 10);

		
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			// 添加pop窗口关闭事件，主要是实现关闭时改变背景的透明度
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
				localLayoutParams.alpha = 1f;
				getWindow().setAttributes(localLayoutParams);
			}
		});
	
	}  
	
	
	/**
	 * 加载未确认的订单数据
	 * 
	 */
	public void loadUnConfirmedCarteData(){
		// Always filtered by the current user id whatever mFilter holds, and the list has no
		// paging.
		List<NameValuePair> params = new ArrayList<NameValuePair>();  
		params.add(new BasicNameValuePair("shopid", App.Global.getShopId()));
		params.add(new BasicNameValuePair("isconfirm", "0"));	
		params.add(new BasicNameValuePair("userid", App.Global.getUserId()));	
		params.add(new BasicNameValuePair("offset", "0"));
		CarteListRequest carteListRequest = new CarteListRequest(this, params);
		carteListRequest.setListener(new OnPushDataListener() {
			@Override
			public void onPushDataEvent(List dataList) {

				// Every reply replaces the whole list, so after the clear the reply size equals
				// the adapter count and decides which view is shown.
				unConfirmedListAdapter.clearOrders();
				unConfirmedListAdapter.addOrders(dataList);
				unConfirmedListAdapter.notifyDataSetChanged(); 
				//根据数据决定是否显示空页面
				if(dataList.size() == 0){
					unConfirmedEmptyView.setVisibility(View.VISIBLE);
					unConfirmedListView.setVisibility(View.GONE);
				}else{
					unConfirmedEmptyView.setVisibility(View.GONE);
					unConfirmedListView.setVisibility(View.VISIBLE);
				}
			}
		});
		carteListRequest.execute();
	}

	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Request code 1 edits confirmed rows in place, 11 records a payment and 5 switches to the
		// confirmed page; codes 6, 7, 8 and 11/2 read extras from data, so data must not be null
		// for them.
		switch (requestCode) {
		case 1: 
			switch (resultCode) { 
			case 6:
				//删除附加菜式
				String orderId = data.getStringExtra("carteid");
				String foodId = data.getStringExtra("addition");
				//Buscar la comida ofertada por ID
				InfoRecord tmpCarteRcd=null;
				// A match needs both the order id and the addition id; if several rows match, only
				// the last one is kept and removed.
				for(InfoRecord carteRcd : (List<InfoRecord>)confirmedListAdapter.getOrders()){
					if(carteRcd.getCarteId().equals(orderId) && carteRcd.getAddition().equals(foodId)){
						Notifier.showToast(this, "remove : " + orderId + "-" + foodId);
						tmpCarteRcd = carteRcd;
					}
				}
				confirmedListAdapter.getOrders().remove(tmpCarteRcd);
				confirmedListAdapter.notifyDataSetChanged();
				Intent intent = new Intent(this, OrderHistoryActivity.class);
				startActivity(intent);
				
				break;
			case 7:
				//取消整个订单
				orderId = data.getStringExtra("carteid");
				// One order can span several rows with the same carteId, so all matching rows are
				// collected and removed together, with a toast for each row.
				List<InfoRecord> cancelList = new ArrayList();
				//Busque la comida reservada por el ID
				for(InfoRecord carteRcd : (List<InfoRecord>)confirmedListAdapter.getOrders()){
					if(carteRcd.getCarteId().equals(orderId)){
						cancelList.add(carteRcd);
						Notifier.showToast(this, "remove all : " + orderId );
					}
				}
				confirmedListAdapter.getOrders().removeAll(cancelList);
				confirmedListAdapter.notifyDataSetChanged();
				Intent intent1 = new Intent(this, OrderHistoryActivity.class);
				startActivity(intent1); 
				break;
			case 8:
				//修改附加菜式
				orderId = data.getStringExtra("carteid");
				foodId = data.getStringExtra("addition");
				String newAmount = data.getStringExtra("newAmount");
				//根据ID寻找订好的菜式
				for(InfoRecord carteRcd : (List<InfoRecord>)confirmedListAdapter.getOrders()){
					if(carteRcd.getCarteId().equals(orderId) && carteRcd.getAddition().equals(foodId)){
						carteRcd.setAmount(newAmount);
						Notifier.showToast(this, orderId + "-" + foodId + " : " + newAmount);
						confirmedListAdapter.notifyDataSetChanged();
					}
				} 
				break;
			}
			break;
		case 11:
			switch(resultCode){
			case 2:
				String orderId = data.getStringExtra("carteid");
				// isPreCarte is read as an int that defaults to 0; only 1 marks the order as paid,
				// and any other value records a cash payment.
				boolean isPreCarte = 1==data.getIntExtra("isPreCarte",0);
				if(isPreCarte)
					confirmedListAdapter.markPaid(orderId);
				else
					confirmedListAdapter.payCash(orderId);
				break;
			}
			break;
		case 5: 
			// Any result other than RESULT_CANCELED moves to the confirmed page and reloads it
			// from page 1 through onRefresh.
			if (resultCode != RESULT_CANCELED){ 
				showPageIndex = 1;
				viewPager.setCurrentItem(showPageIndex);
				onRefresh();
			}
			break;
		} 
	} 

	@Override
	public void onClick(View view) { 
		switch(view.getId()){
		case R.id.lblRefresh:
			onRefresh();
			break;
		case R.id.lblMenu:
			showMenu(view);
			break;
		case R.id.radio1:
			// The filter popup opens only on a real tap on radio1, not on the click that
			// onPageSelected triggers.
			if(!mRadioClick){
				showKind(view);
			} 
			break;
		}
		
	} 
    /** Llamado cuando la actividad se creó primero. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        // The views and adapters must exist before the loads, whose listeners fill them; both
        // lists are requested as the activity starts.
        initView();
        loadUnConfirmedCarteData();
        loadConfirmedCarteData(LIST_REFRESH);
    }
    
}
