package jp.elbeza.sensil;

import android.content.SharedPreferences;

/**
 * Application-wide values, filled by VitaminApplication.onCreate and read by the bridge to native
 * code, the web browser dialog and the Twitter screens.
 */
public class Variables {
	public static SharedPreferences SHARE_PREF = null;

	public static int APPID = 0;
	public static String PHASE = "";
	public static int MARKETID = 0;
	public static String MARKET_APPID_1 = "";
	public static String MARKET_PAID_APPID_1 = "";

	public static String LANGAUGE_CODE = "";
	public static String COUNTRY_CODE = "";

	public static String VERSION_NAME = "";
	public static int VERSION_CODE = 0;
	public static int RES_VERSION_CODE = 0;
	public static String PACKAGE_NAME = "";
	public static String DEVICE_PRODUCT = "";
	public static String ANDROID_SDK_VERSION = "";

	public static String WRITABLE_DIR = "";
	public static String EXTERNAL_DIR = "";

	public static String APPUUID = "";
	public static String DEVICEID = "";

	public static String CONSUMER_KEY = "";
	public static String CONSUMER_SECRET = "";
}
