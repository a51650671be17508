/*
 * Holds a named regulation entry with an id, used and remaining time values, and a set of
 * regulation set numbers, and parcels it for Android. Jackson fills every field from JSON. The
 * parcel methods carry only the name, the three time values and the id, in the same order on both
 * sides.
 */
package dorlaren.android.dlog.backend.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown=true)
public class RegulationTime implements Parcelable {

    private String name;
    
    private double usedTime;
    
    private double remainingTime;
    
    private double remainingTimeTomorrow;
    
    private String id;
    
    /**
     * Not written to the parcel, so an instance rebuilt from a parcel has this set null until
     * setRegulationSets is called.
     */
    private Set<Integer> regulationSets;
    
    public RegulationTime() {
        
    }
    
    /**
     * Reads the same five values, in the same order, that writeToParcel writes.
     */
    protected RegulationTime(Parcel in) {
        name = in.readString();
        usedTime = in.readDouble();
        remainingTime = in.readDouble();
        remainingTimeTomorrow = in.readDouble();
        id = in.readString();
    }

    public static final Parcelable.Creator<RegulationTime> CREATOR = new Parcelable.Creator<RegulationTime>() {
        public RegulationTime createFromParcel(Parcel in) {
            return new RegulationTime(in);
        }

        public RegulationTime[] newArray(int size) {
            return new RegulationTime[size];
        }
    };
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getRemainingTime() {
        return remainingTime;
    }

    public void setRemainingTime(double remainingTime) {
        this.remainingTime = remainingTime;
    }

    public double getUsedTime() {
        return usedTime;
    }

    public void setUsedTime(double usedTime) {
        this.usedTime = usedTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Set<Integer> getRegulationSets() {
        return regulationSets;
    }

    public void setRegulationSets(Set<Integer> regulationSets) {
        this.regulationSets = regulationSets;
    }

    public double getRemainingTimeTomorrow() {
        return remainingTimeTomorrow;
    }

    public void setRemainingTimeTomorrow(double remainingTimeTomorrow) {
        this.remainingTimeTomorrow = remainingTimeTomorrow;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes only strings and doubles; a null name or id survives the round trip as null.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeDouble(usedTime);
        dest.writeDouble(remainingTime);
        dest.writeDouble(remainingTimeTomorrow);
        dest.writeString(id);
    }
}
