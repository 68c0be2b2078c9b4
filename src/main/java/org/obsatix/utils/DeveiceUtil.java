/*
 * Static helpers for a game activity that read device, locale, storage, memory and network state
 * and open external apps or store pages, with most of them reaching Android services through
 * GameActivity.getInstance(). The device id flows from getOpenUid to getStoredDeviceId, which
 * reads the in-memory deviceIdCache and then the "g_preferences" store, and then to
 * OpenUDID_manager.verifyUDID. An id that fails verification is rebuilt from the OpenUDID value,
 * "_" and the channel prefix, then written back by saveUid. deviceIdCache and isNewInstallDevice
 * are static state shared by these calls. Most methods catch their own exceptions and return a
 * fallback such as "", -1, false, null or "UNKNOWN".
 */
package org.obsatix.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.obsatix.notifylib.GameActivity;
import com.obsatix.publish.IPublishChannel;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.OpenUDID.OpenUDID_manager;
import org.obsatix.notifies.LocalNotificationJobService;
import org.obsatix.util.TimeHelper;

public class DeveiceUtil {
	private static String TAG = "DeviceUtil";

	private final static String PREF_KEY_HG_DEV_ID = "com.hts.ams.uid";
	private final static String PREF_SETTING_DEVICE = "g_preferences";

