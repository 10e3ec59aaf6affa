/*
 * Holds the process-wide state the other screens read through static members: the logged-in data
 * in Global, a shared Toast, the list of open activities and the web-service method names.
 * onCreate must run first, because it creates the Toast and Global, sets up crash handling, push,
 * the Baidu map SDK and the image loader. After that, screens call checkLogin to send users
 * without a user id to LoginActivity and getUrl to build request addresses. The helpers
 * showToastMessage and stopAllActivities act on the shared state.
 */
package cn.zaldalio.hezhen.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import cn.zaldalio.hezhen.activity.LoginActivity;
import cn.zaldalio.hezhen.handler.CrashHandler;
import cn.zaldalio.hezhen.model.TextItem;
import cn.zaldalio.hezhen.util.Notifier;
import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.SDKInitializer;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;

public class App extends Application {
	// 广告图片的存放路径
	public static final String AD_IAMGE_PATH = "/sdcard/hezhen/hezhen_ad.jpg";
	
	//正式
	public static final String SERVER_URL = "http://#city#.api.example:7003/#city#/ws/";
	//测试
	public static final String SERVER_URL_TEST = "http://#city#.api.example:7007/#city#/ws/";
	
	//是否测试版本
	public static final boolean IS_TEST = false;
	
	// 是否显示登录以前的测试信息
	public static final boolean SHOW_TEST_MESSAGE = false;
	
	// 是否强制升级
	public static final boolean FORCE_UPDATE = true;
	
	// 全局变量存储
	public static TextItem Global;
	/**
	 * Filled by addActivity and walked by stopAllActivities. Nothing in this code removes entries,
	 * so finished activities stay in the list.
	 */
	public static List currentActivities = new ArrayList();
	
	// 底层共用的Toast
	public static Toast toast;

	// 重启时用到的开关
	public static boolean IS_RESTART = false;
	
	// 左侧菜单选择的第几页
	public static int LEFT_MENU_PAGE = 1;
	
	//apptype 0表示手机端， 1表示ipad端。 
	public static String APPTYPE = "0";
	
	// 是否打开中式英式菜单, 0中式 ,1英式
	public static int OPEN_TYPE = 0;

	/* 服务器请求方法枚举
	 * WS + 控制类 + 方法 + 参数四段式命名方法
	 * 注意控制类，正式和测试有可能不一样 */
	public enum WsMethod {
		wsMgrLogin, // 登陆
		wsMgrAppVersion, // 检查更新
		wsMgrCarteList, // 订单列表
		wsMgrCarteInfo, // 订单信息
		wsGetPayInfo, // 微信参数
		wsMgrCancelCarte, // 取消订单
		wsMgrConfirmCarte, // 确认下单
		wsMgrChangeCarteInfo, // 确认修改
		wsMgrAddDishes, // 点菜
		wsMgrOrderList, // 订单列表
		wsMgrConfirmOrder, // 加菜
		wsMgrCancelOrder, // 可退菜列表
		wsMgrCancelOrderCarte, // 退菜
		wsOrderListByWaiter, // 自助点单提交明细
		wsMgrValidateCode, // 发送短信
		wsMgrHistoryCarte, // 离线订单列表
		wsMgrHistoryOrder, // 历史账单
		wsMgrDineALaCarte, // 微信排队
		wsMgrExchange, // 积分换赠菜
		wsMgrHistoryExchange, // 兑换记录查看
		wsMenuInfo, //菜馆列表
		wsGetDishesMenu, //中式英式菜单
		wsMgrSetCoordinate, //设置地址经纬度
		wsShopPaidSucess, //订单支付成功
		wsMgrCancelAllCarte, //撤单
		wsMgrPrintCarte, //打印
		wsGetAllCoupon, //获取所有
		wsGetAllUserCouponExt, //获取所有红包
		wsMgrPreparedCarte, //进店时间
		wsMgrGetFirstRoom, //获取第一包间号
		wsGetCarteAmount, //获取总费用
		wsCashCouponList, //获取可用红包
		wsMaxCashCouponAmount, //最大金额
		wsCashCouponSet, //红包
		wsLockCashCoupon, //锁住红包
		wsMgrGetPrintOptions //获取打印类型
	}

	// 添加某个Activity
	public static void addActivity(Activity a) {
		currentActivities.add(a);
	}

	// 判断登陆，如未登陆则跳转
	public static boolean checkLogin(final Context context, final int target) {
		// An empty user id means nobody is logged in. Global is only set in onCreate, so this
		// needs the application to be created first. A false return tells the caller to stop,
		// since LoginActivity has already been started with the target code.
		if (Global.getUserId().equals("")) {
			Intent intent = new Intent(context, LoginActivity.class);
			intent.putExtra("target", target);
			context.startActivity(intent);
			
			return false;
		}
		return true;
	}
	
