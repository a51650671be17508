/*
 * Models one duty-status event of a driver: a status code drawn from the four constants, its time
 * and location, asset, shipper and trip data, and edit and audit fields. Jackson writes it with
 * nulls left out and eventTime as a pattern string, and reads it with unknown properties ignored.
 * getEventDate exposes the same time under a second property name, while setEventDate discards
 * what it is given. The Parcel constructor and writeToParcel share one field order. Nullable ids
 * travel as -1 and dates as epoch millis with 0 for null. Fields that writeToParcel does not
 * write, such as modifiedDate, odometer and hasEngineMonitoring, come back null after a Parcel
 * round trip. Identity rests on objectid alone.
 */
package dorlaren.android.dlog.backend.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DriverEvent implements Parcelable {
    /**
     * Status codes held in status and originalStatus; isDriving compares status against DRIVING.
     */
    public static final int OFF_DUTY = 0;
    public static final int SLEEPER_BERTH = 1;
    public static final int DRIVING = 2;
    public static final int ON_DUTY = 3;

    /**
     * Null marks an event that has no id yet (isNew). It is also the only value equals and
     * hashCode look at.
     */
    private Long objectid;
    private Date modifiedDate;
    private long modifiedBy;
    /**
     * The pattern has no fraction of a second, so milliseconds are dropped when the time goes
     * through JSON.
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss", shape = JsonFormat.Shape.STRING)
    private Date eventTime;
    private long driverId;
    private String licenseNumber;
    private String location;
    private int status; //one of OFF_DUTY, SLEEPER_BERTH, DRIVING, ON_DUTY
    private int regulationSet;
    private String loadType;
    private Long commentId;
    private String shipper;
    private String shipperName;
    private String trailer;
    private String coDriver;
    private String tripId;
    private Long assetId;
    private String assetName;
    private String reasonModified;
    private String reasonModifiedNotes;
    private String companyName;
    private String additionalComments;
    private String companyAddress;
    /**
     * Any non-null value makes isDeviceEvent true. canDelete also treats "" as deletable, so an
     * event whose value is "" counts as both.
     */
    private String networkid;
    /**
     * Boxed, with a default of false. writeToParcel unboxes it, so setting it to null and then
     * parcelling throws NullPointerException.
     */
    private Boolean edited = false;
    private Double odometer;
    private Long createdBy;
    /**
     * Defaults to true for events built with the no-argument constructor; the Parcel constructor
     * reads it from the stored byte.
     */
    private boolean _canEdit = true;
    private long companyLocationId;
    private Boolean hasEngineMonitoring;
    private boolean selected;
    private int originalStatus;
    private Date passCalcPointTime;

    public DriverEvent() {
    }

    /**
     * Reads in writeToParcel's order. For objectid, createdBy, assetId and commentId, -1 stands
     * for null, so an id that really is -1 would come back null.
     */
    protected DriverEvent(Parcel in) {
        long tmpId;
        tmpId = in.readLong();
        if(tmpId != -1){
            objectid = tmpId;
        }
        // A primitive with no sentinel; it is read as written, so 0 stays 0.
        companyLocationId = in.readLong();
        tmpId = in.readLong();
        if(tmpId != -1){
            createdBy = tmpId;
        }
        this.modifiedBy = in.readLong();
        this.driverId = in.readLong();
        this.licenseNumber = in.readString();
        this.networkid = in.readString();
        tmpId = in.readLong();
        if(tmpId != -1){
            assetId = tmpId;
        }
        assetName = in.readString();
        this.location = in.readString();
        this.regulationSet = in.readInt();
        this.status = in.readInt();
        this.originalStatus = in.readInt();
        this.loadType = in.readString();
        tmpId = in.readLong();
        if(tmpId != -1){
            commentId = tmpId;
        }
        this.shipper = in.readString();
        this.shipperName = in.readString();
        this.trailer = in.readString();
        this.coDriver = in.readString();
        this.tripId = in.readString();
        this.reasonModified = in.readString();
        this.reasonModifiedNotes = in.readString();
        this.companyName = in.readString();
        this.companyAddress = in.readString();
        this._canEdit = in.readByte() != 0;
        this.edited = in.readByte() != 0;
        this.additionalComments = in.readString();
        // Only a positive millisecond value becomes a Date. 0 means null, and a time at or before
        // the epoch, for example -1000, is also read back as null.
        long time = in.readLong();
        if(time > 0){
            this.eventTime = new Date(time);
        }
        time = in.readLong();
        if(time > 0){
            this.passCalcPointTime = new Date(time);
        }

        this.selected = in.readByte() != 0;
    }

    public Long getObjectid() {
        return objectid;
    }

    public void setObjectid(Long objectid) {
        this.objectid = objectid;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public long getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public Date getEventTime() {
        return eventTime;
    }

    public void setEventTime(Date eventTime) {
        this.eventTime = eventTime;
    }

    public long getDriverId() {
        return driverId;
    }

    public void setDriverId(long driverId) {
        this.driverId = driverId;
    }

    public String getLicenseNumber() {
        return licenseNumber;
    }

    public void setLicenseNumber(String licenseNumber) {
        this.licenseNumber = licenseNumber;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getLoadType() {
        return loadType;
    }

    public void setLoadType(String loadType) {
        this.loadType = loadType;
    }

    /**
     * Carries the same pattern as eventTime, so JSON output holds both eventTime and an eventDate
     * of equal value.
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss", shape = JsonFormat.Shape.STRING)
    public Date getEventDate() {
        return eventTime;
    }

    public void setEventDate(Date eventDate) {
        //eventDate mirrors eventTime, incoming values are ignored
    }

    /**
     * True until a saved id is assigned; such events are never equal to any other instance.
     */
    public boolean isNew() {
        return this.getObjectid() == null;
    }

    /**
     * Checks only for null, so an empty networkid still counts as a device event.
     */
    public boolean isDeviceEvent() {
        return this.networkid != null;
    }

    public boolean isDriving() {
        return (DRIVING == this.getStatus());
    }

    public Long getAssetId() {
        return assetId;
    }

    public void setAssetId(Long assetId) {
        this.assetId = assetId;
    }


    public String getAssetName() {
        return assetName;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    public String getNetworkid() {
        return networkid;
    }

    public void setNetworkid(String networkid) {
        this.networkid = networkid;
    }

    public Long getCommentId() {
        return commentId;
    }

    public void setCommentId(Long commentId) {
        this.commentId = commentId;
    }

    public String getShipper() {
        return shipper;
    }

    public void setShipper(String shipper) {
        this.shipper = shipper;
    }

    public String getShipperName() {
        return shipperName;
    }

    public void setShipperName(String shipperName) {
        this.shipperName = shipperName;
    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public String getTrailer() {
        return trailer;
    }

    public void setTrailer(String trailer) {
        this.trailer = trailer;
    }

    public int getRegulationSet() {
        return regulationSet;
    }

    public void setRegulationSet(int regulationSet) {
        this.regulationSet = regulationSet;
    }

    public Boolean getEdited() {
        return edited;
    }

    public void setEdited(Boolean edited) {
        this.edited = edited;
    }

    public long getCompanyLocationId() {
        return companyLocationId;
    }

    public void setCompanyLocationId(long companyLocationId) {
        this.companyLocationId = companyLocationId;
    }

    public String getReasonModified() {
        return reasonModified;
    }

    public void setReasonModified(String reasonModified) {
        this.reasonModified = reasonModified;
    }

    public String getReasonModifiedNotes() {
        return reasonModifiedNotes;
    }

    public void setReasonModifiedNotes(String reasonModifiedNotes) {
        this.reasonModifiedNotes = reasonModifiedNotes;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getCompanyAddress() {
        return companyAddress;
    }

    public void setCompanyAddress(String companyAddress) {
        this.companyAddress = companyAddress;
    }

    public String getCoDriver() {
        return coDriver;
    }

    public void setCoDriver(String coDriver) {
        this.coDriver = coDriver;
    }

    public Double getOdometer() {
        return odometer;
    }

    public void setOdometer(Double odometer) {
        this.odometer = odometer;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public boolean get_canEdit() {
        return _canEdit;
    }

    public void set_canEdit(boolean _canEdit) {
        this._canEdit = _canEdit;
    }

    public String getAdditionalComments() {
        return additionalComments;
    }

    public void setAdditionalComments(String additionalComments) {
        this.additionalComments = additionalComments;
    }

    public int getOriginalStatus() {
        return originalStatus;
    }

    public void setOriginalStatus(int originalStatus) {
        this.originalStatus = originalStatus;
    }

    public Date getPassCalcPointTime() {
        return passCalcPointTime;
    }

    public void setPassCalcPointTime(Date passCalcPointTime) {
        this.passCalcPointTime = passCalcPointTime;
    }

    public Boolean getHasEngineMonitoring() {
        return hasEngineMonitoring;
    }

    public void setHasEngineMonitoring(Boolean hasEngineMonitoring) {
        this.hasEngineMonitoring = hasEngineMonitoring;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // -1 encodes null for the nullable ids; the constructor maps it back to null.
        dest.writeLong(objectid == null ? -1 : objectid);
        dest.writeLong(companyLocationId);
        dest.writeLong(createdBy == null ? -1 : createdBy);
        dest.writeLong(this.modifiedBy);
        dest.writeLong(this.driverId);
        dest.writeString(this.licenseNumber);
        dest.writeString(this.networkid);
        dest.writeLong(assetId == null ? -1 : assetId);
        dest.writeString(assetName);
        dest.writeString(this.location);
        dest.writeInt(this.regulationSet);
        dest.writeInt(this.status);
        dest.writeInt(this.originalStatus);
        dest.writeString(this.loadType);
        dest.writeLong(commentId != null ? commentId : -1);
        dest.writeString(this.shipper);
        dest.writeString(this.shipperName);
        dest.writeString(this.trailer);
        dest.writeString(this.coDriver);
        dest.writeString(this.tripId);
        dest.writeString(this.reasonModified);
        dest.writeString(this.reasonModifiedNotes);
        dest.writeString(this.companyName);
        dest.writeString(this.companyAddress);
        dest.writeByte(_canEdit ? (byte) 1 : (byte) 0);
        dest.writeByte(edited ? (byte) 1 : (byte) 0);
        dest.writeString(this.additionalComments);
        // 0 encodes a null date, and the constructor keeps only values above 0.
        dest.writeLong(this.eventTime != null ? this.eventTime.getTime() : 0);
        dest.writeLong(this.passCalcPointTime != null ? this.passCalcPointTime.getTime() : 0);
        dest.writeByte(selected ? (byte) 1 : (byte) 0);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public static final Creator<DriverEvent> CREATOR = new Creator<DriverEvent>() {
        @Override
        public DriverEvent createFromParcel(Parcel in) {
            return new DriverEvent(in);
        }

        @Override
        public DriverEvent[] newArray(int size) {
            return new DriverEvent[size];
        }
    };

    /**
     * Deletable when there is no networkid or it is empty; for example, networkid "" gives true,
     * and any other text gives false.
     */
    public boolean canDelete() {
        return this.networkid == null || this.networkid.equals("");
    }

    @Override
    public boolean equals(Object aThat) {
        //check for reference equality.
        if (this == aThat) return true;

        //check for instanceof
        if (!(aThat instanceof DriverEvent)) return false;

        //Cast to proper type so we can compare all significant fields
        DriverEvent that = (DriverEvent) aThat;

        // Both ids must be non-null, so two unsaved events are equal only when they are the same
        // reference. Duplicates in sets are therefore detected only for saved events.
        return getObjectid() != null && that.getObjectid() != null && getObjectid().equals(that.getObjectid());
    }

    /**
     * Uses the objectid that equals compares, so equal events hash alike in sets and maps.
     */
    @Override
    public int hashCode() {
        // A null objectid hashes to 0, which is consistent because unsaved events are never equal
        // to one another.
        return Objects.hashCode(getObjectid());
    }

    public boolean commentIsAdverseCondition() {
        // True only for comment ids 12 and 13. The long literals box to Long; plain int literals
        // would box to Integer, and Long.equals would then always return false.
        return (getCommentId() != null && (getCommentId().equals(13L) || getCommentId().equals(12L)));
    }
}
