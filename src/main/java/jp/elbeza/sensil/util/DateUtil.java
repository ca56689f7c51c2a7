package jp.elbeza.sensil.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
	/**
	 * Formats date with a SimpleDateFormat pattern such as "yyyy-MM-dd HH:mm:ss".
	 */
	public static String dateToString(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}
}
