package com.wa.sdk.wa.common.utils;

import java.util.Calendar;

/**
 * Date helpers of the SDK.
 */
public class TimeUtils {

    private TimeUtils() {
    }

    /**
     * Whether the time falls on today's date in the device's time zone.
     *
     * @param timeMillis milliseconds since the epoch; 0 (nothing saved) is never today
     */
    public static boolean isToday(long timeMillis) {
        Calendar now = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(timeMillis);
        return now.get(Calendar.YEAR) == time.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == time.get(Calendar.DAY_OF_YEAR);
    }
}
