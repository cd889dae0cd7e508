/*
 * Static date helpers that use the device's default time zone: one cuts the current moment down to
 * local midnight, and the other formats today as day/month/year.
 */
package love.waiter.android.helpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TimeDateHelper {

    /** Today at 00:00:00.000, local time. */
    public static Date getCurrentMidnightDate() {
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** Today as dd/MM/yyyy. */
    public static String getDateConvertedInStringDMY() {
        // Locale.US keeps the digits Western whatever the device locale.
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
    }
}
