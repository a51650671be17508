/*
 * Carries one driver's mileage for a work date and asset, and parcels it for Android. It holds raw
 * and edited miles, odometer readings, personal conveyance and any manual odometer records.
 * Jackson fills it from JSON and ignores unknown properties. The Parcel constructor reads fields
 * in the exact order writeToParcel writes them, ending with the nested list, whose elements
 * ManualOdometerFlattened parcels itself. Optional miles values are carried with a -1.0 marker,
 * and a null workDate with 0.
 */
package dorlaren.android.dlog.backend.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Mileage implements Parcelable {

    private long driverId;
    
    private String cdl;
    
    /**
     * Jackson handles the work date as a string to whole seconds with no zone marker, dropping
     * milliseconds.
     */
    @JsonFormat(pattern="yyyy-MM-dd'T'HH:mm:ss", shape=JsonFormat.Shape.STRING)
    private Date workDate;
    
    private long assetId;
    
    private String asset;
    
    private String licensePlate;
    
    private long modifiedBy;
    
    /**
     * Boxed so the two miles values can be absent; personalConveyance, by contrast, is a primitive
     * and always has a value.
     */
    private Double miles;
    
    private Double editedMiles;
    
    private double personalConveyance;
    
    private int startOdometer;
    
    private int endOdometer;
    
    private boolean hasEngineMonitoring;
    
    /**
     * Can be handed to ManualOdometerFlattened.normalize to obtain separate start and end entries.
     */
    private List<ManualOdometerFlattened> manualOdometer;
    
    public Mileage() {
        
    }

    protected Mileage(Parcel in) {
        driverId = in.readLong();
        cdl = in.readString();
        // The 0 written for a null workDate reads back as null, as does any time at or before the
        // epoch.
        long time = in.readLong();
        if (time > 0) {
            workDate = new Date(time);
        }
        assetId = in.readLong();
        asset = in.readString();
        licensePlate = in.readString();
        modifiedBy = in.readLong();
        // -1.0 is the marker for a null value, so a real value of -1.0 also comes back as null,
        // while 12.5 round-trips unchanged.
        double milesIn = in.readDouble();
        if (milesIn != -1.0) {
            miles = milesIn;
        }
        double editedMilesIn = in.readDouble();
        if (editedMilesIn != -1.0) {
            editedMiles = editedMilesIn;
        }
        personalConveyance = in.readDouble();
        startOdometer = in.readInt();
        endOdometer = in.readInt();
        hasEngineMonitoring = in.readByte() != 0;
        // Rebuilds each element with ManualOdometerFlattened.CREATOR, so that class's parcel
        // layout is embedded here; a null list written by writeTypedList reads back as null.
        manualOdometer = in.createTypedArrayList(ManualOdometerFlattened.CREATOR);
    }

    public static final Parcelable.Creator<Mileage> CREATOR = new Parcelable.Creator<Mileage>() {
        
        public Mileage createFromParcel(Parcel in) {
            return new Mileage(in);
        }

        public Mileage[] newArray(int size) {
            return new Mileage[size];
        }
    };
    
    public long getDriverId() {
        return driverId;
    }

    public void setDriverId(long driverId) {
        this.driverId = driverId;
    }

    public String getCdl() {
        return cdl;
    }

    public void setCdl(String cdl) {
        this.cdl = cdl;
    }

    public Date getWorkDate() {
        return workDate;
    }

    public void setWorkDate(Date workdate) {
        this.workDate = workdate;
    }

    public long getAssetId() {
        return assetId;
    }

    public void setAssetId(long assetId) {
        this.assetId = assetId;
    }

    public String getAsset() {
        return asset;
    }

    public void setAsset(String asset) {
        this.asset = asset;
    }

    public String getLicensePlate() {
        return licensePlate;
    }

    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }

    public long getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public Double getMiles() {
        return miles;
    }

    public void setMiles(Double miles) {
        this.miles = miles;
    }

    public Double getEditedMiles() {
        return editedMiles;
    }

    public void setEditedMiles(Double editedMiles) {
        this.editedMiles = editedMiles;
    }

    public double getPersonalConveyance() {
        return personalConveyance;
    }

    public void setPersonalConveyance(double personalConveyance) {
        this.personalConveyance = personalConveyance;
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

    public boolean isHasEngineMonitoring() {
        return hasEngineMonitoring;
    }

    public void setHasEngineMonitoring(boolean hasEngineMonitoring) {
        this.hasEngineMonitoring = hasEngineMonitoring;
    }

    public List<ManualOdometerFlattened> getManualOdometer() {
        return manualOdometer;
    }

    public void setManualOdometer(List<ManualOdometerFlattened> manualOdometer) {
        this.manualOdometer = manualOdometer;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Every branch writes a value of the same width, so the reader's positions stay aligned
     * whether or not the optional fields are set.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(driverId);
        dest.writeString(cdl);
        if (workDate != null) {
            dest.writeLong(workDate.getTime());
        } else {
            dest.writeLong(0L);
        }
        dest.writeLong(assetId);
        dest.writeString(asset);
        dest.writeString(licensePlate);
        dest.writeLong(modifiedBy);
        if (miles != null) {
            dest.writeDouble(miles);
        } else {
            dest.writeDouble(-1.0);
        }
        if (editedMiles != null) {
            dest.writeDouble(editedMiles);
        } else {
            dest.writeDouble(-1.0);
        }
        dest.writeDouble(personalConveyance);
        dest.writeInt(startOdometer);
        dest.writeInt(endOdometer);
        dest.writeByte((byte) (hasEngineMonitoring ? 1 : 0));
        // Must stay last, matching the constructor's final read of the typed list.
        dest.writeTypedList(manualOdometer);
    }
}
