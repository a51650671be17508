/*
 * Bundles one DriverEvent with its list of DrivingViolation entries so that both can pass through
 * a Parcel together. The event is written first and the violation list second, and the Parcel
 * constructor reads them back in that same order.
 */
package dorlaren.android.dlog.backend.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DriverEventWithViolations implements Parcelable {
    private DriverEvent driverEvent;
    /**
     * Starts as an empty list, so the getter returns non-null unless null is set explicitly.
     */
    private ArrayList<DrivingViolation> drivingViolations = new ArrayList<>();

    public DriverEventWithViolations() {
    }

    protected DriverEventWithViolations(Parcel in) {
        // DriverEvent's class loader is needed so the Parcel can find its CREATOR.
        this.driverEvent = in.readParcelable(DriverEvent.class.getClassLoader());
        // Uses DrivingViolation.CREATOR to match writeTypedList on the writing side; a null list
        // written there reads back as null.
        this.drivingViolations = in.createTypedArrayList(DrivingViolation.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.driverEvent, flags);
        dest.writeTypedList(this.drivingViolations);
    }

    public DriverEvent getDriverEvent() {
        return driverEvent;
    }

    public void setDriverEvent(DriverEvent driverEvent) {
        this.driverEvent = driverEvent;
    }

    public ArrayList<DrivingViolation> getDrivingViolations() {
        return drivingViolations;
    }

    public void setDrivingViolations(ArrayList<DrivingViolation> drivingViolations) {
        this.drivingViolations = drivingViolations;
    }

    public static final Creator<DriverEventWithViolations> CREATOR = new Creator<DriverEventWithViolations>() {
        @Override
        public DriverEventWithViolations createFromParcel(Parcel in) {
            return new DriverEventWithViolations(in);
        }

        @Override
        public DriverEventWithViolations[] newArray(int size) {
            return new DriverEventWithViolations[size];
        }
    };
}
