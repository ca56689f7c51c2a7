package jp.elbeza.sensil;

import android.util.Log;

/**
 * Log output for the application under one tag unless a tag is given.
 */
public class DebugManager {
	private static final String TAG = "Sensil";

	public static void printLog(String msg) {
		printLog(TAG, msg);
	}

	public static void printLog(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void printWarning(String msg) {
		Log.w(TAG, String.valueOf(msg));
	}

	/**
	 * Returns the stack trace as text, one element per line; with isShow it is also logged under
	 * tag.
	 */
	public static String printStackTrace(String tag, StackTraceElement[] elements, boolean isShow) {
		StringBuilder sb = new StringBuilder();
		if (elements != null) {
			for (StackTraceElement element : elements) {
				sb.append("\tat ").append(element).append("\n");
			}
		}
		if (isShow) {
			printLog(tag, sb.toString());
		}
		return sb.toString();
	}
}
