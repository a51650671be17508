/*
 * Formats minute counts with TimeFormatter, in the brief hh:mm:ss form and in the verbose form
 * whose words come from the app's resources through a Robolectric application context.
 */
package dorlaren.android.dlog.util;

import static dorlaren.android.dlog.util.TimeFormatter.*;
import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Durations given in minutes, as the log's rows and summaries show them. */
@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void briefFormByType() {
        assertEquals("02:05:00", formatTimeBrief(125));
        // Hours are not wrapped at 24: 1565 minutes is 26 h 5 min.
        assertEquals("26:05:00", formatTimeBrief(1565L));
        // Fractions of a minute become seconds: 0.5 minute is 30 seconds.
        assertEquals("02:05:30", formatTimeBrief(125.5));
        assertEquals("00:59:45", formatTimeBrief(59.75));
        assertEquals("00:00:00", formatTimeBrief(0));
        // Negative durations show as zero.
        assertEquals("00:00:00", formatTimeBrief(-3.5));
        // A float is rejected with ClassCastException, while int, long and double are accepted.
        assertThrows(ClassCastException.class, () -> formatTimeBrief(1.5f));
    }

    @Test
    public void verboseWholeMinutes() {
        assertEquals("2 hrs and 5 mins", formatTimeVerbose(context, 125));
        assertEquals("1 hr and 1 min", formatTimeVerbose(context, 61L));
        // Zero minutes are left out, and singular units are used for 1.
        assertEquals("1 hr", formatTimeVerbose(context, 60));
        assertEquals("59 mins", formatTimeVerbose(context, 59));
        assertEquals("0 mins", formatTimeVerbose(context, 0));
        // A null Integer reads as zero minutes.
        assertEquals("0 mins", formatTimeVerboseFromInteger(context, null));
    }

    @Test
    public void verboseWithSeconds() {
        assertEquals("2 hrs and 5 mins and 30 secs", formatTimeVerbose(context, 125.5));
        // 1.25 seconds is shown as 1 sec, and the zero minutes between the hour and the second are
        // left out.
        assertEquals("1 hr and 1 sec", formatTimeVerbose(context, 60.0 + 1.25 / 60));
        assertEquals("1 min and 15 secs", formatTimeVerbose(context, 1.25));
        assertEquals("30 secs", formatTimeVerbose(context, 0.5));
        assertEquals("3 hrs", formatTimeVerbose(context, 180.0));
        assertEquals("0 mins", formatTimeVerbose(context, -1.0));
    }
}
