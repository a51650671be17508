package dorlaren.android.dlog.backend.model;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.Test;

/** Hours of a finished day (2025-06-10) and the "reduces driving time" rule. */
public class DriverLogDailyDataTest {

    private static final long ME = 7101L;
    static Date at(int hour, int minute) {
        return new GregorianCalendar(2025, 5, 10, hour, minute).getTime();
    }

    /** A stored event made by createdBy; a networkid makes it a device event. */
    static DriverEvent event(int hour, int status, Long createdBy, String networkid) {
        DriverEvent e = added(hour, 0, status);
        e.setObjectid((long) hour + 1);
        e.setCreatedBy(createdBy);
        e.setNetworkid(networkid);
        return e;
    }

    /** A new event as the add screen makes it. */
    static DriverEvent added(int hour, int minute, int status) {
        DriverEvent e = new DriverEvent();
        e.setEventTime(at(hour, minute));
        e.setStatus(status);
        return e;
    }

    static DriverLogDailyData day(int initialState, DriverEvent... events) {
        InitialDriverState initial = new InitialDriverState();
        initial.setState(initialState);
        DriverLogDailyData day = new DriverLogDailyData();
        day.setWorkDate(at(0, 0));
        day.setInitialDriverState(initial);
        day.setDriverEvents(new ArrayList<>(Arrays.asList(events)));
        day.finalizeInitialization(ME);
        return day;
    }

    @Test
    public void splitsTheDayByStatusUpToMidnight() {
        // On duty 0-6, driving 6-10, on duty 10-11, sleeper 11-20, off 20-22, on duty 22-24.
        DriverLogDailyData day = day(3, event(6, 2, ME, "ELD"), event(10, 3, ME, null),
                event(11, 1, ME, null), event(20, 0, ME, null), event(22, 3, ME, null));
        assertEquals(4 * 3600, day.getDrivingTime());
        assertEquals(9 * 3600, day.getOnDutyNotDrivingTime());
        assertEquals(13 * 3600, day.getOnDutyTime());
    }

    @Test
    public void userEventInsideDeviceDrivingReducesDrivingTime() {
        DriverLogDailyData day = day(0, event(6, 2, ME, "ELD"), event(10, 3, ME, null));
        assertFalse(day.isDrivingTimeReduced());
        // Appended at the end, as RemoteDataSyncService.addDriverLogEvent does.
        day.getDriverEvents().add(added(10, 0, 0)); // the period's end is outside it
        day.getDriverEvents().add(added(12, 0, 0));
        day.getDriverEvents().add(added(8, 30, 2)); // driving does not reduce driving
        assertFalse(day.isDrivingTimeReduced());
        day.getDriverEvents().add(added(8, 30, 3));
        assertTrue(day.isDrivingTimeReduced());
    }

    @Test
    public void onlyDrivingNotCreatedByTheUserIsProtected() {
        DriverLogDailyData mine = day(0, event(6, 2, ME, null), event(10, 3, ME, null));
        mine.getDriverEvents().add(added(8, 0, 3));
        assertFalse(mine.isDrivingTimeReduced());
        DriverLogDailyData dispatcher = day(0, event(6, 2, 555L, null), event(10, 3, ME, null));
        dispatcher.getDriverEvents().add(added(8, 0, 3));
        assertTrue(dispatcher.isDrivingTimeReduced());
    }

    @Test
    public void devicePeriodsAtTheDaysEdges() {
        // Driving open at midnight is protected to the end of the day.
        DriverLogDailyData late = day(0, event(22, 2, ME, "ELD"));
        assertEquals(2 * 3600, late.getDrivingTime());
        assertTrue(late.withinDrivingPeriods(at(23, 59)));
        assertFalse(late.withinDrivingPeriods(at(24, 1)));
        // Driving from 00:00 takes the first event's networkid: a device period only on a device log.
        DriverLogDailyData device = day(2, event(5, 0, null, "ELD"));
        assertEquals(5 * 3600, device.getDrivingTime());
        device.getDriverEvents().add(added(3, 0, 0));
        assertTrue(device.isDrivingTimeReduced());
        DriverLogDailyData manual = day(2, event(5, 0, ME, null));
        manual.getDriverEvents().add(added(3, 0, 0));
        assertFalse(manual.isDrivingTimeReduced());
    }
}
