/*
 * Represents one manual odometer entry and parcels it for passing between Android components.
 * Instances come from Jackson or from ManualOdometerFlattened.normalize, which fills objectid,
 * odometer, eventTime and entryType, using "S" for a start reading and "E" for an end reading. The
 * Parcel constructor mirrors writeToParcel field by field, with the event time last.
 */
package dorlaren.android.dlog.backend.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ManualOdometer implements Parcelable {

    private long objectid;
    
    private int odometer;
    
    private long modifiedBy;
    
    private long assetId;
    
    private Date eventTime;
    
    private long driverId;

    private String entryType;
    
    public ManualOdometer() {
        
    }
    
    /**
     * Field order here must match writeToParcel exactly; the 0 written for a null eventTime reads
     * back as null, as does any time at or before the epoch.
     */
    protected ManualOdometer(Parcel in) {
        objectid = in.readLong();
        odometer = in.readInt();
        modifiedBy = in.readLong();
        assetId = in.readLong();
        driverId = in.readLong();
        entryType = in.readString();
        Long time = in.readLong();
        if (time > 0) {
            eventTime = new Date(time);
        }
    }

    public static final Parcelable.Creator<ManualOdometer> CREATOR = new Parcelable.Creator<ManualOdometer>() {
        
        public ManualOdometer createFromParcel(Parcel in) {
            return new ManualOdometer(in);
        }

        public ManualOdometer[] newArray(int size) {
            return new ManualOdometer[size];
        }
    };
    
    /**
     * The primitive fields make every getter non-null; each setter unboxes its argument, so a null
     * argument throws NullPointerException.
     */
    public Long getObjectid() {
        return objectid;
    }

    public void setObjectid(Long objectid) {
        this.objectid = objectid;
    }

    public Integer getOdometer() {
        return odometer;
    }

    public void setOdometer(Integer odometer) {
        this.odometer = odometer;
    }

    public Long getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(Long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public Long getAssetId() {
        return assetId;
    }

    public void setAssetId(Long assetId) {
        this.assetId = assetId;
    }

    public Long getDriverId() {
        return driverId;
    }

    public void setDriverId(Long driverId) {
        this.driverId = driverId;
    }

    public Date getEventTime() {
        return eventTime;
    }

    public void setEventTime(Date eventTime) {
        this.eventTime = eventTime;
    }

    public String getEntryType() {
        return entryType;
    }

    public void setEntryType(String entryType) {
        this.entryType = entryType;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes 0 in place of a null eventTime, so the reader can always consume a long at the same
     * position.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(objectid);
        dest.writeInt(odometer);
        dest.writeLong(modifiedBy);
        dest.writeLong(assetId);
        dest.writeLong(driverId);
        dest.writeString(entryType);
        if (eventTime != null) {
            dest.writeLong(eventTime.getTime());
        } else {
            dest.writeLong(0L);
        }
    }
}
