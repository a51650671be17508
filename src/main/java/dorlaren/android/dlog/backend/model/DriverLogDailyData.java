/*
 * Holds one work day of a driver's log. It is filled from JSON with unknown properties ignored,
 * and carried between Android components as a Parcelable. The parcel constructor reads fields in
 * exactly the order writeToParcel writes them, and the work date travels as a long where 0 stands
 * for none. finalizeInitialization must run after workDate, initialDriverState and driverEvents
 * are set, because it builds initialState and initialDrivingPeriods, which isDrivingTimeReduced
 * and withinDrivingPeriods then read. The three duration getters share one walk over driverEvents
 * from workDate: they add whole seconds while the previous status matches, and close at one day
 * after workDate or at the current time, whichever is earlier.
 */
package dorlaren.android.dlog.backend.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DriverLogDailyData implements Parcelable {

    private Date workDate;
    private InitialDriverState initialDriverState;
    private ArrayList<Mileage> mileage;
    private DriverApprovedAllEdits driverApprovedAllEdits;
    private DriverLogData driverLogData;
    private ArrayList<DriverEvent> driverEvents;
    /**
     * Synthetic event for the state at the start of the day, built by setInitialState rather than
     * received directly; it is parcelled so a restored copy keeps it.
     */
    private DriverEvent initialState;
    /**
     * Driving stretches computed by finalizeInitialization; null until it runs, unless restored
     * from a parcel.
     */
    private ArrayList<Period> initialDrivingPeriods;

    public DriverLogDailyData() {
    }

    protected DriverLogDailyData(Parcel in) {
        long dateLong = in.readLong();
        // writeToParcel writes 0 for a null date, so 0 is read back as null; a date at or before
        // the epoch is also dropped this way.
        if (dateLong > 0) {
            workDate = new Date(dateLong);
        }
        // Each read must mirror writeToParcel's order; moving one field in either method shifts
        // every later value.
        initialDriverState = in.readParcelable(InitialDriverState.class.getClassLoader());
        mileage = in.createTypedArrayList(Mileage.CREATOR);
        driverApprovedAllEdits = in.readParcelable(DriverApprovedAllEdits.class.getClassLoader());
        driverLogData = in.readParcelable(DriverLogData.class.getClassLoader());
        driverEvents = in.createTypedArrayList(DriverEvent.CREATOR);
        initialState = in.readParcelable(DriverEvent.class.getClassLoader());
        initialDrivingPeriods = in.createTypedArrayList(Period.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (workDate != null) {
            dest.writeLong(workDate.getTime());
        } else {
            dest.writeLong(0L);
        }
        dest.writeParcelable(initialDriverState, flags);
        dest.writeTypedList(mileage);
        dest.writeParcelable(driverApprovedAllEdits, flags);
        dest.writeParcelable(driverLogData, flags);
        dest.writeTypedList(driverEvents);
        dest.writeParcelable(initialState, flags);
        dest.writeTypedList(initialDrivingPeriods);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static final Creator<DriverLogDailyData> CREATOR = new Creator<DriverLogDailyData>() {
        @Override
        public DriverLogDailyData createFromParcel(Parcel in) {
            return new DriverLogDailyData(in);
        }

        @Override
        public DriverLogDailyData[] newArray(int size) {
            return new DriverLogDailyData[size];
        }
    };

    public Date getWorkDate() {
        return workDate;
    }

    public void setWorkDate(Date workDate) {
        this.workDate = workDate;
    }

    public InitialDriverState getInitialDriverState() {
        return initialDriverState;
    }

    public void setInitialDriverState(InitialDriverState initialDriverState) {
        this.initialDriverState = initialDriverState;
    }

    public ArrayList<Mileage> getMileage() {
        return mileage;
    }

    public void setMileage(ArrayList<Mileage> mileage) {
        this.mileage = mileage;
    }

    public DriverApprovedAllEdits getDriverApprovedAllEdits() {
        return driverApprovedAllEdits;
    }

    public void setDriverApprovedAllEdits(DriverApprovedAllEdits driverApprovedAllEdits) {
        this.driverApprovedAllEdits = driverApprovedAllEdits;
    }

    public DriverLogData getDriverLogData() {
        return driverLogData;
    }

    public void setDriverLogData(DriverLogData driverLogData) {
        this.driverLogData = driverLogData;
    }

    public ArrayList<DriverEvent> getDriverEvents() {
        return driverEvents;
    }

    public void setDriverEvents(ArrayList<DriverEvent> driverEvents) {
        this.driverEvents = driverEvents;
    }

    /**
     * Takes the network id from the first event, or null when there are none, then fills
     * initialState and initialDrivingPeriods; driverEvents and initialDriverState must be
     * non-null. contactId is handed to DriverLogUtil.getDrivingPeriods, which uses it to decide
     * which driving stretches to keep.
     */
    public void finalizeInitialization(Long contactId) {
        String networkId = null;
        if (!driverEvents.isEmpty()) {
            DriverEvent firstEvent = driverEvents.get(0);
            networkId = firstEvent.getNetworkid();
        }
        // Must come before getDrivingPeriods, which starts its walk from initialState.
        setInitialState(initialDriverState.getState(), networkId, workDate);
        initialDrivingPeriods = getDrivingPeriods(contactId);

    }

    /**
     * Counts seconds spent in any status numbered above SLEEPER_BERTH. Example: workDate is
     * midnight, the initial state is above SLEEPER_BERTH, and a single event at 01:30 switches to
     * a status not above it; the loop adds 5400 and the closing step adds nothing, giving 5400.
     * Events are taken in list order, and each interval is cut to whole seconds before it is
     * summed.
     */
    public int getOnDutyTime() {
        int prevStatus = initialDriverState.getState();
        int onDutySeconds = 0;

        long prevMilliseconds = workDate.getTime();
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(workDate);
        // Adding one calendar day follows the default time zone, so on a day with a clock change
        // the span is 23 or 25 hours.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        Date endTime = cal.getTime();

        DriverEvent driverEvent;
        for (int i = 0; i < driverEvents.size(); i++) {
            driverEvent = driverEvents.get(i);
            if (prevStatus > DriverEvent.SLEEPER_BERTH) {
                onDutySeconds += (driverEvent.getEventTime().getTime() - prevMilliseconds) / 1000;
            }
            prevStatus = driverEvent.getStatus();
            prevMilliseconds = driverEvent.getEventTime().getTime();
        }
        // Clipping to now keeps a day still in progress from counting time that has not happened
        // yet.
        Date now = new Date();
        if (endTime.after(now)) {
            endTime = now;
        }
        if (prevStatus > DriverEvent.SLEEPER_BERTH) {
            onDutySeconds += (endTime.getTime() - prevMilliseconds) / 1000;
        }

        return onDutySeconds;
    }

    /**
     * Same walk as getOnDutyTime, but only stretches whose status equals ON_DUTY count, so driving
     * time is left out.
     */
    public int getOnDutyNotDrivingTime() {
        int prevStatus = initialDriverState.getState();
        int onDutyNotDrivingSeconds = 0;

        long prevMilliseconds = workDate.getTime();
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(workDate);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        Date endTime = cal.getTime();

        DriverEvent driverEvent;
        for (int i = 0; i < driverEvents.size(); i++) {
            driverEvent = driverEvents.get(i);
            if (prevStatus == DriverEvent.ON_DUTY) {
                onDutyNotDrivingSeconds += (driverEvent.getEventTime().getTime() - prevMilliseconds) / 1000;
            }
            prevStatus = driverEvent.getStatus();
            prevMilliseconds = driverEvent.getEventTime().getTime();
        }
        Date now = new Date();
        if (endTime.after(now)) {
            endTime = now;
        }
        if (prevStatus == DriverEvent.ON_DUTY) {
            onDutyNotDrivingSeconds += (endTime.getTime() - prevMilliseconds) / 1000;
        }

        return onDutyNotDrivingSeconds;
    }

    /**
     * Same walk again, counting only stretches whose status equals DRIVING.
     */
    public int getDrivingTime() {
        int prevStatus = initialDriverState.getState();
        int drivingSeconds = 0;

        long prevMilliseconds = workDate.getTime();
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(workDate);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        Date endTime = cal.getTime();

        DriverEvent driverEvent;
        for (int i = 0; i < driverEvents.size(); i++) {
            driverEvent = driverEvents.get(i);
            if (prevStatus == DriverEvent.DRIVING) {
                drivingSeconds += (driverEvent.getEventTime().getTime() - prevMilliseconds) / 1000;
            }
            prevStatus = driverEvent.getStatus();
            prevMilliseconds = driverEvent.getEventTime().getTime();
        }
        Date now = new Date();
        if (endTime.after(now)) {
            endTime = now;
        }
        if (prevStatus == DriverEvent.DRIVING) {
            drivingSeconds += (endTime.getTime() - prevMilliseconds) / 1000;
        }

        return drivingSeconds;
    }

    /**
     * Builds a fresh event for the status at the given time; it sets only status, time and network
     * id, and replaces any previous initialState.
     */
    public void setInitialState(int status, String networkId, Date date) {
        initialState = new DriverEvent();
        initialState.setStatus(status);
        initialState.setEventTime(date);
        initialState.setNetworkid(networkId);
    }

    /**
     * Delegates to DriverLogUtil with the current events and initialState, so initialState has to
     * be set first.
     */
    private ArrayList<Period> getDrivingPeriods(Long contactId) {
        return DriverLogUtil.getDrivingPeriods(getDriverEvents(), initialState, contactId);
    }

    /**
     * Becomes true once any non-driving event falls strictly inside a driving period built by
     * finalizeInitialization, and the loop stops at the first hit. initialDrivingPeriods must
     * already be set.
     */
    public boolean isDrivingTimeReduced() {
        boolean drivingTimeReduced = false;
        for (DriverEvent event : getDriverEvents()) {
            if (!drivingTimeReduced) {
                if (!event.isDriving()) {
                    drivingTimeReduced = withinDrivingPeriods(event.getEventTime());
                }
            } else {
                break;
            }
        }
        return drivingTimeReduced;
    }

    /**
     * Both ends are excluded: for a period from 08:00 to 10:00, a date of 08:00 or 10:00 gives
     * false and 09:15 gives true. An empty period list gives false.
     */
    public boolean withinDrivingPeriods(Date date) {
        boolean withinPeriods = false;
        for (Period period : initialDrivingPeriods) {
            if (!withinPeriods) {
                if (period.getStartTime().before(date) && date.before(period.getEndTime())) {
                    withinPeriods = true;
                }
            } else {
                break;
            }
        }
        return withinPeriods;
    }


}
