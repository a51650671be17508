/*
 * Holds the key string and validity flag the portal returns for a sign-in or hint request. Jackson
 * fills it from JSON, and it is passed between Android components as a Parcel, with the key
 * written before the flag.
 */
package dorlaren.android.dlog.backend.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The body of auth.dws and hint.ws: the session key (or the hint) and whether it is valid.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthResponseToken implements Parcelable {
    private String key;
    private boolean valid;

    public AuthResponseToken() {
    }

    protected AuthResponseToken(Parcel in) {
        this.key = in.readString();
        // The flag travels as one byte. writeToParcel stores 1 for true and 0 for false, and any
        // nonzero byte reads back as true.
        this.valid = in.readByte() != 0;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.key);
        dest.writeByte((byte) (this.valid ? 1 : 0));
    }

    public static final Creator<AuthResponseToken> CREATOR = new Creator<AuthResponseToken>() {
        @Override
        public AuthResponseToken createFromParcel(Parcel in) {
            return new AuthResponseToken(in);
        }

        @Override
        public AuthResponseToken[] newArray(int size) {
            return new AuthResponseToken[size];
        }
    };
}
