/*
 * Round-trips each Parcelable model through an Android Parcel under Robolectric and compares
 * Jackson's view of the copy with that of the value. Most values are first read from single-quoted
 * JSON fixtures, so only the properties a fixture names are set; Period and one summary day are
 * built with their own constructor and setters instead. A sentinel int after each value catches a
 * reader that reads fewer or more fields than the writer wrote.
 */
package dorlaren.android.dlog.backend.model;

import static org.junit.Assert.*;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The models that travel in intents come back from a Parcel with every property set: a value is
 * read from JSON, sent through a Parcel, and its JSON form compared with the original's. None
 * claims to hold a file descriptor.
 */
@RunWith(RobolectricTestRunner.class)
public class ParcelRoundTripTest {

    /**
     * Single quotes let the JSON fixtures sit inside Java strings without escaping.
     */
    private final ObjectMapper mapper = new ObjectMapper().configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);

    @SuppressWarnings("unchecked")
    private <T extends Parcelable> void roundTrip(T value) throws Exception {
        // The class name is the failure message, so a failing model can be told apart in the long
        // list below.
        assertEquals(value.getClass().getSimpleName(), 0, value.describeContents());
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Read back at 125; if createFromParcel reads a field too few or too many, the int read
        // there is not 0x5EA1.
        parcel.writeInt(0x5EA1); // the reader must stop exactly where the writer stopped
        // Rewinds to the start so the creator reads from the first field written.
        parcel.setDataPosition(0);
        // CREATOR is looked up by reflection as the public static field each Parcelable must have,
        // hence get(null).
        T copy = ((Parcelable.Creator<T>) value.getClass().getField("CREATOR").get(null)).createFromParcel(parcel);
        assertEquals(value.getClass().getSimpleName(), 0x5EA1, parcel.readInt());
        // JSON trees are compared instead of equals(), so every property Jackson can see must
        // survive the Parcel, whether or not the model overrides equals.
        assertEquals(mapper.valueToTree(value), mapper.valueToTree(copy));
        // Reached only when all assertions pass; a failing run leaves the Parcel unrecycled.
        parcel.recycle();
    }

    private <T extends Parcelable> void roundTrip(Class<T> type, String json) throws Exception {
        roundTrip(mapper.readValue(json, type));
    }

    @Test
    public void modelsSurviveAParcel() throws Exception {
        roundTrip(LoginInfo.class, "{'dot': '1234567', 'driverId': '4101', 'password': 'haul4101'}");
        roundTrip(AuthResponseToken.class, "{'key': 'k-42', 'valid': true}");
        roundTrip(DriverInfo.class, "{'driverID': 4101}");
        roundTrip(Asset.class, "{'objectid': 9001, 'name': 'Truck 101'}");
        // Period is built from two dates four hours apart, 14,400,000 ms, starting at 2025-06-10
        // 00:00 Chicago.
        roundTrip(new Period(new Date(1749531600000L), new Date(1749546000000L)));
        roundTrip(ResetTime.class, "{'resetTime': '2025-06-10T09:00:00'}");
        roundTrip(AuthenticateResponse.class, "{'name': 'Dana', 'companyName': 'Prairie', 'locationName': 'Omaha',"
                + " 'companyLocationId': 501, 'contactId': 7101, 'timezoneId': 'America/Chicago'}");
        roundTrip(DriverStatus.class, "{'mins': 95.5, 'status': 2, 'last7': 3000.5, 'last8': 3300, 'last14': 6100.25}");
        roundTrip(CapabilityModel.class, "{'capability': 'DLOG_Show_Violations', 'hasCapability': true}");
        roundTrip(DriverLogComment.class, "{'name': 'Adverse weather', 'objectid': 12, 'allowManual': 'Y'}");
        roundTrip(DrivingViolation.class, "{'name': '11-hour driving limit', 'startDate': 1749546000000, 'status': 2}");
    }

    @Test
    public void aSummaryDaySurvivesAParcelAsThePortalSendsItOrAsItsSettersStoreIt() throws Exception {
        // The first form uses the portal's keys, including '2_70_used'; the second sets only date
        // and regulation sets through setters, so both ways a day can be filled must write and
        // read the same Parcel layout.
        roundTrip(DriverLogSummaryModel.class, "{'rawDate': 1749531600000, 'workedToday': 540, 'last7': 3000,"
                + " 'regulationSets': [2], '2_70_used': 3300}");
        DriverLogSummaryModel day = new DriverLogSummaryModel();
        day.setDate(new Date(1749531600000L));
        day.setRegulationSets(java.util.Set.of(2));
        roundTrip(day);
    }
}
