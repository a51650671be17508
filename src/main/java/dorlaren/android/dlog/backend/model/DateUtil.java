package dorlaren.android.dlog.backend.model;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Date arithmetic in the device's time zone.
 */
public final class DateUtil {

    private DateUtil() {
    }

    /**
     * The minutes from b to a, negative when a is before b.
     */
    public static double minutesBetween(Date a, Date b) {
        return (a.getTime() - b.getTime()) / 60000.0;
    }

    /**
     * The minutes of date's calendar day: 1440, or 1380 and 1500 on the days the clocks change.
     */
    public static int getMinutesInDay(Date date) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date start = cal.getTime();
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return (int) Math.round(minutesBetween(cal.getTime(), start));
    }

    public static Date addDate(Date date, int days) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }
}
