/*
 * Formats dates as upper-cased US-English display text and writes or reads a numeric-offset
 * ISO-like form, all through one shared instance. The three display formatters always share one
 * zone, which ImocApplication sets at start-up and later changes through useDefaultTimeZone or
 * applyTimeZone. The ISO formatter is never given a new zone, so its output keeps its own offset.
 */
package com.mellano.sds.imoc;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter {

    private static final DateFormatter INSTANCE = new DateFormatter();

    public static DateFormatter getInstance() {
        return INSTANCE;
    }

    private DateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z", Locale.US);
    /**
     * Example: 15:07 on 5 March in the fallback zone prints as "5 MAR @ 3:07PM, CST" once
     * upper-cased.
     */
    private DateFormat dateTimeFormat = new SimpleDateFormat("d MMM '@' h:mma, z", Locale.US);
    private DateFormat timeFormat = new SimpleDateFormat("h:mma, z", Locale.US);
    private DateFormat dayMonthFormat = new SimpleDateFormat("d MMM", Locale.US);

    private DateFormatter() {
    }

    /**
     * A null date gives an empty string rather than an exception, and the two formatters below and
     * formatIso do the same.
     */
    public String formatDayMonth(Date date) {
        return date != null ? dayMonthFormat.format(date).toUpperCase() : "";
    }
    public String formatTime(Date date) {
        return date != null ? timeFormat.format(date).toUpperCase() : "";
    }
    public String formatDateTime(Date date) {
        return date != null ? dateTimeFormat.format(date).toUpperCase() : "";
    }

    public String formatIso(Date date) {
        return date != null ? isoFormat.format(date) : "";
    }

    public Date parseIso(String string) {
        // Parsing starts at index 0. Text that does not match yields null instead of an exception,
        // for example when the space before the offset is missing.
        return isoFormat.parse(string, new ParsePosition(0));
    }

    public TimeZone getTimeZone() {
        // Reading one formatter is enough because applyTimeZone always sets all three display
        // formatters together.
        return dayMonthFormat.getTimeZone();
    }

    // Uses the device time zone, or a fixed fallback zone otherwise
    void useDefaultTimeZone(boolean useDefault) {
        TimeZone timeZone;
        if (useDefault) {
            timeZone = TimeZone.getDefault();
        } else {
            timeZone = TimeZone.getTimeZone("America/Chicago");
        }

        applyTimeZone(timeZone);
    }

    void applyTimeZone(TimeZone timeZone) {
        dateTimeFormat.setTimeZone(timeZone);
        dayMonthFormat.setTimeZone(timeZone);
        timeFormat.setTimeZone(timeZone);
    }
}
