/*
 * Holds a driver's starting state values from a backend response and parcels them for passing
 * between Android components. The Parcel constructor reads the parent BasicResponse state and then
 * edited, loadType, miles and state, in the same order that writeToParcel writes them, so both
 * methods must change together.
 */
package dorlaren.android.dlog.backend.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON properties are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class InitialDriverState extends BasicResponse implements Parcelable {
    
    private String edited;
    
    private String loadType;
    
    private long miles;
    
    private int state;
    
    public InitialDriverState() {
        
    }

    protected InitialDriverState(Parcel in) {
        super(in);
        edited = in.readString();
        loadType = in.readString();
        miles = in.readLong();
        state = in.readInt();
    }
    
    public static final Parcelable.Creator<InitialDriverState> CREATOR = new Parcelable.Creator<InitialDriverState>() {
        public InitialDriverState createFromParcel(Parcel in) {
            return new InitialDriverState(in);
        }

        public InitialDriverState[] newArray(int size) {
            return new InitialDriverState[size];
        }
    };
    
    /**
     * The parent state must be written first because the Parcel constructor reads it first through
     * super(in); null strings survive the round trip as null.
     */
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(edited);
        dest.writeString(loadType);
        dest.writeLong(miles);
        dest.writeInt(state);
    }
    
    public int describeContents() {
        return 0;
    }
    
    public String getEdited() {
        return edited;
    }

    public void setEdited(String edited) {
        this.edited = edited;
    }

    public String getLoadType() {
        return loadType;
    }

    public void setLoadType(String loadType) {
        this.loadType = loadType;
    }

    public long getMiles() {
        return miles;
    }

    public void setMiles(long miles) {
        this.miles = miles;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    
}
