/*
 * Wraps a single flag saying whether all edits were approved. Jackson binds it with unknown
 * properties ignored, and in a Parcel it travels as one byte.
 */
package dorlaren.android.dlog.backend.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DriverApprovedAllEdits implements Parcelable {
    private boolean allEditsApproved;

    public DriverApprovedAllEdits() {
    }

    protected DriverApprovedAllEdits(Parcel in) {
        // Any non-zero byte reads as true, while writeToParcel writes only 1 or 0.
        this.allEditsApproved = in.readByte() != 0;
    }

    public boolean isAllEditsApproved() {
        return allEditsApproved;
    }

    public void setAllEditsApproved(boolean allEditsApproved) {
        this.allEditsApproved = allEditsApproved;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.allEditsApproved ? (byte) 1 : (byte) 0);
    }

    public static final Creator<DriverApprovedAllEdits> CREATOR = new Creator<DriverApprovedAllEdits>() {
        @Override
        public DriverApprovedAllEdits createFromParcel(Parcel in) {
            return new DriverApprovedAllEdits(in);
        }

        @Override
        public DriverApprovedAllEdits[] newArray(int size) {
            return new DriverApprovedAllEdits[size];
        }
    };
}
