// Stand-in for DateUtils of the maker's unpublished commons library (com.ixtavan.commons.lang.utils.date).
package com.ixtavan.commons.lang.utils.date;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /** 00:00:00.000 of the given day. */
    public static Date getBeginTimeOfDate(Date date) {
        return timeOfDay(date, 0, 0, 0, 0);
    }

    /** 23:59:59.999 of the given day. */
    public static Date getEndTimeOfDate(Date date) {
        return timeOfDay(date, 23, 59, 59, 999);
    }

    private static Date timeOfDay(Date date, int hour, int minute, int second, int milli) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, milli);
        return calendar.getTime();
    }
}
