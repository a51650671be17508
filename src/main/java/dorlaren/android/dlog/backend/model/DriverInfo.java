/*
 * Keeps the driver and company IDs the portal returns. Jackson fills it, and it is parcelled as
 * two nullable Longs, driver ID first.
 */
package dorlaren.android.dlog.backend.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The signed-in driver's ID and company ID, as driverInfo answers them. Unknown JSON fields are
 * ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DriverInfo implements Parcelable {
    private Long driverID;
    private Long companyID;

    public DriverInfo() {
    }

    protected DriverInfo(Parcel in) {
        // Each ID is read with readValue to pair with the writeValue calls in writeToParcel, so a
        // missing ID survives the parcel as null rather than 0. The two reads must keep the order
        // driver, then company.
        this.driverID = (Long) in.readValue(Long.class.getClassLoader());
        this.companyID = (Long) in.readValue(Long.class.getClassLoader());
    }

    public Long getDriverID() {
        return driverID;
    }

    public void setDriverID(Long driverID) {
        this.driverID = driverID;
    }

    public Long getCompanyID() {
        return companyID;
    }

    public void setCompanyID(Long companyID) {
        this.companyID = companyID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.driverID);
        dest.writeValue(this.companyID);
    }

    /**
     * Android finds this field by name when it unparcels a DriverInfo, so its name and modifiers
     * cannot change.
     */
    public static final Creator<DriverInfo> CREATOR = new Creator<DriverInfo>() {
        @Override
        public DriverInfo createFromParcel(Parcel in) {
            return new DriverInfo(in);
        }

        @Override
        public DriverInfo[] newArray(int size) {
            return new DriverInfo[size];
        }
    };
}
