/*
 * Runs the screen for adding dishes to an existing order. It pages through dish lists, with a "全部"
 * page first and then one page per dish type, and keeps a tab strip and a category grid in step
 * with the pager. onCreate builds the views, then starts the menu request and, when the intent
 * carries extras, the order-detail request that seeds mFoods and the count and amount labels.
 * updateCount merges a dish into mFoods and redraws both labels through showTotal. Search filters
 * the full menu by name into the first page, and confirm sends the order with a WsHandler and
 * finishes when it replies.
 */
package cn.zaldalio.hezhen.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.zaldalio.hezhen.R;
import cn.zaldalio.hezhen.adapter.CityAreaAdapter;
import cn.zaldalio.hezhen.adapter.FragmentListAdapter;
import cn.zaldalio.hezhen.app.App;
import cn.zaldalio.hezhen.app.App.WsMethod;
import cn.zaldalio.hezhen.handler.CarteInfoRequest;
import cn.zaldalio.hezhen.handler.DishesMenuHandler;
import cn.zaldalio.hezhen.handler.OnPushDataListener;
import cn.zaldalio.hezhen.handler.WsHandler;
import cn.zaldalio.hezhen.model.DishItem;
import cn.zaldalio.hezhen.model.ValueHolder;
import cn.zaldalio.hezhen.util.FloatConstants;
import cn.zaldalio.hezhen.util.NumberFormatUtil;
import cn.zaldalio.hezhen.view.InfoDialog;
import cn.zaldalio.hezhen.view.LhobaGridView;
import cn.zaldalio.hezhen.view.LhobaTabView;
import cn.zaldalio.hezhen.view.TextViewLine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.http.message.BasicNameValuePair;

