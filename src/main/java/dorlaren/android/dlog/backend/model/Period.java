/*
 * Pairs a start Date and an end Date and parcels each as its millisecond time, start first.
 */
package dorlaren.android.dlog.backend.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A span of time from startTime to endTime.
 */
public class Period implements Parcelable {
    private Date startTime;
    private Date endTime;

    public Period(Date startTime, Date endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    protected Period(Parcel in) {
        // Each Date is rebuilt from the long that writeToParcel stored with getTime, so a period
        // survives a parcel as the same two instants. For example, 0 and 3600000 give the first
        // hour after the epoch.
        this.startTime = new Date(in.readLong());
        this.endTime = new Date(in.readLong());
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.startTime.getTime());
        dest.writeLong(this.endTime.getTime());
    }

    public static final Creator<Period> CREATOR = new Creator<Period>() {
        @Override
        public Period createFromParcel(Parcel in) {
            return new Period(in);
        }

        @Override
        public Period[] newArray(int size) {
            return new Period[size];
        }
    };
}
