/*
 * Runs once at process start and fills the static fields of Variables, plus the directory fields
 * of CapFileUtil, so other code can read app settings without a Context. The values come from
 * string resources, manifest meta-data, the locale, Build, and the app's storage paths. The
 * "VitaminConfig" preferences are opened first because getAppUUID and getUniqueDeviceId read and
 * write them, and those two run last. Device-ID lookup falls back in order: Wi-Fi MAC (before
 * Android M only), Build.SERIAL, ANDROID_ID, then a persisted app UUID. An exception in the
 * device-info block is printed, and the assignments after it in that block are skipped.
 */
package jp.elbeza.sensil;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;

import jp.elbeza.cap.internal.misc.CapFileUtil;
import jp.elbeza.sensil.ui.ResourcesUtil;

public class VitaminApplication extends Application
{
	/**
	 * Stays null until onCreate assigns it; getAppUUID and setAppUUID dereference it, so they may
	 * only run after that assignment.
	 */
	private SharedPreferences config = null;

	@Override
	public void onCreate()
    {
		super.onCreate();

		ResourcesUtil.getInstance().setConfig(this);
		
		Context context = this.getApplicationContext();
	
		// 環境設定情報の取得
		this.config = context.getSharedPreferences("VitaminConfig", Context.MODE_PRIVATE);
		Variables.SHARE_PREF = config;
		// APPID and MARKETID resources must hold decimal integers: parseInt sits outside the try,
		// so a NumberFormatException here leaves onCreate.
		Variables.APPID = Integer.parseInt(context.getResources().getString(R.string.APPID));
		Variables.PHASE = context.getResources().getString(R.string.PHASE);
		Variables.MARKETID = Integer.parseInt(context.getResources().getString(R.string.MARKETID));
		Variables.MARKET_APPID_1 = context.getResources().getString(R.string.MARKET_APPID_1);
		// The paid-app market ID is set to the same value as the regular one.
		Variables.MARKET_PAID_APPID_1 = Variables.MARKET_APPID_1;
		Variables.CONSUMER_KEY = TWITTER_KEY;
		Variables.CONSUMER_SECRET = TWITTER_SECRET;

		// 言語
		Locale loc = this.getResources().getConfiguration().locale;
		Variables.LANGAUGE_CODE = loc.getLanguage();
		Variables.COUNTRY_CODE = loc.getCountry();
		
		// 端末情報の取得
		try
		{
			String packageName = context.getPackageName();
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
			PackageItemInfo appinfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);

		    Variables.VERSION_NAME = packageInfo.versionName;
		    // Bundle.getInt yields 0 when the key is absent; a null metaData throws and jumps to
		    // the catch, leaving every later field in the block unset.
		    Variables.VERSION_CODE = appinfo.metaData.getInt(KEY_VERSION_CODE);
		    Variables.RES_VERSION_CODE = appinfo.metaData.getInt(KEY_RESOURCE_CODE);
		    Variables.PACKAGE_NAME = packageInfo.packageName;
		    Variables.DEVICE_PRODUCT = Build.PRODUCT;
		    Variables.ANDROID_SDK_VERSION = String.valueOf(Build.VERSION.SDK_INT);
		    Variables.WRITABLE_DIR = context.getFilesDir().getAbsolutePath();
		    // The trailing slash lets callers append a file name directly, e.g. WRITABLE_DIR +
		    // "a.dat".
		    Variables.WRITABLE_DIR = Variables.WRITABLE_DIR + "/";
		    CapFileUtil.WRITABLE_DIR = Variables.WRITABLE_DIR;
			
		    DebugManager.printLog("Variables.RES_VERSION_CODE => " + Variables.RES_VERSION_CODE);
		    DebugManager.printLog("Variables.VERSION_CODE => " + Variables.VERSION_CODE);
		    
			File externalPath = context.getExternalCacheDir(); 	// 外部ストレージキャッシュパス
			File cache = context.getCacheDir();					// 内部ストレージキャッシュパス
			
			DebugManager.printLog("VITAMIN", "common externalPath : " + externalPath);
			DebugManager.printLog("VITAMIN", "common cache : " + cache);
			
		    // getExternalCacheDir returns null when external storage is unavailable; EXTERNAL_DIR
		    // is then left untouched.
		    if(externalPath != null)
		    {
		    	String extCacheDir = externalPath.getAbsolutePath();
				// Dropping the last segment turns ".../Android/data/<pkg>/cache" into
				// ".../Android/data/<pkg>", the app's external root, and the slash is added after.
				int cacheDirIndex = extCacheDir.lastIndexOf(File.separator);
				Variables.EXTERNAL_DIR = extCacheDir.substring(0, cacheDirIndex);
				Variables.EXTERNAL_DIR = Variables.EXTERNAL_DIR + "/";
				CapFileUtil.EXTERNAL_DIR = Variables.EXTERNAL_DIR;
		    }

		    // APPUUID is stored first; if getUniqueDeviceId falls back to getAppUUID, it gets the
		    // same persisted value.
		    Variables.APPUUID = getAppUUID();
		    Variables.DEVICEID = getUniqueDeviceId();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		DebugManager.printLog("Application::onCreate");
	}

	/**
	 * アプリが端末のメモリ不足状態になった場合に呼び出し
	 */
	@Override
	public void onLowMemory()
	{
		DebugManager.printWarning("Application::onLowMemory");
		super.onLowMemory();
	}

