/*
 * Shows each logbook fragment alone in a Host activity, which collects the times the pointer
 * fragments report. The pointer and display tests switch the default zone to UTC while the
 * arguments name America/Chicago, so any use of the device zone shows up on the 23-hour day of
 * 2025-03-09. They check where the pointers start and that they keep a set time through an
 * activity recreate, that a day's length is drawn in the log's zone, that one event with a comment
 * id gets exactly one adverse-condition marker, and that a summary with no days has no rows.
 */
package dorlaren.android.dlog.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import dorlaren.android.dlog.R;
import dorlaren.android.dlog.backend.model.*;
import dorlaren.android.dlog.fragment.toplevel.DriverLogSummaryFragment;

/**
 * The logbook's fragments on their own: where the time pointers start and what they report, also
 * after the screen is recreated; the drawn day and its markers; an empty summary.
 */
@RunWith(RobolectricTestRunner.class)
public class LogbookFragmentsTest {

    /**
     * Static because recreate() builds a new Host, and reports from before and after it must land
     * in the same list; it is cleared for each pointer.
     */
    static final List<Date> times = new ArrayList<>();

    /**
     * Both listener interfaces declare timeChanged(Date), so one method serves either pointer
     * fragment.
     */
    public static class Host extends Activity implements LogbookTimePointerFragment.LogbookTimePointerListener,
            LogbookStartAndEndPointerFragment.LogbookTimePointerListener {
        public void timeChanged(Date date) {
            times.add(date);
        }
    }

    private static final long DAY = 1749531600000L; // 2025-06-10 00:00 in Chicago
    private static final long DST_DAY = 1741500000000L; // 2025-03-09 in Chicago, 23 hours long
    private static final long HOUR = 3600000L;

    /**
     * Returns the controller rather than the activity so a test can recreate it.
     */
    private static ActivityController<Host> show(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        ActivityController<Host> host = Robolectric.buildActivity(Host.class).setup();
        host.get().getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    /** On a device in UTC, each pointer starts at the end of the log's 23-hour day, then keeps 08:00 through a recreate. */
    @Test
    public void pointersStartAtTheDayEndAndKeepTheirTimeThroughARecreate() {
        TimeZone device = TimeZone.getDefault();
        // A device zone different from the log's makes any use of the default zone visible as a
        // shifted or 24-hour day.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            for (Fragment pointer : new Fragment[] {new LogbookTimePointerFragment(), new LogbookStartAndEndPointerFragment()}) {
                times.clear();
                Bundle args = new Bundle();
                args.putLong("workDate", DST_DAY);
                args.putString("timezoneId", "America/Chicago");
                // Every image key the two fragments might read is set, so each finds its
                // resources.
                for (String image : new String[] {"timePointer", "startPointer", "endPointer"}) {
                    args.putInt(image + "ResourceId", R.drawable.time_pointer);
                    args.putInt(image + "ImagePointOffset", 112);
                }
                ActivityController<Host> host = show(pointer, args);
                // The last report after creation is DST_DAY plus 23 hours, 03-10 00:00 Chicago,
                // the end of that day.
                assertEquals(pointer.toString(), new Date(DST_DAY + 23 * HOUR), times.get(times.size() - 1));
                if (pointer instanceof LogbookTimePointerFragment) {
                    ((LogbookTimePointerFragment) pointer).setCurrentMilliseconds(DST_DAY + 8 * HOUR);
                } else {
                    ((LogbookStartAndEndPointerFragment) pointer).setCurrentMilliseconds(DST_DAY + 8 * HOUR);
                }
                // Destroys and rebuilds the activity and its fragment from saved state, so the
                // 08:00 set just before must come back from that state.
                host.recreate();
                long restored = times.get(times.size() - 1).getTime();
                // A restored time within 15 minutes of 08:00 is accepted.
                assertTrue(pointer + " restored at " + new Date(restored), Math.abs(restored - (DST_DAY + 8 * HOUR)) <= 15 * 60000);
                // Every report, including any made while the screen was rebuilt, must stay within
                // the 23-hour day.
                for (Date time : times) {
                    assertTrue(pointer + " reported " + time, time.getTime() >= DST_DAY && time.getTime() <= DST_DAY + 23 * HOUR);
                }
            }
        } finally {
            TimeZone.setDefault(device);
        }
    }

    private static DriverEvent event(long time, int status, Long commentId) {
        DriverEvent e = new DriverEvent();
        e.setEventTime(new Date(time));
        e.setStatus(status);
        e.setCommentId(commentId);
        return e;
    }

    /**
     * The driver starts the day in state 0, and every other list the fragment reads is present but
     * empty.
     */
    private static View logbook(long workDate, DriverEvent... events) {
        InitialDriverState off = new InitialDriverState();
        off.setState(0);
        Bundle args = new Bundle();
        args.putParcelableArrayList("driverEvents", new ArrayList<>(Arrays.asList(events)));
        args.putParcelableArrayList("violations", new ArrayList<DrivingViolation>());
        args.putParcelableArrayList("resetTimes", new ArrayList<ResetTime>());
        args.putParcelableArrayList("mileage", new ArrayList<Mileage>());
        args.putParcelable("initialDriverState", off);
        args.putString("timezoneId", "America/Chicago");
        args.putLong("workDate", workDate);
        LogbookDisplayFragment fragment = new LogbookDisplayFragment();
        show(fragment, args);
        return fragment.getView();
    }

    /**
     * Depth first, so nested views are collected too.
     */
    private static void collect(View view, List<View> views) {
        views.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), views);
        }
    }

    @Test
    public void aDaylightSavingDayEndsInTheLogsZoneWhateverTheDevicesZone() {
        TimeZone device = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        List<View> views = new ArrayList<>();
        try {
            // Only the drawing happens under UTC; the zone is restored before the texts are read
            // because the views already hold their text.
            collect(logbook(DST_DAY), views);
        } finally {
            TimeZone.setDefault(device);
        }
        List<String> texts = new ArrayList<>();
        for (View view : views) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        // 23:00:00 can only appear if the day's length is taken in Chicago, where that day has 23
        // hours.
        assertTrue(texts.toString(), texts.contains("23:00:00"));
    }

    @Test
    public void anAdverseConditionIsMarkedOnceAtItsOwnEvent() {
        List<View> views = new ArrayList<>();
        // Only the 02:00 event has a comment id; the 05:00 event has none.
        collect(logbook(DAY, event(DAY + 2 * HOUR, 3, 12L), event(DAY + 5 * HOUR, 0, null)), views);
        int markers = 0;
        for (View view : views) {
            if (view instanceof ImageView && view.getBackground() != null
                    && shadowOf(view.getBackground()).getCreatedFromResId() == R.drawable.adverse_outter) {
                markers++;
            }
        }
        assertEquals(1, markers);
    }

    @Test
    public void anEmptySummaryShowsNoTotals() {
        AuthenticateResponse account = new AuthenticateResponse();
        account.setTimezoneId("America/Chicago");
        HeaderData header = new HeaderData();
        header.setName("Dana Whitfield");
        Bundle args = new Bundle();
        args.putParcelableArrayList("driverLogSummary", new ArrayList<DriverLogSummaryModel>());
        args.putParcelable("authenticateResponse", account);
        args.putParcelable("headerData", header);
        DriverLogSummaryFragment summary = new DriverLogSummaryFragment();
        show(summary, args);
        // An empty summary list adds no children to the holder.
        assertEquals(0, ((ViewGroup) summary.getView().findViewById(R.id.dailySummaryDataHolder)).getChildCount());
    }
}
