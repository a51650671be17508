/*
 * Holds a start and an end manual odometer reading in one record, as a pair of object ids,
 * readings and times, and parcels it for Android. The static normalize method splits a list of
 * these records into separate ManualOdometer entries, one for each side that is present. The
 * Parcel constructor reads the four numbers and then the two times in the order writeToParcel
 * writes them, with each null time carried as 0.
 */
package dorlaren.android.dlog.backend.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ManualOdometerFlattened implements Parcelable {

    /**
     * An id of 0 marks that side as absent, and normalize skips it.
     */
    private long startObjectid;
    
    private long endObjectid;
    
    private int startOdometer;
    
    private int endOdometer;
    
    /**
     * Jackson writes and parses the time as a string to whole seconds with no zone marker.
     */
    @JsonFormat(pattern="yyyy-MM-dd'T'HH:mm:ss", shape=JsonFormat.Shape.STRING)
    private Date startTime;
    
    @JsonFormat(pattern="yyyy-MM-dd'T'HH:mm:ss", shape=JsonFormat.Shape.STRING)
    private Date endTime;
    
    public ManualOdometerFlattened() {
        
    }

    protected ManualOdometerFlattened(Parcel in) {
        startObjectid = in.readLong();
        endObjectid = in.readLong();
        startOdometer = in.readInt();
        endOdometer = in.readInt();
        // Any time at or before the epoch, including the 0 written for a null, is read back as
        // null.
        long time = in.readLong();
        if (time > 0) {
            startTime = new Date(time);
        }
        time = in.readLong();
        if (time > 0) {
            endTime = new Date(time);
        }
    }

    public static final Parcelable.Creator<ManualOdometerFlattened> CREATOR = new Parcelable.Creator<ManualOdometerFlattened>() {
        
        @Override
        public ManualOdometerFlattened createFromParcel(Parcel in) {
            return new ManualOdometerFlattened(in);
        }

        @Override
        public ManualOdometerFlattened[] newArray(int size) {
            return new ManualOdometerFlattened[size];
        }
    };
    
    public long getStartObjectid() {
        return startObjectid;
    }

    public void setStartObjectid(long startObjectid) {
        this.startObjectid = startObjectid;
    }

    public long getEndObjectid() {
        return endObjectid;
    }

    public void setEndObjectid(long endObjectid) {
        this.endObjectid = endObjectid;
    }

    public int getStartOdometer() {
        return startOdometer;
    }

    public void setStartOdometer(int startOdometer) {
        this.startOdometer = startOdometer;
    }

    public int getEndOdometer() {
        return endOdometer;
    }

    public void setEndOdometer(int endOdometer) {
        this.endOdometer = endOdometer;
    }
    
    /**
     * Walks the records in order and emits the start entry before the end entry for each one. For
     * example, a record with startObjectid 5 and endObjectid 0 yields one entry typed "S" that
     * holds the start reading and time. A null list gives an empty list. The new entries leave
     * modifiedBy, assetId and driverId at 0, since the record carries none of them.
     */
    public static List<ManualOdometer> normalize(List<ManualOdometerFlattened> recs) {
        List<ManualOdometer> rv = new ArrayList<ManualOdometer>();
        if (recs != null) {
            for (ManualOdometerFlattened rec : recs) {
                if (0L != rec.getStartObjectid()) {
                    ManualOdometer o = new ManualOdometer();
                    o.setObjectid(rec.getStartObjectid());
                    o.setOdometer(rec.getStartOdometer());
                    o.setEventTime(rec.getStartTime());
                    o.setEntryType("S");
                    rv.add(o);
                }
                if (0L != rec.getEndObjectid()) {
                    ManualOdometer o = new ManualOdometer();
                    o.setObjectid(rec.getEndObjectid());
                    o.setOdometer(rec.getEndOdometer());
                    o.setEventTime(rec.getEndTime());
                    o.setEntryType("E");
                    rv.add(o);
                }
            }
        }
        return rv;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the two ids, then the two readings, then the two times; the Parcel constructor
     * depends on this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(startObjectid);
        dest.writeLong(endObjectid);
        dest.writeInt(startOdometer);
        dest.writeInt(endOdometer);
        if (startTime != null) {
            dest.writeLong(startTime.getTime());
        } else {
            dest.writeLong(0L);
        }
        if (endTime != null) {
            dest.writeLong(endTime.getTime());
        } else {
            dest.writeLong(0L);
        }
    }
}
