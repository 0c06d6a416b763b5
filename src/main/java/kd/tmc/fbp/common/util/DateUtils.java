package kd.tmc.fbp.common.util;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class DateUtils {

    private static LocalDate toLocal(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Today, with no time of day.
     */
    public static Date getCurrentDate() {
        return toDate(LocalDate.now());
    }

    /**
     * The day n days after the given one, with no time of day.
     */
    public static Date getNextDay(Date date, int days) {
        return toDate(toLocal(date).plusDays(days));
    }

    /**
     * The day n days before the given one, with no time of day.
     */
    public static Date getLastDay(Date date, int days) {
        return getNextDay(date, -days);
    }

    public static String formatString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date getFirstDayOfMonth(Date date) {
        return toDate(toLocal(date).withDayOfMonth(1));
    }

    public static Date getFirstDateOfNextMonth(Date date) {
        return toDate(toLocal(date).withDayOfMonth(1).plusMonths(1));
    }

    /**
     * The Monday of the date's week.
     */
    public static Date getFirstDayOfWeek(Date date) {
        LocalDate day = toLocal(date);
        return toDate(day.minusDays(day.getDayOfWeek().getValue() - DayOfWeek.MONDAY.getValue()));
    }

    public static Date getNextWeekMonday(Date date) {
        return getNextDay(getFirstDayOfWeek(date), 7);
    }
}
