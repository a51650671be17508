/*
 * Holds one status reply: a minute count, a status code and three more totals, on top of the
 * BasicResponse fields. The parcel holds the superclass data first and then these five values, and
 * the class exposes only getters.
 */
package dorlaren.android.dlog.backend.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DriverStatus extends BasicResponse implements Parcelable {

    private double mins;
    private int status;
    private double last7;
    private double last8;
    private double last14;

    public DriverStatus() {
    }

    /**
     * super(in) must run first so the reads line up with writeToParcel, which writes the
     * superclass part before these fields.
     */
    protected DriverStatus(Parcel in) {
        super(in);
        mins = in.readDouble();
        status = in.readInt();
        last7 = in.readDouble();
        last8 = in.readDouble();
        last14 = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Order here must match the constructor: one double, the int, then three doubles.
        dest.writeDouble(mins);
        dest.writeInt(status);
        dest.writeDouble(last7);
        dest.writeDouble(last8);
        dest.writeDouble(last14);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public double getMins() {
        return mins;
    }

    public int getStatus() {
        return status;
    }

    public double getLast7() {
        return last7;
    }

    public double getLast8() {
        return last8;
    }

    public double getLast14() {
        return last14;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static final Parcelable.Creator<DriverStatus> CREATOR = new Parcelable.Creator<DriverStatus>() {
        @Override
        public DriverStatus createFromParcel(Parcel in) {
            return new DriverStatus(in);
        }

        @Override
        public DriverStatus[] newArray(int size) {
            return new DriverStatus[size];
        }
    };

}
