/*
 * A named comment entry with a numeric id and an allowManual value kept as a raw string. Jackson
 * binds it with unknown properties ignored. In a Parcel it travels as name, id and allowManual, in
 * that order in both the constructor and writeToParcel. toString returns only the name.
 */
package dorlaren.android.dlog.backend.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DriverLogComment implements Parcelable {
    private String name;
    private long objectid;
    private String allowManual;

    public DriverLogComment() {
    }

    protected DriverLogComment(Parcel in) {
        this.name = in.readString();
        this.objectid = in.readLong();
        // Must stay third to match writeToParcel; swapping it with name would put each string into
        // the other field.
        this.allowManual = in.readString();
    }

    /**
     * Stored and returned as given; no code here interprets the text.
     */
    public String getAllowManual() {
        return allowManual;
    }

    public void setAllowManual(String allowManual) {
        this.allowManual = allowManual;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getObjectid() {
        return objectid;
    }

    public void setObjectid(long objectid) {
        this.objectid = objectid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeLong(this.objectid);
        dest.writeString(this.allowManual);
    }

    public static final Creator<DriverLogComment> CREATOR = new Creator<DriverLogComment>() {
        @Override
        public DriverLogComment createFromParcel(Parcel in) {
            return new DriverLogComment(in);
        }

        @Override
        public DriverLogComment[] newArray(int size) {
            return new DriverLogComment[size];
        }
    };

    @Override
    public String toString() {
        // Returns only the name, so any string conversion of an entry shows the name; a null name
        // is returned as null.
        return this.name;
    }
}
