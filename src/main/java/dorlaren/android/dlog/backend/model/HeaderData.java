/*
 * Carries a driver's header values (identity, company, cycle and display settings, an optional
 * regulation set and a date) from a backend response, and lets them cross Android component
 * boundaries as a Parcelable. Jackson fills the object through the setters and skips unknown JSON
 * properties. The Parcel constructor and writeToParcel both handle the parent BasicResponse state
 * first and then this class's fields in one fixed order. Any field added, removed or reordered in
 * one of them must be changed the same way in the other, or every later read lands on the wrong
 * bytes. The optional values, the regulation set and the date, are encoded with a flag byte or a
 * zero marker.
 */
package dorlaren.android.dlog.backend.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * This is the JSON model used to retrieve the header data for the duty status 
 **/
@JsonIgnoreProperties(ignoreUnknown=true)
public class HeaderData extends BasicResponse implements Parcelable {
    
    private String name;
    
    private long driverId;
    
    private String cdl;
    
    /**
     * Defaults to true only for instances built with the no-argument constructor, such as by
     * Jackson when the JSON omits the property; a parcel copy always takes the written byte.
     */
    private boolean showEdits = true;
        
    private int daysToShow;
    
    private int cycle;
    
    private String distanceUnits;
    
    private long locationId;
    
    private String companyName;
    
    private String companyAddress;
    
    private int unapprovedEditCount;
    
    /**
     * Boxed so that an absent value stays null; writeToParcel encodes that with a leading byte
     * rather than a sentinel int.
     */
    private Integer defaultRegulationSet;
    
    private String loadType;
    
    private Date date;
    
	public HeaderData() {
	    
	}

	/**
	 * Reads in exactly the order writeToParcel writes, after the parent's state; showEdits comes
	 * back true for any nonzero byte.
	 */
	protected HeaderData(Parcel in) {
	    super(in);
	    driverId = in.readLong();
        cdl = in.readString();
        name = in.readString();
        showEdits = in.readByte() != 0;
        daysToShow = in.readInt();
        cycle = in.readInt();
        distanceUnits = in.readString();
        locationId = in.readLong();
        loadType = in.readString();
        companyName = in.readString();
        companyAddress = in.readString();
        unapprovedEditCount = in.readInt();
        // a leading flag tells whether a regulation set was written
        if (in.readByte() != 0) {
            defaultRegulationSet = in.readInt();
        }
        // A stored time of 0 stands for a null date, so any time at or before the epoch, such as
        // -1000, is also read back as null.
        long milliseconds = in.readLong();
        if (milliseconds > 0) {
            date = new Date(milliseconds);
        }
	}
	
	/**
	 * Android looks up this static field by name to rebuild HeaderData objects from a parcel; it
	 * delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<HeaderData> CREATOR = new Parcelable.Creator<HeaderData>() {
        public HeaderData createFromParcel(Parcel in) {
            return new HeaderData(in);
        }

        public HeaderData[] newArray(int size) {
            return new HeaderData[size];
        }
	};

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(driverId);
        dest.writeString(cdl);
        dest.writeString(name);
        dest.writeByte((byte)(showEdits ? 1 : 0));
        dest.writeInt(daysToShow);
        dest.writeInt(cycle);
        dest.writeString(distanceUnits);
        dest.writeLong(locationId);
        dest.writeString(loadType);
        dest.writeString(companyName);
        dest.writeString(companyAddress);
        dest.writeInt(unapprovedEditCount);
        if (defaultRegulationSet != null) {
            dest.writeByte((byte) 1);
            dest.writeInt(defaultRegulationSet);
        } else {
            dest.writeByte((byte) 0);
        }
        if (date != null) {
            dest.writeLong(date.getTime());
        } else {
            dest.writeLong(0);
        }
    }
    
    /**
     * Zero because nothing in the parcel is a file descriptor.
     */
    public int describeContents() {
        return 0;
    }
	
    
    /**
     * The long field is boxed on return and is never null; the matching setter unboxes its Long
     * argument, so passing null throws NullPointerException.
     */
    public Long getDriverId() {
        return driverId;
    }

    public void setDriverId(Long driverId) {
        this.driverId = driverId;
    }

    public String getCdl() {
        return cdl;
    }

    public void setCdl(String cdl) {
        this.cdl = cdl;
    }

    public Integer getDaysToShow() {
        return daysToShow;
    }

    public void setDaysToShow(Integer daysToShow) {
        this.daysToShow = daysToShow;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getCycle() {
        return cycle;
    }

    public void setCycle(Integer cycle) {
        this.cycle = cycle;
    }

    public String getDistanceUnits() {
        return distanceUnits;
    }

    public void setDistanceUnits(String distanceUnits) {
        this.distanceUnits = distanceUnits;
    }

    /**
     * Jackson writes and reads the date as a string to whole seconds with no zone marker, so
     * milliseconds are lost in a JSON round trip.
     */
    @JsonFormat(pattern="yyyy-MM-dd'T'HH:mm:ss", shape=JsonFormat.Shape.STRING)
    public Date getDate() {
        return date;
    }

    @JsonFormat(pattern="yyyy-MM-dd'T'HH:mm:ss", shape=JsonFormat.Shape.STRING)
    public void setDate(Date gmtTime) {
        this.date = gmtTime;
    }
 
    public boolean isShowEdits() {
        return showEdits;
    }

    public void setShowEdits(boolean showEdits) {
        this.showEdits = showEdits;
    }
    
    public Long getLocationId() {
        return locationId;
    }

    public void setLocationId(Long locationId) {
        this.locationId = locationId;
    }

    public String getLoadType() {
        return loadType;
    }

    public void setLoadType(String loadType) {
        this.loadType = loadType;
    }

    public Integer getDefaultRegulationSet() {
        return defaultRegulationSet;
    }

    public void setDefaultRegulationSet(Integer defaultRegulationSet) {
        this.defaultRegulationSet = defaultRegulationSet;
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

    public int getUnapprovedEditCount() {
        return unapprovedEditCount;
    }

    public void setUnapprovedEditCount(int unapprovedEditCount) {
        this.unapprovedEditCount = unapprovedEditCount;
    }
}