	// 判断登陆，如未登陆则跳转
	public static boolean checkLogin(final Context context, final int target, List<NameValuePair> extras) {
		if (Global.getUserId().equals("")) {
			Intent intent = new Intent(context, LoginActivity.class);
			intent.putExtra("target", target);
			
			// Each pair becomes a string extra after "target" is set, so an extra named "target"
			// replaces the int code. A null list behaves like the two-argument overload.
			if (extras != null) {
				for (NameValuePair extra : extras) {
					intent.putExtra(extra.getName(), extra.getValue());
				}
			}
			
			context.startActivity(intent);
			
			return false;
		}
		return true;
	}
	
	// 拼接请求的URL
	public static String getUrl(WsMethod method, String path, String city) {
		// A city the caller gives always wins. With an empty city, login, version check, SMS code
		// and menu list go to the fixed host "lhoba", and every other listed method goes to
		// Global's city. The default branch only catches WsMethod constants that are not listed
		// here.
		if (city.equals("")) {
			switch (method) {
				case wsMgrLogin:
				case wsMgrAppVersion:
				case wsMgrValidateCode:
				case wsMenuInfo:
					city = "lhoba";
					break;
				case wsMgrCarteList:
				case wsMgrCarteInfo:
				case wsGetPayInfo:
				case wsMgrCancelCarte:
				case wsMgrConfirmCarte:
				case wsMgrChangeCarteInfo:
				case wsMgrAddDishes:
				case wsMgrOrderList:
				case wsMgrConfirmOrder:
				case wsMgrCancelOrder:
				case wsMgrCancelOrderCarte:
				case wsOrderListByWaiter:
				case wsMgrHistoryCarte:
				case wsMgrHistoryOrder:
				case wsMgrDineALaCarte:
				case wsMgrExchange:
				case wsMgrHistoryExchange:
				case wsGetDishesMenu:
				case wsMgrSetCoordinate:
				case wsShopPaidSucess:
				case wsMgrCancelAllCarte:
				case wsMgrPrintCarte:
				case wsGetAllCoupon:
				case wsGetAllUserCouponExt:
				case wsMgrPreparedCarte:
				case wsMgrGetFirstRoom:
				case wsGetCarteAmount:
				case wsCashCouponList:
				case wsMaxCashCouponAmount:
				case wsCashCouponSet:
				case wsLockCashCoupon:
				case wsMgrGetPrintOptions:
					city = Global.getCity();
					break;
				default:
					city = "hezhen";
					break;
			}
		}
		
		String url = SERVER_URL.replace("#city#", city)
				+ method.toString()
				+ path;

		Notifier.logPair("request_url", url);
		
		return url;		
	}

	// 初始化ImageLoader
	public static void initImageLoader(Context context) {
		// The memory cache is 2 * 1024 * 1024 = 2,097,152 bytes. The disk cache is capped at 50 *
		// 1024 * 1024 = 52,428,800 bytes and 100 files, with each file named by the MD5 of its
		// URI. LIFO loads the most recently requested image first, which suits fast-scrolling
		// lists.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
		context)
		
				.threadPriority(Thread.NORM_PRIORITY - 1)
				// 不进行多尺寸图片在内存中的缓存
				.denyCacheImageMultipleSizesInMemory()
				// 设置磁盘缓存文件名称
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				// 设置加载显示图片队列进程
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				// 使用LRU内存缓存
				.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
				// 设置内存缓存的大小
				.memoryCacheSize(2 * 1024 * 1024)
				.discCacheSize(50 * 1024 * 1024).discCacheFileCount(100)
				// 打印Log的Debug模式
				.writeDebugLogs().build();
		ImageLoader.getInstance().init(config);
	}

	/*
	 * showToastMessage 参数一： 显示提示的内容; 参数二： 显示的长短。（Toast.LENGTH_SHORT：短
	 * ，Toast.LENGTH_LONG：长）
	 */

	// 取消同时显示大量Toast
	public static void showToastMessage(String msg) {
		// This keeps the duration of the last call, which is LENGTH_LONG until the two-argument
		// form changes it.
		toast.setText(msg);
		toast.show();
	}

	public static void showToastMessage(String msg, int showType) {
		toast.setText(msg);
		toast.setDuration(showType);
		toast.show();
	}

	// 结束所有Activity
	public static void stopAllActivities() {
		// Null entries are skipped.
		Iterator it = currentActivities.iterator();
		Activity current;

		while (it.hasNext()) {
			current = (Activity) it.next();

			if (current != null) {
				current.finish();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// This is created before anything else, so showToastMessage works as soon as other
		// components start.
		toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);

		CrashHandler crashHandler = CrashHandler.getInstance();
		// 注册crashHandler
		crashHandler.init(getApplicationContext());

		// On API 16 and below, loading AsyncTask here forces its class initialization on the main
		// thread at startup.
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			try {
				Class.forName("android.os.AsyncTask");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		//设置 Push
		JPushInterface.init(this);
		// The push SDK is initialized but push delivery is stopped straight away.
		JPushInterface.stopPush(getApplicationContext());

		// 初始化全局变量
		Global = new TextItem();
		
		// 在使用 SDK 各组间之前初始化 context 信息，传入 ApplicationContext
		SDKInitializer.initialize(getApplicationContext());
		
		//ImageLoader-通用图片处理框架
		initImageLoader(getApplicationContext());
	}
}
