/*
 * Pairs a capability name with a flag saying whether it is held. Jackson binds it with unknown
 * properties ignored, and in a Parcel it is written as the name followed by "Y" or "N".
 */
package dorlaren.android.dlog.backend.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CapabilityModel implements Parcelable {
    public String capability;
    public Boolean hasCapability;

    public CapabilityModel(Parcel source) {
        this.capability = source.readString();
        // Any string other than "Y" reads as false. A null string here throws
        // NullPointerException, though writeToParcel only ever writes "Y" or "N".
        this.hasCapability = source.readString().equals("Y");
    }

    public CapabilityModel() {
    }

    public void setCapability(String capability) {
        this.capability = capability;
    }

    public String getCapability() {
        return capability;
    }

    public void setHasCapability(Boolean hasCapability) {
        this.hasCapability = hasCapability;
    }

    public Boolean getHasCapability() {
        return this.hasCapability;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.capability);
        // hasCapability is a boxed Boolean and is unboxed here, so it must be set before
        // parcelling or this throws NullPointerException.
        if (hasCapability) {
            dest.writeString("Y");
        } else {
            dest.writeString("N");
        }
    }

    public static final Parcelable.Creator<CapabilityModel> CREATOR = new Parcelable.Creator<CapabilityModel>() {
        @Override
        public CapabilityModel createFromParcel(Parcel source) {
            return new CapabilityModel(source);
        }

        @Override
        public CapabilityModel[] newArray(int size) {
            return new CapabilityModel[size];
        }
    };
}
