/*
 * Reports whether the device runs at least the Jelly Bean or the KitKat API level.
 */
package jp.elbeza.sensil.util;

import android.os.Build;

public class DeviceUtil {
	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean hasKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
}
