/*
 * Checks date arithmetic and the driving-period and status-minute helpers with the default zone
 * switched to America/Chicago. With that zone, the wall-clock hours built by at() fall on an
 * ordinary 24-hour day, on the 23-hour day of 2025-03-09 or on the 25-hour day of 2025-11-02. Each
 * event gets creator 7101, the same id that periods() passes as the driver, so only status, time
 * and networkid vary between events.
 */
package dorlaren.android.dlog.backend.model;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.*;

/** Driving periods and minutes per status, on ordinary and daylight-saving days in Chicago. */
public class DriverLogUtilTest {

    /**
     * Captured when the test object is built, before zone() runs, so restore() can put back
     * whatever zone the JVM had and later tests in the same run do not inherit Chicago.
     */
    private final TimeZone saved = TimeZone.getDefault();

    @Before
    public void zone() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(saved);
    }

    /**
     * Month is 1-based here and shifted to GregorianCalendar's 0-based field; the time is read in
     * the default zone, so at(3, 9, 23) means 23:00 Chicago wall clock.
     */
    private static Date at(int month, int day, int hour) {
        return new GregorianCalendar(2025, month - 1, day, hour, 0).getTime();
    }

    /**
     * The objectid is taken from the event's millis, so two events at different times never share
     * an id.
     */
    private static DriverEvent event(Date time, int status, String networkid) {
        DriverEvent e = new DriverEvent();
        e.setObjectid(time.getTime());
        e.setCreatedBy(7101L);
        e.setEventTime(time);
        e.setStatus(status);
        e.setNetworkid(networkid);
        return e;
    }

    /**
     * The start event carries only the day's midnight; getDrivingPeriods gets it as the reference
     * for the day the events belong to.
     */
    private static List<Period> periods(Date day, DriverEvent... events) {
        DriverEvent start = new DriverEvent();
        start.setEventTime(day);
        return DriverLogUtil.getDrivingPeriods(Arrays.asList(events), start, 7101L);
    }

    @Test
    public void dateUtilFollowsTheClockChanges() {
        assertEquals(1440, DateUtil.getMinutesInDay(at(6, 10, 15)));
        // 23:00 is still on 03-09, whose 02:00 never happens, so the day has 1380 minutes.
        assertEquals(1380, DateUtil.getMinutesInDay(at(3, 9, 23)));
        assertEquals(1500, DateUtil.getMinutesInDay(at(11, 2, 0)));
        // One day added to 03-09 00:00 lands on the next midnight, although only 23 hours pass.
        assertEquals(at(3, 10, 0), DateUtil.addDate(at(3, 9, 0), 1));
        // The sign shows minutesBetween subtracts the second date from the first: 03-09 to 03-10
        // gives -1380.
        assertEquals(-1380.0, DateUtil.minutesBetween(at(3, 9, 0), at(3, 10, 0)), 0);
    }

    @Test
    public void repeatedDrivingEventsOpenOnePeriodAtTheFirst() {
        // 12-13 is the driver's own entry, so only the device drive 06-09 is kept.
        List<Period> periods = periods(at(6, 10, 0), event(at(6, 10, 6), 2, "ELD"), event(at(6, 10, 7), 2, null),
                event(at(6, 10, 9), 0, null), event(at(6, 10, 12), 2, null), event(at(6, 10, 13), 3, null));
        // The driving event at 07 falls inside the period opened at 06 and starts no new one;
        // status 0 at 09 closes it.
        assertEquals(1, periods.size());
        assertEquals(at(6, 10, 6), periods.get(0).getStartTime());
        assertEquals(at(6, 10, 9), periods.get(0).getEndTime());
    }

    @Test
    public void openPeriodEndsAtTheNextMidnightOfAShortDay() {
        List<Period> periods = periods(at(3, 9, 0), event(at(3, 9, 4), 2, "ELD"));
        // No event closes the drive begun at 04:00, so it runs to the day's end, which is 03-10
        // 00:00, 23 hours after the start rather than 24.
        assertEquals(at(3, 10, 0), periods.get(0).getEndTime());
    }

    @Test
    public void statusMinutesFillTheLongDay() {
        // 01:00-02:00 happens twice: 06:00 is minute 420. Status 4 keeps on duty.
        double[] minutes = DriverLogUtil.getStatusMinutes(Arrays.asList(event(at(11, 2, 6), 2, null),
                event(at(11, 2, 10), 3, null), event(at(11, 2, 12), 4, null), event(at(11, 2, 20), 1, null)),
                0, at(11, 2, 0));
        // The array is indexed by status: 0 for 00:00-06:00 is 420 because of the repeated hour, 2
        // for 06-10 is 240, 3 and then 4 for 10-20 both count at index 3 as 600, and 1 for 20-24
        // is 240, summing to the day's 1500.
        assertArrayEquals(new double[] {420, 240, 240, 600}, minutes, 0.001);
    }

    @Test
    public void statusMinutesOfTheShortDayAndOfADayInProgress() {
        // With no events the initial status 2 takes all 1380 minutes of the short day.
        assertArrayEquals(new double[] {0, 0, 1380, 0},
                DriverLogUtil.getStatusMinutes(new ArrayList<DriverEvent>(), 2, at(3, 9, 0)), 0.001);
        // Ninety minutes in: counted up to now; a later event is not reached.
        long begun = DriverLogUtil.getNow().getTime() - 90 * 60000L;
        // The day starts at begun with status 1 for 30 minutes, then status 3 runs to now, 60
        // minutes; the event at begun + 120 minutes lies in the future and is ignored.
        double[] minutes = DriverLogUtil.getStatusMinutes(Arrays.asList(event(new Date(begun + 30 * 60000L), 3, null),
                event(new Date(begun + 120 * 60000L), 0, null)), 1, new Date(begun));
        assertArrayEquals(new double[] {0, 30, 0, 60}, minutes, 0.001);
    }
}
