/*
 * Formats millisecond values as text: an elapsed duration as hours, minutes and seconds, an
 * instant as a local date-time, and the gap between two instants as a relative phrase.
 */
package ua.com.peltador.bluetooth_chess.utils;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateTimeUtils {


    public static String getTimeInTemplate(long millis) {

        // Hours are not wrapped at 24: 3,725,000 ms gives 3725 s and prints 01:02:05, while
        // 90,000,000 ms prints 25:00:00.
        long hours = TimeUnit.MILLISECONDS.toSeconds(millis) / 3600;
        long minutes = TimeUnit.MILLISECONDS.toSeconds(millis) % 3600 / 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;

        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }


    public static String getTimeInFormat(Context context, long timeMillis) {
        return String.valueOf(DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date(timeMillis)));
    }

    public static CharSequence getTimeInHumanTemplate(Long usersLeaved, Long now) {
        // Both arguments are unboxed, so a null Long throws NullPointerException; MINUTE_IN_MILLIS
        // makes minutes the smallest unit shown.
        return DateUtils.getRelativeTimeSpanString(usersLeaved, now, DateUtils.MINUTE_IN_MILLIS);
    }
}
