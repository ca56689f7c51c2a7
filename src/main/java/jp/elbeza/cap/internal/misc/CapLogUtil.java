/*
 * Writes SDK log lines to Logcat under the tag CapSDK, prefixed with the environment from
 * CapClient. Each line also goes to the registered SDK listener and, for the C++ module, to native
 * code on the UI thread. Debug lines appear only when the config has debug on, and any failure
 * while logging is swallowed.
 */
package jp.elbeza.cap.internal.misc;

import android.util.Log;

import jp.elbeza.cap.CapSDK;
import jp.elbeza.cap.internal.CapClient;

public class CapLogUtil {

	private static String LOG = "CapSDK";

	private static String getDecoratedMessage(String msg) {
		StringBuilder decoratedMsg = new StringBuilder();
		try {
			String environment = CapClient.getInstance().getEnvironment();
			// The prefix is skipped for "unknown" or empty; the finally block appends the message
			// even if reading the environment throws.
			if (!"unknown".equals(environment) && !"".equals(environment)) {
				decoratedMsg.append("[").append(environment).append("] ");
			}
		} catch(Exception e) {
			;
		} finally {
			decoratedMsg.append(msg);
		}
		return decoratedMsg.toString();
	}

	public static void debugLog(String msg) {
		try {
			if ( CapClient.getInstance().getConfig().isDebug() ) {
				String decoratedMsg = getDecoratedMessage(msg);
				Log.d(LOG, decoratedMsg);
				logSdkLogListener(decoratedMsg);
			}
		} catch (Exception e) {
			;
		}
	}

	public static void infoLog(String msg) {
		try {
			String decoratedMsg = getDecoratedMessage(msg);
			Log.i(LOG, decoratedMsg);
			logSdkLogListener(decoratedMsg);
		} catch (Exception e) {
			;
		}
	}

	private static void logSdkLogListener(String msg) {
    	try {
    		if ( CapClient.getInstance().getCapSDKListener() != null ) {
        		CapClient.getInstance().getCapSDKListener().onLogged( msg );
        		// Native forwarding happens only when a listener is set, and it is posted to the
        		// UI thread of the current activity.
        		if ( CapClient.getInstance().getConfig().isCppModule() ) {
    				if ( CapClient.getInstance().getActivity() != null ) {
    					CapClient.getInstance().getActivity().runOnUiThread( new Runnable() {
    						@Override
    						public void run() {
    							CapSDK.nativeInitializeOnLogged( msg );
    						}
    					} );
    				}
        		}
    		}
    	} catch ( Exception e ) {
    		e.printStackTrace();
    	}
    }
}
