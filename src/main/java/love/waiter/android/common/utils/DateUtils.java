package love.waiter.android.common.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import love.waiter.android.dto.User;

public class DateUtils {

    /** Whole years between the date of birth and today. */
    public static int getYears(Date dob) {
        Calendar birth = new GregorianCalendar();
        birth.setTime(dob);
        Calendar today = new GregorianCalendar();
        int years = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (today.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
            years--;
        }
        return years;
    }

    /** The user's last profiles search plus one day (the epoch plus one day if never searched). */
    public static Calendar getLastProfileDatePlusOneDay(User user) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(user.getLastGetProfiles() != null ? user.getLastGetProfiles() : new Date(0));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar;
    }
}
