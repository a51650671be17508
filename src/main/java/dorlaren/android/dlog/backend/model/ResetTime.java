/*
 * Wraps one reset instant that Jackson reads from the portal's JSON and that Android can parcel as
 * a millisecond count.
 */
package dorlaren.android.dlog.backend.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * A time at which the driver's hours were reset. Unknown JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResetTime implements Parcelable {

    /**
     * Jackson reads the value from a string with date and time to the second, separated by a
     * literal T, and no zone part. The instant it yields therefore depends on the time zone the
     * mapper uses.
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss", shape = JsonFormat.Shape.STRING)
    private Date resetTime;

    public ResetTime() {
    }

    protected ResetTime(Parcel in) {
        // The reset time is rebuilt from the single long that writeToParcel writes with getTime.
        this.resetTime = new Date(in.readLong());
    }

    public Date getResetTime() {
        return resetTime;
    }

    public void setResetTime(Date resetTime) {
        this.resetTime = resetTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.resetTime.getTime());
    }

    public static final Creator<ResetTime> CREATOR = new Creator<ResetTime>() {
        @Override
        public ResetTime createFromParcel(Parcel in) {
            return new ResetTime(in);
        }

        @Override
        public ResetTime[] newArray(int size) {
            return new ResetTime[size];
        }
    };
}
