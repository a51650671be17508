/*
 * Groups the violations, remaining regulation times and reset times for a log, received from JSON
 * with unknown properties ignored. It is parcelled as three typed lists, written and read in the
 * same fixed order, and is nested inside DriverLogDailyData's parcel.
 */
package dorlaren.android.dlog.backend.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DriverLogData implements Parcelable {

    private ArrayList<DrivingViolation> violations;
    private ArrayList<RegulationTime> remainingTime;
    private ArrayList<ResetTime> resetTimes;

    public DriverLogData() {
    }

    /**
     * Order must match writeToParcel; a list written as null comes back as null from
     * createTypedArrayList, not as an empty list.
     */
    protected DriverLogData(Parcel in) {
        violations = in.createTypedArrayList(DrivingViolation.CREATOR);
        remainingTime = in.createTypedArrayList(RegulationTime.CREATOR);
        resetTimes = in.createTypedArrayList(ResetTime.CREATOR);
    }

    public ArrayList<DrivingViolation> getViolations() {
        return violations;
    }

    public void setViolations(ArrayList<DrivingViolation> violations) {
        this.violations = violations;
    }

    public ArrayList<RegulationTime> getRemainingTime() {
        return remainingTime;
    }

    public void setRemainingTime(ArrayList<RegulationTime> remainingTime) {
        this.remainingTime = remainingTime;
    }

    public ArrayList<ResetTime> getResetTimes() {
        return resetTimes;
    }

    public void setResetTimes(ArrayList<ResetTime> resetTimes) {
        this.resetTimes = resetTimes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(violations);
        dest.writeTypedList(remainingTime);
        dest.writeTypedList(resetTimes);
    }

    /**
     * Android uses this to rebuild instances from a parcel, including when DriverLogDailyData
     * reads this object with readParcelable.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static final Creator<DriverLogData> CREATOR = new Creator<DriverLogData>() {
        @Override
        public DriverLogData createFromParcel(Parcel in) {
            return new DriverLogData(in);
        }

        @Override
        public DriverLogData[] newArray(int size) {
            return new DriverLogData[size];
        }
    };
}