public class OrderingActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Maps pager pages to tab indices. Page 0 is the "全部" page and has no tab (-1), and page n is
	 * tab n-1.
	 */
	public class PageChangeListener implements android.support.v4.view.ViewPager.OnPageChangeListener{
		final OrderingActivity activity;
		/**
		 * Last selected page, used to pick the direction in which the tab strip steps. Selecting
		 * page 0 returns early and leaves it unchanged.
		 */
		private int currentIndex;
		/**
		 * Tab clicks and grid clicks set this to false because they have already set the tab
		 * themselves. onPageScrolled sets it back to true.
		 */
		boolean isScroll;
		
		public PageChangeListener(OrderingActivity activity)
	    {
	      this.activity = activity;
	      currentIndex = 0;
			isScroll = true;
	    }
	    
	    @Override
	    public void onPageScrollStateChanged(int arg0) {
	    }

	    @Override
	    public void onPageScrolled(int arg0, float arg1, int arg2) {
	      this.isScroll = true;
	    }

			@Override
			public void onPageSelected(int position) {
				if(position == 0) {
					activity.setAll(true);

					activity.tabView.setCurrentItem(-1);
					return;
				}
				else if(position == 1) {
					activity.tabView.setCurrentItem(0);
					currentIndex = position;
				}
				else 
					if (isScroll) {
						if(position > currentIndex) {
							activity.tabView.moveRight();		
						}
						else {
							activity.tabView.moveLeft();		
						}
					}

				currentIndex = position;
				activity.setAll(false);
			}
	}

	private View view1;
	private View view2;
	
	private TextViewLine lblAll;
	private TextView lblMode;
	ImageView lblCategory;
	
	private TextView btnBack;
	
	public TextView lblNumber;
	TextView lblAmount;
	PopupWindow popupWindow;
	
	LhobaTabView tabView;
 	LhobaGridView gridCategory;
 	CityAreaAdapter categoryAdapter;
 	/**
 	 * Starts empty. initView passes it to tabView as the titles shown before the menu arrives, and
 	 * showCategory builds its popup grid from it.
 	 */
 	private List categorys = new ArrayList<Object>();
 	/**
 	 * Toggles between 1 and 2 in onMode and is passed on to every fragment.
 	 */
 	private int mViewMode = 1;
 	List listCategory;
	ViewPager  viewPager;
	FragmentListAdapter adapter;
	/**
	 * Backs the pager adapter. Index 0 is the "全部" page and the rest follow the order of
	 * menuHandler.dishTypes, so the pager index equals the grid index and the tab index plus one.
	 */
	List fragments = new ArrayList();
	private ScheduledExecutorService scheduledExecutorService;
	PageChangeListener myPageChangeListener = new PageChangeListener(this); 	
	public Map mMap = new HashMap();
	
	private ViewGroup anim_mask_layout;//动画层
	private ImageView buyImg;
	
	private String mShopid;
	private String mShopCity;
	
	/**
	 * The order's dishes. loadOrderDetail seeds it, updateCount merges into it, and onConfirm
	 * sends it as "dishes".
	 */
	List mFoods = new ArrayList();
	OrderingFragment fragmentAll;
	/**
	 * Set by updateCount once a dish has been added. onBack then asks for confirmation before
	 * leaving.
	 */
	private boolean mOrdering = false;
	/**
	 * The full menu from loadMenu, which findFoodNameLike searches.
	 */
	List allFoods = new ArrayList();
	private List searchFoods = null;
	EditText keyEditor;
	ImageView clearText;
	String searchKey = "";
	/**
	 * Parsed from the loaded order detail. setOrderNumber raises it only after updateCount has set
	 * startChangedCount.
	 */
	int mTotal = 0;
	String mAddition;
	String mCarteid;
	private boolean startChangedCount = false;
	
	/**
   * 创建动画层
   */
  private ViewGroup createAnimLayout() {
  	// Adds a full-window transparent LinearLayout to the decor view, above the content, so an
  	// animated view can travel across the whole screen. Each call adds a new layer.
  	ViewGroup rootView = (ViewGroup)getWindow().getDecorView();
  	LinearLayout animLayout = new LinearLayout(this);
  	android.widget.LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
  			LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
  	animLayout.setLayoutParams(lp);
  	animLayout.setId(Integer.MAX_VALUE);
  	animLayout.setBackgroundResource(android.R.color.transparent);
  	rootView.addView(animLayout);
  	return animLayout;
  }
 
  /**
   * 添加视图到动画层
   * @param vg 动画层
   * @param view 视图
   * @param location 视图坐标
   */
  private View addViewToAnimLayout(final ViewGroup vg, final View view,
  		int[] location) {
  	
  	// location[0] and location[1] become the left and top margins, which places the view at that
  	// point inside the full-window layer. setAnim adds the view to the layer first, so these
  	// LinearLayout params take effect.
  	int x = location[0];
  	int y = location[1];
  	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
  			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
  	lp.leftMargin = x;
  	lp.topMargin = y;
  	view.setLayoutParams(lp);
  	
  	return view;
  }
	
	final void findFoodNameLike() {
		// Before the menu has loaded there is no "全部" page to search.
		if (fragmentAll == null) {
			return;
		}
		// searchFoods is created in initKeyEditor, which has to run before any search.
		searchFoods.clear();
		// Results appear on the "全部" page, so the pager jumps there first.
		viewPager.setCurrentItem(0);
		if (!searchKey.equals("")) {
			for(final DishItem food: (List<DishItem>)allFoods) {
				// Case-sensitive substring match: a key of "fish" matches "fish soup" but not
				// "Fish".
				if (food.getDishName().contains(searchKey))
					searchFoods.add(food);
			}
			fragmentAll.setData(searchFoods);
			fragmentAll.notifyDataSetChanged();
		} else {
			// An empty key restores the full list.
			fragmentAll.setData(allFoods);
			fragmentAll.notifyDataSetChanged();
		}
	}
	
	final List getFoodsListByType(String type, List foods) {
		List res = new ArrayList();
		for(final DishItem food: (List<DishItem>)foods) {
			
			// The type field holds comma-separated types, so a dish typed "A,B" lands in both the
			// A and B lists. Matching is exact with no trimming, so "A, B" yields " B".
			String[] dishType = food.getType().split(",");
			for(String t: dishType) {
				if (type.equals(t)) res.add(food);
			}
		}
		return res;
	}

	final void hideKeyBoard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(keyEditor.getWindowToken(), 0);
	}
	/**
	 * Must run after initView has assigned keyEditor.
	 */
	private void initKeyEditor() {
		searchFoods = new ArrayList();
		clearText = (ImageView)findViewById(R.id.clearText);
		clearText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				keyEditor.setText("");
			}
		});
		
		keyEditor.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent arg2) {
				// Enter takes the typed text as the key, searches, and consumes the key.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					view.clearFocus();	
					searchKey = keyEditor.getText().toString();
					hideKeyBoard();
					findFoodNameLike();
					return true;
				}
				return false;
			}
			
		});
		
		keyEditor.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			
			@Override
			public void afterTextChanged(Editable keyText) {
				// Only clearing the text reruns the search, which restores the full list. Typing
				// only shows the clear icon, and searching waits for Enter or the search button.
				searchKey = keyText.toString();
				if (TextUtils.isEmpty(searchKey)) {
					clearText.setVisibility(View.GONE);
					findFoodNameLike();
					hideKeyBoard();
				}
				else
					clearText.setVisibility(View.VISIBLE);
			}
		});
	}
	
	private void initView() {
		view1 = View.inflate(this, R.layout.activity_ordering, null);
		setContentView(view1);

		btnBack = (TextView)findViewById(R.id.textViewTitle);
		btnBack.setOnClickListener(this);
		lblMode = (TextView)findViewById(R.id.lblMode);				
		lblMode.setOnClickListener(this);

		lblAll = (TextViewLine) findViewById(R.id.lblAll);
		lblAll.setOnClickListener(this);

		findViewById(R.id.searchBtn).setOnClickListener(this);
		keyEditor = (EditText)findViewById(R.id.keyEditor);
		initKeyEditor();
		
		lblCategory = (ImageView) findViewById(R.id.lblCategory);
		lblCategory.setOnClickListener(this);

		Button btnConfirm = (Button) findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(this);

    lblNumber = (TextView) findViewById(R.id.lblNumber);
    lblAmount = (TextView) findViewById(R.id.lblAmount);

		// This grid covers the pager while it is open. onClick's lblCategory case and the grid's
		// item click switch between the two.
		gridCategory = (LhobaGridView) findViewById(R.id.gridCategory);
		categorys = new ArrayList();

		tabView = (LhobaTabView)findViewById(R.id.activity_main_lptab);
		tabView.setTitles(categorys);
		tabView.postInvalidate();
		tabView.setOnTabClickListener(new LhobaTabView.OnTabClickListener() {

			@Override
			public void onClickTab(int position) {
      	// Tab position p is page p+1, because page 0 is "全部". isScroll is false so onPageSelected
      	// does not move the strip a second time.
      	myPageChangeListener.isScroll = false;
				viewPager.setCurrentItem(position+1);		
				gridCategory.setVisibility(View.GONE); 
    		viewPager.setVisibility(View.VISIBLE); 
			}	
		});

      // The adapter shares the fragments list, which stays empty until the menu arrives.
      adapter = new FragmentListAdapter(getSupportFragmentManager(), fragments);
      
      viewPager = (ViewPager) findViewById(R.id.activity_main_news_tab_viewpager);
      viewPager.setAdapter(adapter);
      viewPager.setOnPageChangeListener(myPageChangeListener);
      
      this.gridCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
	      gridCategory.setVisibility(View.GONE); 
	    		viewPager.setVisibility(View.VISIBLE); 
	    		Drawable drawableQhGg= getResources().getDrawable(R.drawable.icon_classdown);
	    		drawableQhGg.setBounds(0, 0, drawableQhGg.getMinimumWidth(), drawableQhGg.getMinimumHeight());
	    		lblCategory.setImageDrawable(drawableQhGg);
				// Grid index 0 is "全部", so no tab is selected. Grid index n is page n and tab n-1.
				if(position == 0) {
					tabView.setCurrentItem(-1);
				}  else {
	      	myPageChangeListener.isScroll = false;
					tabView.setCurrentItem(position-1);
				}
				viewPager.setCurrentItem(position); 
	    		// Keeps the category button's toggle in step with the grid having closed.
	    		isSelectBtnDown =false;
				}    	
      });
	}
	
	boolean isSelectBtnDown = false;
	
	private void loadMenu(String carteid) {
		final DishesMenuHandler menuHandler= new DishesMenuHandler(this);
		// Requests the whole menu for the global shop and city with an empty type.
		menuHandler.addParam("shopid", App.Global.getShopId()).addParam("city", App.Global.getCity())
		.addParam("type", "");
		menuHandler.setListener(new OnPushDataListener() {

			@Override
			public void onPushDataEvent(List result) {
				// An empty result leaves the pager, tabs and grid as they were.
				if(result.size() > 0) {
				  tabView.setTitles(menuHandler.dishTypes);
				  tabView.postInvalidate();
				  // The adapter is notified once with the list empty and again after it is
				  // refilled.
				  fragments.clear();
				  adapter.notifyDataSetChanged();
					allFoods.addAll(result);
					fragmentAll = OrderingFragment.newInstance("全部", result);
					fragments.add(fragmentAll);

					for(final String foodType: (List<String>) menuHandler.dishTypes) {
						final List foods = getFoodsListByType(foodType, result);
						OrderingFragment fragment = OrderingFragment.newInstance(foodType, foods);
						fragments.add(fragment);
					}
					adapter.notifyDataSetChanged();
					tabView.setCurrentItem(-1);
					setAll(true);
					// Rebuilds the inline grid's items with "全部" first, so grid positions match
					// pager pages.
					listCategory = new ArrayList();
					listCategory.add(new ValueHolder("全部"));
					for(final String foodType: (List<String>) menuHandler.dishTypes) {
						listCategory.add(new ValueHolder(foodType));
					}
					categoryAdapter = new CityAreaAdapter(OrderingActivity.this, listCategory, gridCategory);
					gridCategory.setAdapter(categoryAdapter);
				}
			}
			
		});
		menuHandler.execute();
	}
	
	private void loadOrderDetail() {
		Bundle bundle = getIntent().getExtras();
		// Without extras no order detail is loaded, so mFoods starts empty and mCarteid and
		// mAddition stay unset.
		if(bundle != null) {
			final List params = new ArrayList();
			params.add(new BasicNameValuePair("shopid", App.Global.getShopId()));
			params.add(new BasicNameValuePair("carteid", bundle.getString("carteid")));
			params.add(new BasicNameValuePair("addition", bundle.getString("addition")));
			final CarteInfoRequest carteInfoRequest = new CarteInfoRequest(this, params);
			carteInfoRequest.loadingMessage = "";
			carteInfoRequest.setListener(new OnPushDataListener() {
	
				@Override
				public void onPushDataEvent(List result) {
					lblNumber.setText(carteInfoRequest.getTotal());
					lblAmount.setText(carteInfoRequest.getAmount());
					// getTotal must hold an integer string, or parseInt throws
					// NumberFormatException. The addition and carte id are kept for onConfirm.
					mTotal = Integer.parseInt(carteInfoRequest.getTotal());
					mAddition = carteInfoRequest.getAddition();
					mCarteid = carteInfoRequest.getCarteId();
					mFoods.addAll(result);
				}
				
				private String getAmount(List result) {
					Float sumAll = (float) 0;
					for(DishItem item: (List<DishItem>)result) {
						if (item.getIsCouponDish() == 1) {
							Float p = Double.valueOf(item.getDiscount()).floatValue();
							float sum = p*Float.valueOf(item.getPrice());
							sumAll = NumberFormatUtil.roundOneDecimal(Float.valueOf(item.getQuantity())*sum)+sumAll;
						} else {
							sumAll = NumberFormatUtil.roundOneDecimal(Float.valueOf(item.getQuantity())*Float.valueOf(item.getPrice()))+sumAll;
						}
					}
					return null;
				}
				
			});
			
			carteInfoRequest.execute();
		}
	}
	
	private void onBack() {
		// Once a dish has been added, leaving needs confirmation. The confirm button ends with
		// RESULT_CANCELED.
		if (mOrdering == true) {
			InfoDialog infoDialog = new InfoDialog(this, "提示", getResources().getString(R.string.order_back_info));
			infoDialog.setCancelButtonClickListener(new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			infoDialog.setConfirmButtonClickListener(new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(OrderingActivity.this, OrderingActivity.class);
					OrderingActivity.this.setResult(RESULT_CANCELED, intent);
					OrderingActivity.this.finish();
					dialog.dismiss();
				}
			});
			infoDialog.show();
			
		} else {
			this.finish();
		}
		
	}
	
	private void onConfirm() {
		
		List params = new ArrayList();
		params.add(new BasicNameValuePair("shopid", App.Global.getShopId()));
		params.add(new BasicNameValuePair("userid", App.Global.getUserId()));
		params.add(new BasicNameValuePair("shopcity", App.Global.getCity()));
		params.add(new BasicNameValuePair("carteid", mCarteid));
		params.add(new BasicNameValuePair("addition", mAddition));
		// Total and amount are read from the labels, so they carry whatever showTotal or the
		// loaded detail last wrote.
		params.add(new BasicNameValuePair("total", lblNumber.getText().toString()));

		params.add(new BasicNameValuePair("dishes", joinDishes(mFoods)));
		params.add(new BasicNameValuePair("amount", lblAmount.getText().toString()));

		WsHandler wsHandler = new WsHandler(this, WsMethod.wsMgrAddDishes, params);
		wsHandler.setListener(new OnPushDataListener() {

			@Override
			public void onPushDataEvent(List result) {
				// When the server replies, the activity returns RESULT_CANCELED and closes.
				Intent intent = new Intent(OrderingActivity.this, OrderDetailModifyActivity.class);
				OrderingActivity.this.setResult(RESULT_CANCELED, intent);
				OrderingActivity.this.finish();
			}
			
		});
		wsHandler.execute();		
	}

	/**
	 * Each dish is encoded as "id:quantity:price", comma-joined, e.g. "12:2:18.0,15:1.5:30.0".
	 * An empty list gives "".
	 */
	static String joinDishes(List foods) {
		String dishes = "";
		for(DishItem item: (List<DishItem>)foods) {
			// The empty check lets the first dish go in without a leading comma. An encoded dish
			// always contains ":" so it is never empty.
			if(dishes.equals(""))
				dishes = item.getDishId() + ":" + item.getQuantity()  + ":" + item.getPrice();
			else
				dishes += "," + item.getDishId() + ":" + item.getQuantity()  + ":" + item.getPrice();
		}
		return dishes;
	}

	private void onMode() {
		// Flips between mode 1 and mode 2. Mode 1 shows icon_qhlist and mode 2 shows icon_qhgg.
		mViewMode = mViewMode == 1 ? 2 : 1;
		for(OrderingFragment fragment: (List<OrderingFragment>) fragments) {
			fragment.chagnedViewMode(mViewMode);
		}
		Drawable drawableQhGg= getResources().getDrawable(R.drawable.icon_qhlist);
		if (mViewMode == 2) drawableQhGg= getResources().getDrawable(R.drawable.icon_qhgg);
		
		// setCompoundDrawables draws with the bounds already set on the drawable, so they are set
		// to its minimum size first.
		drawableQhGg.setBounds(0, 0, drawableQhGg.getMinimumWidth(), drawableQhGg.getMinimumHeight());
		lblMode.setCompoundDrawables(null, drawableQhGg, null, null);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnConfirm:
			onConfirm();
			break;
		case R.id.textViewTitle:
			onBack();
			
			break;
		case R.id.lblCategory: {
			// Toggles between the category grid and the pager and swaps the arrow icon.
			// isSelectBtnDown records which of them is showing.
			if (!isSelectBtnDown) {
				isSelectBtnDown = true;
				gridCategory.setVisibility(View.VISIBLE); 
				viewPager.setVisibility(View.GONE); 
				Drawable drawableQhGg= getResources().getDrawable(R.drawable.icon_classup);
				drawableQhGg.setBounds(0, 0, drawableQhGg.getMinimumWidth(), drawableQhGg.getMinimumHeight());
				lblCategory.setImageDrawable(drawableQhGg);
			} else {
				isSelectBtnDown = false;
	      gridCategory.setVisibility(View.GONE); 
	    		viewPager.setVisibility(View.VISIBLE); 
	    		Drawable drawableQhGg= getResources().getDrawable(R.drawable.icon_classdown);
	    		drawableQhGg.setBounds(0, 0, drawableQhGg.getMinimumWidth(), drawableQhGg.getMinimumHeight());
	    		lblCategory.setImageDrawable(drawableQhGg);
			}
			
			} break;
		case R.id.lblMode:
			onMode();
			break;
		case R.id.lblAll:  {
			// Page 0 is the "全部" page, and onPageSelected then clears the tab and selects lblAll.
			viewPager.setCurrentItem(0);					
			}break;
		  case R.id.searchBtn: {
				keyEditor.clearFocus();
				hideKeyBoard();
				findFoodNameLike();		  	
		  } break;
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bundle bundle = data.getExtras();
		switch(resultCode) {
		case RESULT_OK:
			
			break;
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The views must exist before either request starts, because both listeners write to them.
		// The two requests do not depend on each other.
		initView();
		loadMenu("");
		loadOrderDetail();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Sends the back key to onBack and does not call super.
		case KeyEvent.KEYCODE_BACK:
			onBack();
			break;
		}
		return false;
	}

	@Override
	protected void onStop() {
      // The executor is shut down only if one has been set.
      if (scheduledExecutorService != null) {
  		  scheduledExecutorService.shutdown();
  	  }
		
		super.onStop();
	}

	public void setOrderNumber(boolean isAdd) {
		// An add raises mTotal only after updateCount has run. The label is made visible when
		// mTotal > 0, and this method does not hide it.
		if (isAdd) {
			if (startChangedCount)
				mTotal += 1;
		}
		if (mTotal > 0) {
			lblNumber.setVisibility(View.VISIBLE);
		}
	}
	private void setAnim(final View v, int[] start_location, int[] end_location) {

		anim_mask_layout = null;
		anim_mask_layout = createAnimLayout();
		anim_mask_layout.addView(v);//把动画小球添加到动画层
		final View view = addViewToAnimLayout(anim_mask_layout, v, start_location);
		// The offsets move the view from start to end, with 30 px more on x. Example: start
		// (100,500) and end (40,1200) give xoffset -30 and yoffset 700.
		final int xoffset = end_location[0] - start_location[0]+30;
		int yoffset = end_location[1] - start_location[1];
		
		TranslateAnimation translateAnimationX = new TranslateAnimation(0,xoffset,0,0);
	    //Interpolator/*插补器*/
	    translateAnimationX.setInterpolator(new LinearInterpolator());
	    translateAnimationX.setRepeatCount(0);
	    translateAnimationX.setFillAfter(true);
	    
	    TranslateAnimation  translateAnimationY =  new TranslateAnimation(0, 0, 0,yoffset);
	    // Linear x motion with accelerating y motion traces a curved path.
	    translateAnimationY.setInterpolator(new AccelerateInterpolator());
	    translateAnimationY.setRepeatCount(0);
	    translateAnimationX.setFillAfter(true);
	    
	    // AnimationSet(false) lets each child keep its own interpolator. The duration of 800 set
	    // on the set applies to both children.
	    AnimationSet set = new AnimationSet(false);
	    set.setFillAfter(false);
	    set.addAnimation(translateAnimationY);
	    set.addAnimation(translateAnimationX);
	    set.setDuration(800);//动画的执行时间
	    view.startAnimation(set);
	    //动画监听事件
	    set.setAnimationListener(new Animation.AnimationListener() {
	        //动画的开始，动画在开始的时候执行
	        @Override
	        public void onAnimationStart(Animation animation) {
	            v.setVisibility(View.VISIBLE);
	        }
	        //动画的结束，动画在结束的时候执行
	        @Override
	        public void onAnimationEnd(Animation animation) {
	            // Hides the animated view when the flight ends.
	            v.setVisibility(View.GONE);
	        }
	        //动画的重复，动画在重复的时候执行
	        @Override
	        public void onAnimationRepeat(Animation animation) {
	        	
	        }           
	    });
	}
	
	private void showCategory(View v) {
		// The popup is built once and reused on later calls.
		if (popupWindow == null) {
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.layout_category, null);  
			LhobaGridView gridCategory = (LhobaGridView) view.findViewById(R.id.gridCategory);
			listCategory = new ArrayList();
			for(String category: (List<String>) categorys) {
				listCategory.add(new ValueHolder(category));
			}
			categoryAdapter = new CityAreaAdapter(this, listCategory, gridCategory);
			gridCategory.setAdapter(categoryAdapter);

			gridCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					popupWindow.dismiss();
				}
				
			});
			gridCategory.postInvalidate();
			
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm =  getWindowManager();
			Display display = wm.getDefaultDisplay();
			display.getMetrics(dm);
			
			int width = dm.widthPixels;
			
			// The popup is as wide as the screen, so xPos works out to 0 when both width reads
			// agree, for example 1080/2 - 1080/2 = 0.
			popupWindow = new PopupWindow(view, width, LayoutParams.WRAP_CONTENT);
		}
		
		// 填充背景色  
        ColorDrawable colorDrawable = new ColorDrawable(0x90000000);  
        popupWindow.setBackgroundDrawable(colorDrawable);  
        ColorDrawable cd = new ColorDrawable(0x00000000);
        // The transparent drawable replaces the one set just before. A background lets outside
        // touches dismiss the popup.
        popupWindow.setBackgroundDrawable(cd);
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();  
        // Dims the whole activity window while the popup is shown. The dismiss listener restores
        // the alpha to 1.
        lp.alpha = 0.4f;  
        this.getWindow().setAttributes(lp);  
        //点击其他区域让他消失
		popupWindow.setFocusable(true);
		
		popupWindow.setOutsideTouchable(true);  //捕获非弹出菜单区域

		Display dis = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int xPos = dis.getWidth()/2-popupWindow.getWidth()/2;
		popupWindow.showAsDropDown(v, xPos, 10);
		  //监听菜单关闭，关闭时将窗口背景改回
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {  
 
            @Override  
            public void onDismiss() {  
                WindowManager.LayoutParams lp = getWindow().getAttributes();  
                lp.alpha = 1f;  
                getWindow().setAttributes(lp);  
            }  
        }); 
	}

	final void setAll(boolean selected) {
		if(selected) {
			// TextViewLine draws its selected state from this flag, and invalidate makes it
			// redraw.
			lblAll.Selected = true;
			lblAll.invalidate();
		}
		else {
			lblAll.Selected = false;
			lblAll.invalidate();
		}
	}
	public void updateCount(final DishItem item) {
		boolean isExist = false;
		startChangedCount = true;
		// Dishes are matched by id. An integer dish gets +1 as a whole number, for example "2"
		// becomes "3". Any other dish adds 1.0, rounded to one decimal, for example "1.5" becomes
		// "2.5".
		for(DishItem dish: (List<DishItem>)mFoods) {
			if (dish.getDishId().equals(item.getDishId())) {
				if (dish.getCouponDish() == 0)
					dish.setQuantity(Integer.toString(Integer.parseInt(dish.getQuantity())+1));
				else
					dish.setQuantity(Float.toString(NumberFormatUtil.roundOneDecimal(Float.parseFloat(dish.getQuantity())+1)));
				isExist = true;
				break;
			}
		}
		
		if (isExist == false) {
			// A new dish is appended with its own quantity, unchanged.
			mFoods.add(item);
		}
		
		showTotal(mFoods, lblNumber, lblAmount);
		mOrdering = true;
	}

	/**
	 * Shows the item count and the amount of the whole list in the two labels.
	 */
	static void showTotal(List foods, TextView lblNumber, TextView lblAmount) {
		int count = 0;
		float amount = 0;
		for(DishItem dish: (List<DishItem>)foods) {
			if (dish.getCouponDish() == 0)
				count += Integer.parseInt(dish.getQuantity());
			else {
				// Any other dish counts once if its quantity is above the tolerance, whatever the
				// amount.
				if (Float.parseFloat(dish.getQuantity()) > FloatConstants.tolerance) count += 1;
			}

			// Rounds to one decimal after each dish. Example: 2 × 18.0 gives 36.0, then 1.5 × 30.0
			// adds 45.0 for 81.0, and the count is 2 + 1 = 3.
			amount = NumberFormatUtil.roundOneDecimal(Float.parseFloat(dish.getQuantity()) * Float.parseFloat(dish.getPrice()) + amount);
		}
		lblNumber.setText(Integer.toString(count));
		lblAmount.setText(Float.toString(amount));
	}
}
