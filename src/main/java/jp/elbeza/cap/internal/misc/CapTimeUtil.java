/*
 * Time helpers fixed to the Asia/Tokyo zone: dates as yyyyMMdd strings, day comparisons, and the
 * end of the JST interval (day, hour or ten-minute block) that holds a time.
 * isOlderThanJapaneseByIntervalTime builds on getLastestTimeSecOfJapaneseIntervalTime, which calls
 * getCalculatedCalendarByAddingUnit to set the last second of the chosen unit. Each method catches
 * its own exceptions and falls back to a fixed value or to its input.
 */
package jp.elbeza.cap.internal.misc;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class CapTimeUtil {

    public enum INTERVAL_UNIT{
        PER_DAY,
        PER_HOUR,
        PER_MINUTE,
    }

    public static String getJapaneseTimeYYYYMMDD(long timestampMSec){
        // Returned unchanged when formatting fails. Calendar months are zero based, hence the +1;
        // for example 0 ms is 09:00 on 1 Jan 1970 in JST and gives "19700101".
        String strTime =  "00000000";
        try{
            final TimeZone jst = TimeZone.getTimeZone("Asia/Tokyo");
            Calendar calendar = Calendar.getInstance(jst);
            calendar.setTimeInMillis(timestampMSec);
            strTime = String.format(Locale.US, "%4d%02d%02d",
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH)
            );
        }catch(Exception e){
            e.printStackTrace();
        }

        return strTime;
    }

    public static boolean isOlderThanJapaneseCurrentDay(long currentTimeMSec,long compareTimeMSec){
        boolean result;
        try{
            final int compareJapaneseDay = Integer.valueOf(getJapaneseTimeYYYYMMDD(compareTimeMSec));
            final int currentJapaneseDay = Integer.valueOf(getJapaneseTimeYYYYMMDD(currentTimeMSec));
            // yyyyMMdd read as an integer sorts the same way as the dates, so a smaller number
            // means an earlier JST day.
            if(compareJapaneseDay < currentJapaneseDay){
                result = true;
            }else{
                result = false;
            }
        }catch(Exception e){
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public static boolean isOlderThanJapaneseByIntervalTime(long currentTimeMSec, long compareTimeMSec,long intervalTimeMSec){
        boolean result;
        try{
            final long calcCompareLimitTimeSec = getLastestTimeSecOfJapaneseIntervalTime(compareTimeMSec,intervalTimeMSec)/1000L;
            final long calcCurrentLimitTimeSec = getLastestTimeSecOfJapaneseIntervalTime(currentTimeMSec,intervalTimeMSec)/1000L;

            CapLogUtil.debugLog("CapTimeUtil.isOlderThanJapaneseByIntervalTime currentTimeMSec: " + currentTimeMSec + ", compareTimeMSec: " + compareTimeMSec +
                    ", calcCompareLimitTimeSec: " + calcCompareLimitTimeSec + ", calcCurrentLimitTimeSec: " + calcCurrentLimitTimeSec + ", resetIntervalTimeMSec: " + intervalTimeMSec);

            // True when the compared time falls in an interval that ends before the current time's
            // interval does, compared in whole seconds.
            if(calcCompareLimitTimeSec < calcCurrentLimitTimeSec){

                result = true;
            }else{
                result = false;
            }
        }catch(Exception e){
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * TimeMSec加算
     * @param txtime 時刻の値 msec
     * @param addDay 加算時間 day
     */
    public static long getTimeMSecAddingDay(long txtime, int addDay){

        // Days become milliseconds, so 2 days adds 172,800,000.
        return getTimeMsecAddingTimeMSec(txtime, addDay*60*60*24*1000L);
    }

    public static long getTimeMsecAddingTimeMSec(long txtime, long addTimeMSec){

        return txtime + addTimeMSec;
    }

    private static Calendar getCalculatedCalendarByAddingUnit(long specificTimeMSec,INTERVAL_UNIT intervalUnit){

        // targetCalendar starts at the current clock, and set() leaves its millisecond field
        // untouched, so the result carries those milliseconds; the caller that compares results
        // divides by 1000 first.
        final TimeZone jst = TimeZone.getTimeZone("Asia/Tokyo");
        Calendar currentCalendar = Calendar.getInstance(jst);
        Calendar targetCalendar = Calendar.getInstance(jst);

        currentCalendar.setTimeInMillis(specificTimeMSec);

        final int year = currentCalendar.get(Calendar.YEAR);
        final int month = currentCalendar.get(Calendar.MONTH) ;
        final int day = currentCalendar.get(Calendar.DAY_OF_MONTH);
        final int hour = currentCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = currentCalendar.get(Calendar.MINUTE);

        switch(intervalUnit){
            case PER_MINUTE:{
                // Rounds the minute down to its ten-minute block and moves to that block's last
                // minute, so 14:37 becomes 14:39:59.
                int basePrefixMinute = minute / 10;
                minute = basePrefixMinute*10 + 9;
                targetCalendar.set(year, month, day, hour, minute, 59);
            }
            break;
            case PER_HOUR:{
                targetCalendar.set(year, month, day, hour, 59, 59);

            }
            break;
            default:{
                targetCalendar.set(year, month, day, 23, 59, 59);

            }
            break;
        }

        return targetCalendar;

    }

    /**
     * @param txtime 時刻の値 msec
     * @param intervalMSec 間隔 msec
     */
    public static long getLastestTimeSecOfJapaneseIntervalTime(long txtime, long intervalMSec){
        // The result is epoch milliseconds; on failure txtime is returned unchanged.
        long calculatedTime = txtime;
        try{
            Calendar targetCalendar;
            // An interval of a day or more counts whole days, one of an hour or more whole hours,
            // and anything shorter ten-minute blocks. The time moves forward by n-1 units before
            // the end of that unit is taken. Example: a 2-day interval at Monday 10:00 JST gives
            // Tuesday 23:59:59; a 30-minute interval at 14:37 gives 3 blocks, then 14:57, then
            // 14:59:59. Intervals under ten minutes count as one block.
            if(intervalMSec >= 86400000L){

                final int addingDays = Math.max((int)(intervalMSec/86400000L),1);

                targetCalendar = getCalculatedCalendarByAddingUnit(txtime+((long)(addingDays-1)*86400000L), INTERVAL_UNIT.PER_DAY);

            }else if(intervalMSec >= 3600000L){

                final int addingHours = Math.max((int)(intervalMSec/3600000L),1);

                targetCalendar = getCalculatedCalendarByAddingUnit(txtime+((long)(addingHours-1)*3600000L), INTERVAL_UNIT.PER_HOUR);

            }else{
                final int addingMinutes = Math.max((int)(intervalMSec/600000L),1);
                targetCalendar = getCalculatedCalendarByAddingUnit(txtime+((long)(addingMinutes-1)*600000L), INTERVAL_UNIT.PER_MINUTE);

            }

            calculatedTime = targetCalendar.getTimeInMillis();

        }catch(Exception e){
            e.printStackTrace();
        }
        return calculatedTime;
    }

    /**
     * @param txtime 時刻の値 msec
     */
    public static long getLastestTimeSecOfJapaneseDay(long txtime){
        try{
            final TimeZone jst = TimeZone.getTimeZone("Asia/Tokyo");
            Calendar currentCalendar = Calendar.getInstance(jst);
            currentCalendar.setTimeInMillis(txtime);

            final int year = currentCalendar.get(Calendar.YEAR);
            final int month = currentCalendar.get(Calendar.MONTH) + 1;
            final int day = currentCalendar.get(Calendar.DAY_OF_MONTH);
            Calendar targetCalendar =Calendar.getInstance(jst);
            // Sets the last second of the JST day holding txtime; month was raised by one above,
            // so it is lowered again for Calendar.
            targetCalendar.set(year, month -1, day, 23, 59, 59);
            txtime = targetCalendar.getTimeInMillis();
        }catch(Exception e){
            e.printStackTrace();
        }
        return txtime;
    }
}