	/**
	 * アプリが終了する場合に呼び出し
	 */
	@Override
	public void onTerminate()
	{
		DebugManager.printLog("Application::onTerminate");
		super.onTerminate();
	}

	/**
	 * Each step runs only when the earlier ones left udid null or blank; step 3 also retries on
	 * Build.UNKNOWN. Each step has its own try, so a failing source still lets the next one run.
	 * The result is null only when every source, including the app UUID, fails.
	 */
	private String getUniqueDeviceId() throws Exception
	{
    	String udid = null;

    	// STEP 1. MAC ADDRESS
    	try
    	{
    		// Below API 23 the MAC is read; on newer versions udid stays null here, so the chain
    		// moves on to the serial.
    		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
    		{
	    		WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
	    		WifiInfo wi = wm.getConnectionInfo();
	    		if(wi != null)
	    		{
	        		udid = wi.getMacAddress();
	    		}
    		}
    		DebugManager.printLog("MLD", "STEP 1. MAC ADDRESS : " + udid);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	try
    	{
    		if(udid != null)
    		{
    			udid = udid.trim();
    			if("".equals(udid))
    			{
    			}
    		}
    		DebugManager.printLog("MLD", "STEP 2. DEVICE ID : " + udid);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	// STEP 2. SERIAL NUMBER
    	try
    	{
    		if(udid != null)
    		{
    			udid = udid.trim();
    			if("".equals(udid))
    			{
		    		udid = Build.SERIAL;
    			}
    		}
    		else
    		{
        		udid = Build.SERIAL;
    		}
    		DebugManager.printLog("MLD", "STEP 3. SERIAL NUMBER : " + udid);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}

    	// STEP 3. ANDROID ID
    	try
    	{
    		if(udid != null)
    		{
    			udid = udid.trim();
    			// Build.UNKNOWN: the serial is hidden from apps
    			if("".equals(udid) || Build.UNKNOWN.equals(udid))
    			{
		    		// ANDROID_ID replaces a blank or unknown serial.
		    		udid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			    }
    		}
    		else
    		{
        		udid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    		}
    		DebugManager.printLog("MLD", "STEP 4. ANDROID ID : " + udid);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}

    	// STEP 4. APP UUID
    	try
    	{
    		if(udid != null)
    		{
    			udid = udid.trim();
		    	if("".equals(udid))
		    	{
		    		udid = getAppUUID();
		    	}
    		}
    		else
    		{
    			udid = getAppUUID();
    		}
    		DebugManager.printLog("MLD", "STEP 5. UUID : " + udid);

    		// A blank result is normalised to null, so callers never receive "".
    		if(udid != null)
    		{
    			udid = udid.trim();
		    	if("".equals(udid))
		    	{
		    		udid = null;
		    	}
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	// デバイスIDを返す
    	DebugManager.printLog("MLD", "udid : " + udid);
		return udid;
	}

    /**
     * Looks up apply() by reflection; when found it is invoked and any error is swallowed,
     * otherwise the synchronous commit() is used.
     */
    private void preferenceCommit(SharedPreferences.Editor ed)
	{
    	Method m = null;
    	if(ed != null)
    	{
        	try
        	{
				m = ed.getClass().getMethod("apply", new Class[]{});
			}
        	catch (NoSuchMethodException e)
			{
			}
    	}

    	if(m != null)
    	{
    		try
    		{
    			m.invoke(ed);
    		}
    		catch (Exception e)
    		{
    		}
    	}
    	else
    	{
    		ed.commit();
    	}
    }

	/**
	 * ユニークなアプリ識別用ID生成
	 * @return
	 * @throws Exception 
	 */
	private String makeAppUUID() throws Exception
	{
		// Produces "<epoch millis>_<32 hex digits>", e.g. "12345_" followed by a dash-free random
		// UUID.
		StringBuilder bld = new StringBuilder(Long.toString(System.currentTimeMillis()));
		bld.append("_");

		bld.append(UUID.randomUUID().toString().replaceAll("-", ""));
		return bld.toString();
	}
	
	/**
	 * ユニークなアプリ識別用IDを取得
	 * @return
	 */
	private String getAppUUID()
	{
		String uuid = null;
		try
		{
			// Generated at most once and stored under "apuuid", so later calls and launches return
			// the same value; any exception is swallowed and the current uuid value, possibly
			// null, is returned.
			uuid = config.getString("apuuid", null);
			if(uuid == null)
			{
				uuid = makeAppUUID();
				setAppUUID(uuid);
			}
		}
		catch (Exception e)
		{
		}
		return uuid;
	}
	
	/**
	 * ユニークなアプリ識別用ID設定
	 * @param uuid
	 */
	private void setAppUUID(String uuid)
	{
		// The commit is in finally, so it is attempted even if putString throws.
		SharedPreferences.Editor ed = config.edit();
		try
		{
			ed.putString("apuuid", uuid);
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				preferenceCommit(ed);
			}
			catch (Exception ee)
			{
			}
		}
	}

	/**
	 * バージョンコード
	 */
	private static final String KEY_VERSION_CODE = "jp.co.elbeza.app.versionCode";
	
	/**
	 * リソースコード
	 */
	private static final String KEY_RESOURCE_CODE = "jp.co.elbeza.app.resourceCode";

	/**
	 * Copied into Variables.CONSUMER_KEY by onCreate, as TWITTER_SECRET is into CONSUMER_SECRET.
	 */
	private static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
    private static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";
}
