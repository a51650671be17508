/*
 * Holds what an authentication call returns: the user's name, company and location names, the
 * location and contact ids, an encrypted user id and a timezone id. There are two ways to build
 * it. createFromJSONObject maps fixed JSON keys onto the fields and turns any JSONException into
 * FatalException. The Parcel constructor rebuilds it from a Parcel. writeToParcel writes the
 * superclass state first and then this class's fields, in the exact order the Parcel constructor
 * reads them back, so the two must always change together.
 */
package dorlaren.android.dlog.backend.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.json.JSONException;
import org.json.JSONObject;

import dorlaren.android.dlog.backend.remote.FatalException;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthenticateResponse extends BasicResponse implements Parcelable {
    private String name;
    private String companyName;
    private String locationName;
    private long companyLocationId;
    private String encryptedUserId;
    private String timezoneId;
    private long contactId;

    public AuthenticateResponse() {
    }

    /**
     * The superclass reads its own part of the Parcel first. The fields here then follow in
     * writeToParcel's order; reordering either side would shift every later value into the wrong
     * field.
     */
    public AuthenticateResponse(Parcel source) {
        super(source);
        this.name = source.readString();
        this.companyName = source.readString();
        this.locationName = source.readString();
        this.companyLocationId = source.readLong();
        this.encryptedUserId = source.readString();
        this.timezoneId = source.readString();
        this.contactId = source.readLong();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The boxed Long wraps a primitive field, so it is never null and is 0 when unset. The
     * matching setter unboxes its argument, so passing null throws NullPointerException.
     */
    public Long getCompanyLocationId() {
        return companyLocationId;
    }

    public void setCompanyLocationId(Long companyLocationId) {
        this.companyLocationId = companyLocationId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    /**
     * Only companyName is tested for null, and a null company gives "". Otherwise the two names
     * are joined with a hyphen, for example "Acme" and "North" give "Acme-North".
     */
    public String getCompanyLocationName() {
        return (this.companyName == null) ? "" : this.companyName + "-" + this.locationName;
    }

    /**
     * Private, so the encrypted user id can only be filled by createFromJSONObject or by reading a
     * Parcel.
     */
    private void setEncryptedUserId(String encryptedUser) {
        this.encryptedUserId = encryptedUser;
    }

    /**
     * Several JSON keys differ from the field names: "company" fills companyName,
     * "companyLocation" fills locationName and "objectID" fills contactId. Each getString or
     * getLong throws if its key is missing or has the wrong type. One bad key fails the whole call
     * with FatalException, and no partly filled object is ever returned.
     */
    public static AuthenticateResponse createFromJSONObject(JSONObject jsonObject) throws FatalException {
        AuthenticateResponse authenticateResponse = new AuthenticateResponse();
        try {
            authenticateResponse.setName(jsonObject.getString("name"));
            authenticateResponse.setCompanyName(jsonObject.getString("company"));
            authenticateResponse.setEncryptedUserId(jsonObject.getString("encryptedUserid"));
            authenticateResponse.setLocationName(jsonObject.getString("companyLocation"));
            authenticateResponse.setCompanyLocationId(jsonObject.getLong("companyLocationID"));
            authenticateResponse.setContactId(jsonObject.getLong("objectID"));

            // tzInfo is a string holding quoted JSON, such as {"id": "UTC"}, whose id is read.
            String timezone = jsonObject.getString("tzInfo");
            // If tzInfo is not valid JSON or has no "id", this line also throws JSONException,
            // which ends as FatalException.
            String id = new JSONObject(timezone).getString("id");
            authenticateResponse.setTimezoneId(id);
            return authenticateResponse;
        } catch (JSONException e) {
            throw new FatalException(e);
        }
    }

    public String getTimezoneId() {
        return timezoneId;
    }

    public void setTimezoneId(String timezoneId) {
        this.timezoneId = timezoneId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.name);
        dest.writeString(this.companyName);
        dest.writeString(this.locationName);
        dest.writeLong(this.companyLocationId);
        dest.writeString(this.encryptedUserId);
        dest.writeString(this.timezoneId);
        dest.writeLong(this.contactId);
    }

    public static final Parcelable.Creator<AuthenticateResponse> CREATOR = new Parcelable.Creator<AuthenticateResponse>() {
        @Override
        public AuthenticateResponse createFromParcel(Parcel source) {
            return new AuthenticateResponse(source);
        }

        @Override
        public AuthenticateResponse[] newArray(int size) {
            return new AuthenticateResponse[size];
        }
    };

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }
}
