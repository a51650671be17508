/*
 * Keeps the capability strings the server granted and can be passed between Android components as
 * a Parcelable. The parcel constructor and writeToParcel must read and write the same single
 * string list, in the same order.
 */
package dorlaren.android.dlog.backend.model.portal.capability;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CapabilityManager implements Parcelable {

	protected CapabilityManager(Parcel in) {
		// Reads back the one string list that writeToParcel writes.
		capabilities = in.createStringArrayList();
	}

	public static final Creator<CapabilityManager> CREATOR = new Creator<CapabilityManager>() {
		@Override
		public CapabilityManager createFromParcel(Parcel in) {
			return new CapabilityManager(in);
		}

		@Override
		public CapabilityManager[] newArray(int size) {
			return new CapabilityManager[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringList(capabilities);
	}

	/**
	 * getCapabilities hands out this same list, so changes made through it change what
	 * hasCapability sees.
	 */
	public ArrayList<String> capabilities = new ArrayList<String>();

    public CapabilityManager() {
    }

	public boolean hasCapability(Capability capability) {
		// Matches on the enum's server string, so strings with no matching enum value are kept but
		// never matched.
		return this.capabilities.contains(capability.getValue());
	}

	public ArrayList<String> getCapabilities() {
		return capabilities;
	}

}
