package kd.scm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kd.bos.exception.KDBizException;

/**
 * Date formatting, parsing and day boundaries.
 */
public class DateUtil {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    /** Texts that other formats give for a date, tried when the caller's pattern does not fit. */
    private static final String[] OTHER_PATTERNS = {DATE_TIME, "yyyy-MM-dd", "EEE MMM dd HH:mm:ss zzz yyyy"};

    /** A date as text in a pattern. */
    public static String date2str(Date date, String pattern) {
        // A new formatter is made on each call, since SimpleDateFormat is not thread-safe. It uses
        // the default locale and time zone.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * A text as a date. The pattern is tried first, then the usual forms of a date's text
     * ("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" and Date.toString()); a text that fits none is refused.
     */
    public static Date string2date(String text, String pattern) {
        try {
            // Parsing reads from the start and may ignore text after a fitting prefix.
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            // The order matters. "yyyy-MM-dd" also accepts a date-time text and drops the time, so
            // the full form is tried first.
            for (String other : OTHER_PATTERNS) {
                try {
                    // The English locale lets the day and month names of Date.toString() parse
                    // whatever the default locale is.
                    return new SimpleDateFormat(other, Locale.ENGLISH).parse(text);
                } catch (ParseException ignored) {
                    // try the next form
                }
            }
            throw new KDBizException("Not a date: " + text);
        }
    }

    /** 00:00:00.000 of the date's day. */
    public static Date getDayStart(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // HOUR_OF_DAY, not HOUR, so afternoon times also go back to midnight.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** 23:59:59.000 of the date's day. */
    public static Date getEndDate(Date date) {
        Calendar c = Calendar.getInstance();
        // Built from the day start, so the milliseconds stay 0.
        c.setTime(getDayStart(date));
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        return c.getTime();
    }

    /** The date's day as "yyyy-MM-dd 23:59:59". */
    public static String getFormatEndDate(Date date) {
        return date2str(getEndDate(date), DATE_TIME);
    }

    /** The date moved by a number of days. */
    public static Date addDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Negative days move back. Months and years roll over, so 31 January plus 1 gives 1
        // February.
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }
}
