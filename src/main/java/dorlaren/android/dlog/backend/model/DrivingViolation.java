/*
 * Describes one violation received from JSON; unknown properties are skipped on input and null
 * fields on output, and both dates are written as strings in a fixed pattern. Two violations are
 * equal when their names and start dates match, and hashCode uses the same pair so they work as
 * keys in sets and maps. The parcel puts the two dates last as longs, with 0 meaning no date, and
 * the constructor reads in the same order.
 */
package dorlaren.android.dlog.backend.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DrivingViolation implements Parcelable {

    private String name;
    /**
     * The pattern has no zone or offset, so the mapper's configured time zone decides the instant.
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss", shape = JsonFormat.Shape.STRING)
    private Date startDate;
    /**
     * The annotation applies to endDate below despite the blank line.
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss", shape = JsonFormat.Shape.STRING)

    private Date endDate;

    private String driver;
    private String cdl;

    private long driverid;
    private String assetName;
    private String startDateDisplay;
    private String endDateDisplay;
    private boolean pending;
    private int status;
    private String issueType;

    private String currentStatus;
    private long currentStatusDuration;

    public DrivingViolation() {
    }

    /**
     * Reads follow writeToParcel's order exactly, with the two dates last.
     */
    protected DrivingViolation(Parcel in) {
        name = in.readString();
        driver = in.readString();
        cdl = in.readString();
        driverid = in.readLong();
        assetName = in.readString();
        startDateDisplay = in.readString();
        endDateDisplay = in.readString();
        // The boolean travels as a byte, 1 or 0.
        pending = in.readByte() != 0;
        status = in.readInt();
        issueType = in.readString();
        currentStatus = in.readString();
        currentStatusDuration = in.readLong();
        // A 0 marks a null date, so a date at or before the epoch also comes back as null.
        long time = in.readLong();
        if (time > 0) {
            startDate = new Date(time);
        }
        time = in.readLong();
        if (time > 0) {
            endDate = new Date(time);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Shows only the dates, name, driver and driver id.
     */
    @Override
    public String toString() {
        return "DrivingViolation [startDate=" + startDate + ", endDate="
                + endDate + ", name=" + getName() + ", driver=" + driver + ", driverid=" + getDriverid() + "]";
    }

    /**
     * Compares the start date, treating two nulls as equal, and the name; driver, status and the
     * other fields are ignored, so records for different drivers can compare equal. This object's
     * name must be non-null.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof DrivingViolation) {
            DrivingViolation other = (DrivingViolation) obj;
            boolean sameStart = other.getStartDate() == null ? getStartDate() == null : getStartDate().equals(other.getStartDate());
            if (sameStart && getName().equals(other.getName())) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal objects hash alike; Objects.hash accepts
        // nulls.
        return Objects.hash(startDate, name);
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getAssetName() {
        return assetName;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    public long getDriverid() {
        return driverid;
    }

    public void setDriverid(long driverid) {
        this.driverid = driverid;
    }

    public boolean getPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public String getStartDateDisplay() {
        return startDateDisplay;
    }

    public void setStartDateDisplay(String startDateDisplay) {
        this.startDateDisplay = startDateDisplay;
    }

    public String getEndDateDisplay() {
        return endDateDisplay;
    }

    public void setEndDateDisplay(String endDateDisplay) {
        this.endDateDisplay = endDateDisplay;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getIssueType() {
        return issueType;
    }

    public void setIssueType(String issueType) {
        this.issueType = issueType;
    }

    public String getCdl() {
        return cdl;
    }

    public void setCdl(String cdl) {
        this.cdl = cdl;
    }

    public String getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(String currentStatus) {
        this.currentStatus = currentStatus;
    }

    public long getCurrentStatusDuration() {
        return currentStatusDuration;
    }

    public void setCurrentStatusDuration(long currentStatusDuration) {
        this.currentStatusDuration = currentStatusDuration;
    }

    /**
     * Lets Android rebuild instances, including the typed lists that DriverLogData reads.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static final Creator<DrivingViolation> CREATOR = new Creator<DrivingViolation>() {
        @Override
        public DrivingViolation createFromParcel(Parcel in) {
            return new DrivingViolation(in);
        }

        @Override
        public DrivingViolation[] newArray(int size) {
            return new DrivingViolation[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(driver);
        dest.writeString(cdl);
        dest.writeLong(driverid);
        dest.writeString(assetName);
        dest.writeString(startDateDisplay);
        dest.writeString(endDateDisplay);
        // pending goes out as one byte, matching the readByte test in the constructor.
        dest.writeByte((byte) (pending ? 1 : 0));
        dest.writeInt(status);
        dest.writeString(issueType);
        dest.writeString(currentStatus);
        dest.writeLong(currentStatusDuration);
        // Null dates are written as 0, which the constructor turns back into null.
        if (startDate != null) {
            dest.writeLong(startDate.getTime());
        } else {
            dest.writeLong(0);
        }
        if (endDate != null) {
            dest.writeLong(endDate.getTime());
        } else {
            dest.writeLong(0);
        }
    }

}
