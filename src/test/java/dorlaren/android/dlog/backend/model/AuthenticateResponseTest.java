/*
 * Runs AuthenticateResponse.createFromJSONObject on a sample portal answer built by answer() and
 * checks the getters it yields. The second test removes each listed key in turn, then mistypes
 * objectID, and expects FatalException every time.
 */
package dorlaren.android.dlog.backend.model;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dorlaren.android.dlog.backend.remote.FatalException;

/** The authenticate answer: its key names, the zone id cut out of tzInfo, a missing key. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticateResponseTest {

    /**
     * Builds a new object on each call, so a key removed in one loop pass is back for the next.
     */
    private static JSONObject answer() throws Exception {
        // tzInfo holds JSON text inside a string rather than a nested object.
        return new JSONObject().put("name", "Dana Whitfield").put("company", "Prairie Freight Lines")
                .put("encryptedUserid", "x7f3").put("companyLocation", "Omaha Terminal")
                .put("companyLocationID", 501).put("objectID", 7101)
                .put("tzInfo", "{\"id\": \"America/Chicago\", \"offset\": -360}");
    }

    @Test
    public void mapsThePortalKeys() throws Exception {
        AuthenticateResponse r = AuthenticateResponse.createFromJSONObject(answer());
        assertEquals("Dana Whitfield", r.getName());
        // The expected value joins company and companyLocation with a hyphen.
        assertEquals("Prairie Freight Lines-Omaha Terminal", r.getCompanyLocationName());
        assertEquals(Long.valueOf(501), r.getCompanyLocationId());
        assertEquals(7101L, r.getContactId());
        assertEquals("America/Chicago", r.getTimezoneId());
    }

    @Test
    public void aMissingOrMistypedKeyIsFatal() throws Exception {
        for (String key : new String[] {"name", "encryptedUserid", "companyLocationID", "objectID", "tzInfo"}) {
            JSONObject json = answer();
            json.remove(key);
            // The key is the assertion message, so a failure names the key that did not throw.
            assertThrows(key, FatalException.class, () -> AuthenticateResponse.createFromJSONObject(json));
        }
        // A string where a number is expected must also be fatal.
        JSONObject json = answer().put("objectID", "seven");
        assertThrows(FatalException.class, () -> AuthenticateResponse.createFromJSONObject(json));
    }
}