	/**
	 * Returns free space on the data partition in MiB. From API 18 it divides getAvailableBytes by
	 * 1024*1024; older devices multiply available blocks by block size.
	 */
	public static long GetFreeDiskSpace(){
		try {
			StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
			long blockSize = 0;
			long availableBlocks = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
				return stat.getAvailableBytes() / ( 1024 * 1024 );
			}
			else{
				//noinspection deprecation
				blockSize = stat.getBlockSize();
				//noinspection deprecation
				availableBlocks = stat.getAvailableBlocks();
				// Blocks are divided by 1024 before multiplying, so fewer than 1024 blocks report
				// 0. Example: 2,097,152 blocks of 4096 bytes gives (2097152/1024)*4096/1024 =
				// 2048*4096/1024 = 8192 MiB.
				return (availableBlocks/1024) * blockSize/1024;
			}
		} catch (Throwable e) {
			e.printStackTrace();
			// Any failure reports 1024 MiB, so callers get a plausible size rather than an error
			// marker.
			return  1024;
		}
	}

	public static int getSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static String getSimpleOSVersion() {
		return Build.VERSION.RELEASE;
	}


	/**
	 * Last id read from preferences. A value of three characters or fewer counts as absent and
	 * makes getStoredDeviceId read preferences again.
	 */
	private static String deviceIdCache = null;

	/**
	 * Synchronized on the class. Returns this package's versionCode, or 0 when the package lookup
	 * throws.
	 */
	public synchronized static int getVersionCode(Context context) {
		try {
			PackageInfo packageInfo;
			packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}


	/**
	 * Returns the stored device id, or "" when none is stored, the value has three characters or
	 * fewer, or any exception is thrown.
	 */
	public static String getStoredDeviceId(){
		try {
			String devId = "";
            Activity mainActivity = GameActivity.getInstance();
            // Preferences are read only while the cache is null or too short, so a longer cached
            // value is served without touching storage.
            if(deviceIdCache==null||deviceIdCache.length()<=3){
                SharedPreferences settings = mainActivity.getSharedPreferences(PREF_SETTING_DEVICE, Context.MODE_PRIVATE);
                if (settings != null) {
            	    deviceIdCache = settings.getString(PREF_KEY_HG_DEV_ID, "");
                }
            }
            // Example: a stored "abc" has length 3 and returns "", the same as no id at all.
            if(!TextUtils.isEmpty(deviceIdCache)&&deviceIdCache.length()>3)devId = deviceIdCache;
            return devId;
        }catch(Exception ex)
        {
        }
        return "";
	}



	// Get Unique ID Method
	public static boolean isNewInstallDevice=false;
	/**
	 * commit() writes synchronously, so the id is on disk when this returns. The cache is left as
	 * it is and only picks the value up on a later reread.
	 */
	public static void saveUid(String uid)
	{
		Log.d(TAG, "saveUid :" + uid);
		Activity mainActivity = GameActivity.getInstance();
		SharedPreferences settings = mainActivity.getSharedPreferences(PREF_SETTING_DEVICE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		
		edit.putString(PREF_KEY_HG_DEV_ID, uid);
		edit.commit();
	}
	public static String getOpenUid() {
		IPublishChannel publish = GameActivity.getInstance().getPublisher();
		return getOpenUid(publish);
	}
	/**
	 * Returns the stored id when verifyUDID accepts it. Otherwise it builds a new id, marks the
	 * install as new and persists the id. isNewInstallDevice is only ever set to true here, never
	 * cleared.
	 */
	public static String getOpenUid(IPublishChannel pub){
		Log.d(TAG, "getOpenUid()");
		
		String openUID = getStoredDeviceId();
		
		if(!OpenUDID_manager.verifyUDID(openUID)){
			isNewInstallDevice = true;
			// Example: an OpenUDID value "X" with a null channel becomes "X_hg_ams_gp".
			openUID = OpenUDID_manager.getOpenUDID(GameActivity.getInstance().getApplicationContext()) + "_"+ GetPrefUid(pub);
			Log.d(TAG, "getOpenUDID is :" + openUID);
			saveUid(openUID);
		}
		
		return openUID;
	}
	
	/**
	 * A null channel falls back to the fixed prefix "hg_ams_gp"; otherwise the channel supplies
	 * its own prefix.
	 */
	private static String GetPrefUid(IPublishChannel pub){
		if(pub ==null) return "hg_ams_gp";
		return pub.GetPrefUid();
	}
	
	/**
	 * Same as getOpenUid(pub), including its side effects of saving the id and setting
	 * isNewInstallDevice.
	 */
	public static String generalOpenUid(IPublishChannel pub) {
		return getOpenUid(pub);
	}
	
	/**
	 * 获取一个HH：mm格式的时间
	 */
	public static String GetTimeAsHHmm(){
		return TimeHelper.GetCurrentHHmm();
	}
	/**
	 * 获取网络的连接状态；
	 */
	public static boolean isNetworkAvailable(){
		// Returns false when there is no ConnectivityManager or no active network. Otherwise the
		// result is the active network's isAvailable().
		ConnectivityManager cm = ((ConnectivityManager)GameActivity.getInstance().getApplicationContext().
				getSystemService(Context.CONNECTIVITY_SERVICE));
		if (cm == null) {
			return false;			
		} else {

			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null) {
				return info.isAvailable();
			}
		}
		return false;
	
	}

	/**
	 * Returns the default locale's language code, except that Chinese is split by region. zh_CN
	 * gives "zh-Hans", zh_TW gives "zh-Hant", and other regions such as zh_HK give plain "zh".
	 */
	public static String getLanguage() {
		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage();
		if (lang.compareTo("zh") == 0) {
			if (locale.getCountry().equals("CN")) {
			   return "zh-Hans";
			} else if (locale.getCountry().equals("TW")) {
			   return "zh-Hant";
			}
		}
		return lang;
	}
	
	public static String getCountry() {
		Locale locale = Locale.getDefault();
		return locale.getCountry();
	}
	
	
    /**
     * Unlike getOpenUid, this does not guard against a null publisher.
     */
    public static String getPublishChannel()
    {
    	return GameActivity.getInstance().getPublisher().getPublishChannel();
    }
    
    public static float GetBatteryLevelRatio()
    {
    	return BatteryMonitor.GetBatteryLevelRatio();
    }
    public static boolean IsBatteryCharging()
    {
    	return BatteryMonitor.IsBatteryCharging();
    }
    public static boolean IsSupportGameServices(){
    	return GameActivity.isGooglePlayServicesAvailable(GameActivity.getInstance() );
    }
    /**
     * Opens any URL with ACTION_VIEW. A parse failure or a missing handler is only logged.
     */
    public static void RateAppInMarket(final String urlpath)
    {
    	try
    	{
       		Log.d("RateApp",urlpath);
    		Uri uri = Uri.parse(urlpath);
    		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
    		
        	GameActivity.getInstance().startActivity(intent);
    	}
    	catch(Exception ex)
    	{
       		Log.d("RateAppInMarket",ex.getMessage());   		
    	}
    }
    /**
     * Returns false when a target package is named but not installed, or when starting the
     * activity throws. A null target package skips the install check and returns true once the
     * activity starts.
     */
    public static boolean CallAppByUrl(final String paramAppUrl,final String targetPackageName)
    {
    	try
    	{
       		Log.d("CallAppByUrl",paramAppUrl);
    		Uri uri = Uri.parse(paramAppUrl);
    		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
    		Activity mainActivity = GameActivity.getInstance();
    		// Only open the URL when the target app is installed
    		if(targetPackageName!=null)
    		{
    			if(!CheckPackage(targetPackageName))
    			{
    				return false;
    			}
    		}
    		mainActivity.startActivity(intent);
    	}
    	catch(Exception ex)
    	{
    		Log.d("CallAppByUrl",ex.getMessage());   
    		return false;
    	}
    	return true;
    }
    
    /**
     * getPackageInfo throws for a package that is not installed; that exception is swallowed and
     * reported as false.
     */
    private static boolean CheckPackage(final String packageName)
    {
    	try {
			PackageInfo info=GameActivity.getInstance().getPackageManager().getPackageInfo(packageName, 0);
			if(info!=null) return true;
    	}catch(Exception ex){}
		return false;
    }
    
    /**
     * The store intent is started before finish() and killProcess, so it is dispatched while the
     * process is still alive. This method never returns normally.
     */
    public static void DownLoadFromMarket()
    {
    	Activity activity = GameActivity.getInstance();
    	openAppsInMarket(activity, -1);
    	activity.finish();
    	android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    /**
     * A requestCode of -1 means a plain startActivity; any other value uses startActivityForResult
     * so the caller gets a result callback.
     */
    public static void openAppsInMarket(Activity activity, int requestCode) {
		try {
			Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			if (requestCode != -1) {
				activity.startActivityForResult(it, requestCode);
			} else {
				activity.startActivity(it);				
			}
		} catch (Exception e) {
			// Fall back to the Play Store web page when no market app handles the intent
			Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName());
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			if (requestCode != -1) {
				activity.startActivityForResult(it, requestCode);
			} else {
				activity.startActivity(it);
			}
		}
	}
    
    /**
     * Builds the URL from game_id with %s. When the checked package has a launch intent, the app's
     * own link scheme is used; otherwise the web page is used. Any failure is silently ignored.
     */
    public static void OpenLobiCommunity(String game_id){
    	Log.d("HG","HG openLobiCommunity " + game_id);
    	try{
    		Activity activity = GameActivity.getInstance();
    		String url;
    		if(activity.getPackageManager().getLaunchIntentForPackage("com.kayac.nakamap")!=null)
    		{
    			url = String.format("lobi://game_community?gameId=%s", game_id);
        	}else{
        		url = String.format("https://web.lobi.co/special/community-lp/%s", game_id);
        	}
    		
    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    		activity.startActivity(intent);
    		
    	}catch(Exception ex){

    	}
    }
     
    /**
     * Example: availMem of 1,572,864,000 bytes is 1500 MiB; with a 512 MiB max heap and a large
     * memory class of 512 the result is "SysFree(mb):1500,IsLowMemory:false Heap:512/512". Returns
     * "" on failure.
     */
    public static String GetMemoryInfo(){
    	 try{
  	       ActivityManager actManager = (ActivityManager) GameActivity.getInstance()
  	                .getSystemService(Context.ACTIVITY_SERVICE);
  	       
  	        int memoryClass = actManager.getLargeMemoryClass();
  	        int maxH = (int)(Runtime.getRuntime().maxMemory()/(1024*1024));
  	        
  	        ActivityManager.MemoryInfo mmi = new ActivityManager.MemoryInfo();
  	        actManager.getMemoryInfo(mmi);
  	        boolean IsLowMem = mmi.lowMemory;
  	        int SysFreeMem = (int)(mmi.availMem/(1024*1024));
  	        return String.format("SysFree(mb):%d,IsLowMemory:%b Heap:%d/%d",SysFreeMem,IsLowMem,maxH,memoryClass);
  	    }catch(Exception ex){
  	     
  	    }
  	    return "";
    }
    
    /**
     * Returns available system memory in KiB, or -1 on failure. The int range covers about 2 TiB
     * in KiB.
     */
    public static int GetFreeMemoryKb(){
     	 try{
     	       ActivityManager actManager = (ActivityManager) GameActivity.getInstance()
     	                .getSystemService(Context.ACTIVITY_SERVICE);
     	       
     	        ActivityManager.MemoryInfo mmi = new ActivityManager.MemoryInfo();
     	        actManager.getMemoryInfo(mmi);
     	        return (int)(mmi.availMem/(1024));
     	    }catch(Exception ex){
     	     
     	    }
     	    return -1;
    }
    
    /*
     * 获取当前网络连接类型(Wifi、Wimax或移动网络制式)
     */
    public static String GetMobileNetWorkName() {
		// Returns "Wifi", "Wimax", or for mobile data the mapped subtype label, a comma and the
		// subtype name, for example "4GLTE," followed by that name. Other connection types, no
		// active network, or an exception all give "UNKNOWN".
		try{
			ConnectivityManager cm = ((ConnectivityManager) GameActivity.getInstance()
					.getApplicationContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE));
			if (cm == null) {
			
			} else {
               NetworkInfo info = cm.getActiveNetworkInfo();
				if (info != null) {
					int type = info.getType();
					if(type==ConnectivityManager.TYPE_WIFI) return "Wifi";
					else if(type==ConnectivityManager.TYPE_WIMAX) return "Wimax";
					else if(type==ConnectivityManager.TYPE_MOBILE) {
						return getMobileNetworkType(info.getSubtype())+","+info.getSubtypeName();
					}
				}
			}
		}catch(Exception ex){
			
		}
		return "UNKNOWN";
	}
    /**
     * Maps a TelephonyManager subtype to a label. Most labels match the constant name, but LTE
     * becomes "4GLTE", HSPAP becomes "HSPA+" and TD_SCDMA becomes "TDSCDMA".
     */
    public static String getMobileNetworkType(int subType){
    	 // Codes not listed return "Unknow-<code>", for example "Unknow-20".
    	 if (subType == TelephonyManager.NETWORK_TYPE_CDMA) {
             return "CDMA";
         } else if (subType == TelephonyManager.NETWORK_TYPE_EDGE) {
             return "EDGE";
         } else if (subType == TelephonyManager.NETWORK_TYPE_EVDO_0) {
        	 return "EVDO_0";
         } else if (subType == TelephonyManager.NETWORK_TYPE_EVDO_A) {
        	 return "EVDO_A";
         } else if (subType == TelephonyManager.NETWORK_TYPE_EVDO_B) {
        	 return "EVDO_B";
         } else if (subType == TelephonyManager.NETWORK_TYPE_GPRS) {
        	 return "GPRS";
         } else if (subType == TelephonyManager.NETWORK_TYPE_GSM) {
        	 return "GSM";
         } else if (subType == TelephonyManager.NETWORK_TYPE_HSDPA) {
        	 return "HSDPA";
         } else if (subType == TelephonyManager.NETWORK_TYPE_HSPA) {
        	 return "HSPA";
         } else if (subType == TelephonyManager.NETWORK_TYPE_HSUPA) {
        	 return "HSUPA";
         } else if (subType == TelephonyManager.NETWORK_TYPE_IDEN) {
        	 return "IDEN";
         } else if (subType == TelephonyManager.NETWORK_TYPE_IWLAN) {
        	 return "IWLAN";
         } else if (subType == TelephonyManager.NETWORK_TYPE_TD_SCDMA) {
        	 return "TDSCDMA";
         } else if (subType == TelephonyManager.NETWORK_TYPE_UMTS) {
        	 return "UMTS";
         } else if (subType == TelephonyManager.NETWORK_TYPE_LTE) {
        	 return "4GLTE";
         } else if (subType == TelephonyManager.NETWORK_TYPE_HSPAP) {
        	 return "HSPA+";
         }
         return "Unknow-" + subType;		
   }

	/**
	 * The application context is taken before finish() so the service can still be started from
	 * it. Any exception before System.exit(0) is swallowed, and the process then stays alive.
	 */
	public static void ForceQuit() {
		try {
			Context main = GameActivity.getInstance().getApplicationContext();

			GameActivity.getInstance().finish();

			ReStartJobService(main);
			System.exit(0);
		}catch (Exception ex) {
		}
	}
	/**
	 * Starts the service by explicit component. Any Throwable is logged rather than thrown, so
	 * ForceQuit still reaches System.exit.
	 */
	private static void ReStartJobService(Context main){
    	try {
			Intent intent = new Intent(main, LocalNotificationJobService.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			main.startService(intent);
			Log.d("HGPush","ReStartedJobService");
		}catch(Throwable tex){
    		Log.e("HGPush","Exception for ReStartJobService",tex);
		}
	}

	/**
	 * Only diagonals within 7.8–8.0, 9.6–10 or 12.8–13 inches count as tablets. For example 10.0
	 * qualifies, while 8.9 and 11 do not.
	 */
	public static boolean IsTablet(){
		WindowManager wm = (WindowManager) GameActivity.getInstance().getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		float widthPixels = display.getWidth();
		float heightPixels = display.getHeight();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		// Diagonal in inches from each side over its physical dpi. For example, 1536x2048 at 256 dpi
		// gives 2560 / 256 = 10.0.
		double diagonalInches = Math.sqrt(Math.pow(widthPixels / dm.xdpi, 2) + Math.pow(heightPixels / dm.ydpi, 2));
		if ((diagonalInches >= 7.8 && diagonalInches <= 8.0)
				|| (diagonalInches >= 9.6 && diagonalInches <= 10)
				|| (diagonalInches >= 12.8 && diagonalInches <= 13)) {
			Log.v(TAG,"====================isTablet");
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Returns the asset's bytes, or null on IOException. Other exceptions propagate, but the
	 * finally block still closes the stream.
	 */
	public static byte[] readAssetsFile(String textLoc){
		InputStream inputStream = null;
		try {
			inputStream = GameActivity.getInstance().getAssets().open(textLoc);
			// available() is used as the asset size, read in full.
			byte[] bytes = new byte[inputStream.available()];
			new DataInputStream(inputStream).readFully(bytes);
			return bytes;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inputStream!=null){
				try {
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

}
