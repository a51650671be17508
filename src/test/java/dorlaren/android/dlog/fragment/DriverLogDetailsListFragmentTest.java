/*
 * Builds DriverLogDetailsListFragment in a Robolectric host activity with the same argument keys
 * LogbookDetailsFragment passes, then reads the list adapter's DriverEventWithViolations items or
 * a row's duration text. Days are passed newest first; a test picks one with offset, and rows()
 * always places an empty day 0 ahead of the day under test. Violations go to the last event whose
 * time is not after the violation's start, or to a leading row with no event when none is.
 */
package dorlaren.android.dlog.fragment;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dorlaren.android.dlog.R;
import dorlaren.android.dlog.backend.model.*;

/**
 * The rows of the details list: the fragment gets the arguments LogDetailsFragment passes, and
 * the list adapter's items tell which violations belong to which event.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverLogDetailsListFragmentTest {

    /**
     * The listener methods do nothing; the host only has to be a DriverLogDetailsListListener for
     * the fragment to attach.
     */
    public static class Host extends Activity implements DriverLogDetailsListFragment.DriverLogDetailsListListener {
        public void driverEventSelected(DriverEvent e) { }
        public void driverEventUnSelected(DriverEvent e) { }
        public void inMultiSelectDeleteMode(boolean multiSelect) { }
    }

    private static final long DAY = 1749531600000L; // 2025-06-10 00:00 in Chicago

    /**
     * The objectid is the hour, and hours past 23 fall on later days: 30 is 06-11 06:00.
     */
    private static DriverEvent event(int hour) {
        DriverEvent e = new DriverEvent();
        e.setObjectid((long) hour);
        e.setEventTime(new Date(DAY + hour * 3600000L));
        return e;
    }

    /**
     * Minutes count from DAY, so 450 is 07:30 and 1380 is 23:00.
     */
    private static DrivingViolation violation(int minute) {
        DrivingViolation v = new DrivingViolation();
        v.setName("11-hour driving limit");
        v.setStartDate(new Date(DAY + minute * 60000L));
        return v;
    }

    /**
     * Both lists are copied into ArrayLists, so the fragment gets mutable lists even from List.of.
     */
    private static DriverLogDailyData day(List<DriverEvent> events, DrivingViolation... violations) {
        DriverLogDailyData day = new DriverLogDailyData();
        day.setDriverLogData(new DriverLogData());
        day.getDriverLogData().setViolations(new ArrayList<>(Arrays.asList(violations)));
        day.setDriverEvents(new ArrayList<>(events));
        return day;
    }

    private static ListView list(boolean showViolations, int offset, DriverLogDailyData... days) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("driverLogDailyData", new ArrayList<>(Arrays.asList(days)));
        args.putBoolean("showViolations", showViolations);
        args.putString("timezoneId", "America/Chicago");
        args.putInt("offset", offset);
        DriverLogDetailsListFragment fragment = new DriverLogDetailsListFragment();
        fragment.setArguments(args);
        // setup() takes the host through resume, and commitNow attaches the fragment at once, so
        // its view exists on return.
        Robolectric.buildActivity(Host.class).setup().get().getFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        return (ListView) fragment.getView();
    }

    /** The rows of the day at offset 1, after an empty day 0. */
    private static List<DriverEventWithViolations> rows(boolean showViolations, DriverLogDailyData day) {
        ListAdapter adapter = list(showViolations, 1, day(List.of()), day).getAdapter();
        List<DriverEventWithViolations> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add((DriverEventWithViolations) adapter.getItem(i));
        }
        return rows;
    }

    private static String lastDuration(int offset, DriverLogDailyData... days) {
        ListView list = list(true, offset, days);
        // Binds the last row with no view to reuse, then reads the duration shown for it.
        TextView duration = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)
                .findViewById(R.id.detailDuration);
        return duration.getText().toString();
    }

    @Test
    public void violationsAttachToTheEventInEffectWhenTheyStart() {
        DriverEvent eight = event(8), ten = event(10);
        DrivingViolation early = violation(450), atEight = violation(480), nine = violation(540);
        DrivingViolation atTen = violation(600), late = violation(1380);
        List<DriverEventWithViolations> rows = rows(true, day(List.of(eight, ten), early, atEight, nine, atTen, late));
        // 07:30 comes before the first event, so it gets a leading row with no event, making three
        // rows for two events.
        assertEquals(3, rows.size());
        assertNull(rows.get(0).getDriverEvent());
        assertEquals(List.of(early), rows.get(0).getDrivingViolations());
        assertSame(eight, rows.get(1).getDriverEvent());
        // 08:00 equals the event's own time and still belongs to it; 09:00 falls between 08 and
        // 10.
        assertEquals(List.of(atEight, nine), rows.get(1).getDrivingViolations());
        assertSame(ten, rows.get(2).getDriverEvent());
        // After the last event, everything up to 23:00 stays with it.
        assertEquals(List.of(atTen, late), rows.get(2).getDrivingViolations());
    }

    @Test
    public void aDayWithoutEventsShowsItsViolationsInOneRowUnlessHidden() {
        DrivingViolation seven = violation(420), nine = violation(540);
        List<DriverEventWithViolations> rows = rows(true, day(List.of(), seven, nine));
        assertEquals(1, rows.size());
        assertNull(rows.get(0).getDriverEvent());
        assertEquals(List.of(seven, nine), rows.get(0).getDrivingViolations());

        // With violations hidden, a day without events has no rows at all, while events keep their
        // rows with empty violation lists.
        assertEquals(0, rows(false, day(List.of(), seven)).size());
        rows = rows(false, day(List.of(event(8), event(10)), seven, nine));
        assertEquals(2, rows.size());
        assertEquals(List.of(), rows.get(0).getDrivingViolations());
        assertEquals(List.of(), rows.get(1).getDrivingViolations());
    }

    @Test
    public void aDaysLastEventLastsUntilTheNextDaysFirst() {
        // Days run backwards: offset 0 is 06-12, offset 1 is 06-11, offset 2 is 06-10.
        assertEquals("08:00:00", lastDuration(2, day(List.of(event(48 + 7))), day(List.of(event(24 + 6))),
                day(List.of(event(8), event(22)))));
    }

    /** Fails today: getNextDriverEventAfter never reads day 0, so the event runs until now. */
    @Test
    public void yesterdaysLastEventLastsUntilTodaysFirst() {
        // Day 0 is 06-11 here, and its 06:00 event is eight hours after 22:00 on 06-10.
        assertEquals("08:00:00", lastDuration(1, day(List.of(event(24 + 6))), day(List.of(event(8), event(22)))));
    }
}
