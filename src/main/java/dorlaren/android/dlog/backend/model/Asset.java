/*
 * Carries an asset's numeric ID and name between the portal's JSON and Android parcels. Jackson
 * fills it through the no-argument constructor and setters. writeToParcel and the Parcel
 * constructor move the two fields in the same order.
 */
package dorlaren.android.dlog.backend.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A truck or trailer of the company location. Unknown JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Asset implements Parcelable {
    private Long objectid;
    private String name;

    public Asset() {
    }

    protected Asset(Parcel in) {
        // readValue pairs with the writeValue in writeToParcel, which writes a type tag before the
        // value, so a null ID comes back as null. This read order must stay the same as the write
        // order.
        this.objectid = (Long) in.readValue(Long.class.getClassLoader());
        this.name = in.readString();
    }

    public Long getObjectid() {
        return objectid;
    }

    public void setObjectid(Long objectid) {
        this.objectid = objectid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.objectid);
        dest.writeString(this.name);
    }

    /**
     * Android rebuilds parcelled assets through this field, so it must stay public, static and
     * named CREATOR.
     */
    public static final Creator<Asset> CREATOR = new Creator<Asset>() {
        @Override
        public Asset createFromParcel(Parcel in) {
            return new Asset(in);
        }

        @Override
        public Asset[] newArray(int size) {
            return new Asset[size];
        }
    };

    /**
     * The name alone, as the asset auto-complete shows each asset through toString.
     */
    @Override
    public String toString() {
        return this.name;
    }
}
