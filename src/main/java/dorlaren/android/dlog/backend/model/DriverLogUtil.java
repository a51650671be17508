/*
 * Static helpers for log time math: per-status minute totals for a day, the cutoff minute for that
 * day, and the driving stretches found in an event list. DriverLogDailyData relies on
 * getDrivingPeriods during finalizeInitialization.
 */
package dorlaren.android.dlog.backend.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class DriverLogUtil {

    private DriverLogUtil() {
    }

    /**
     * Adds minutes to one slot per status from 0 to 3, walking events in list order and measuring
     * each against endDate via DateUtil.minutesBetween. The walk stops at the first event past the
     * cutoff from calcLastMinuteInDay, and the last status runs up to that cutoff. initialStatus
     * must be 0 to 3 to index the array.
     */
    public static double[] getStatusMinutes(List<DriverEvent> eventList, int initialStatus, Date endDate) {
        double[] minutes = new double[4];
        double lastMinute = 0;
        int lastMinuteOfDay = calcLastMinuteInDay(endDate);
        int currentStatus = initialStatus;
        double eventMinute = 0;
        for (DriverEvent currentEvent : eventList) {
            Date eventTime = currentEvent.getEventTime();
            eventMinute = DateUtil.minutesBetween(eventTime, endDate);
            if (lastMinuteOfDay < eventMinute) {
                break;
            }
            minutes[currentStatus] += eventMinute - lastMinute;
            lastMinute = eventMinute;
            final int status = currentEvent.getStatus();
            // Statuses above 3 still add time to the current slot but do not switch it.
            if (status <= 3) {
                currentStatus = status;
            }
        }

        minutes[currentStatus] += lastMinuteOfDay - lastMinute;

        return minutes;
    }

    public static Date getNow() {
        return new Date();
    }

    /**
     * Returns 0 when now is not after endDate; otherwise returns the smaller of the day's minute
     * count and the minutes between now and endDate.
     */
    public static int calcLastMinuteInDay(Date endDate) {
        Date now = getNow();
        if (now.after(endDate)) {
            return Math.min(DateUtil.getMinutesInDay(endDate), (int) DateUtil.minutesBetween(now, endDate));
        }
        return 0;
    }

    /**
     * lastEvent marks the event that began the current status run, because repeated events of the
     * same status do not replace it. A period is added when a driving run ends, but only if its
     * opening event came from the device or fails isCreatedByUser for contactId.
     */
    public static ArrayList<Period> getDrivingPeriods(List<DriverEvent> eventList, DriverEvent initialState, Long contactId) {
        ArrayList<Period> periods = new ArrayList<>();
        DriverEvent lastEvent = initialState;
        for (DriverEvent currentEvent : eventList) {
            int status = currentEvent.getStatus();
            if (DriverEvent.DRIVING == lastEvent.getStatus() && DriverEvent.DRIVING != status) {
                if (lastEvent.isDeviceEvent() || !isCreatedByUser(lastEvent, contactId)) {
                    periods.add(new Period(lastEvent.getEventTime(), currentEvent.getEventTime()));
                }
            }
            if (status != lastEvent.getStatus()) {
                lastEvent = currentEvent;
            }
        }
        // Still driving?
        if (DriverEvent.DRIVING == lastEvent.getStatus()) {
            if (lastEvent.isDeviceEvent() || !isCreatedByUser(lastEvent, contactId)) {
                // A run still driving after the last event closes at DateUtil.addDate applied to
                // initialState's time with 1.
                periods.add(new Period(lastEvent.getEventTime(), DateUtil.addDate(initialState.getEventTime(), 1)));
            }
        }
        return periods;
    }

    /**
     * New events and events with no creator also count as the user's own.
     */
    private static boolean isCreatedByUser(DriverEvent event, Long contactId){
        return event.isNew() || event.getCreatedBy() == null || event.getCreatedBy().equals(contactId);
    }
}
