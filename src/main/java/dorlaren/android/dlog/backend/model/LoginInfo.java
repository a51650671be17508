/*
 * Holds the three strings a driver enters to sign in and parcels them as three strings in the
 * order DOT, driver ID, password.
 */
package dorlaren.android.dlog.backend.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The driver's sign-in: DOT number, driver ID and password.
 */
public class LoginInfo implements Parcelable {
    /**
     * Any of the three may be null; writeString and readString carry a null string through the
     * parcel as null.
     */
    private String dot;
    private String driverId;
    private String password;

    public LoginInfo() {
    }

    /**
     * The three reads must follow the order of the three writes in writeToParcel. Swapping two
     * would, for example, put the driver ID into the DOT field without any error.
     */
    protected LoginInfo(Parcel in) {
        this.dot = in.readString();
        this.driverId = in.readString();
        this.password = in.readString();
    }

    public String getDot() {
        return dot;
    }

    public void setDot(String dot) {
        this.dot = dot;
    }

    public String getDriverId() {
        return driverId;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.dot);
        dest.writeString(this.driverId);
        dest.writeString(this.password);
    }

    public static final Creator<LoginInfo> CREATOR = new Creator<LoginInfo>() {
        @Override
        public LoginInfo createFromParcel(Parcel in) {
            return new LoginInfo(in);
        }

        @Override
        public LoginInfo[] newArray(int size) {
            return new LoginInfo[size];
        }
    };
}
