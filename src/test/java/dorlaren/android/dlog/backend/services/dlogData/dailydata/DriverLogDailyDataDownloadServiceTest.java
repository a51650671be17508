package dorlaren.android.dlog.backend.services.dlogData.dailydata;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.widget.EditText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dorlaren.android.dlog.*;
import dorlaren.android.dlog.backend.model.*;
import dorlaren.android.dlog.backend.services.RemoteDataSyncService;
import dorlaren.android.dlog.backend.services.dlogData.DriverLogDataDownloadService;
import dorlaren.android.dlog.backend.services.dlogData.dailydata.DriverLogDailyDataDownloadService.DownloadAction;

/**
 * The four-hour day cache. The app signs in against the portal stand-in, which loads and caches
 * the days; the header day is then downloaded again as RemoteDataSyncService does it, with a marker
 * put into its cached file to tell a reused file from a fetched one.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverLogDailyDataDownloadServiceTest {

    /**
     * Written into initialDriverState.loadType, a field the fetched data never holds with this
     * value.
     */
    private static final String MARKER = "cached-marker";
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Filled by onSaveInstanceState with the auth token, the authenticate response and the header
     * data that each download needs.
     */
    private final Bundle state = new Bundle();
    private DlogActivity log;
    private RemoteDataSyncService service;

    /** The header day downloaded with action; returns the field that carries the marker. */
    private String download(DownloadAction action) {
        // A one-element holder, because the anonymous subclass can only write to an effectively
        // final local.
        DriverLogDailyData[][] loaded = new DriverLogDailyData[1][];
        // run() is called directly, so the download completes on the test thread before the result
        // is read; the override copies the protected driverLogDailyData field once super.run() has
        // filled it.
        new DriverLogDataDownloadService(log, state.getParcelable("authResponseToken"),
                state.getParcelable("authenticateResponse"), state.getParcelable("headerData"), 1, true, action, service) {
            @Override
            public void run() {
                super.run();
                loaded[0] = driverLogDailyData;
            }
        }.run();
        // The first day of the result is the header day.
        return loaded[0][0].getInitialDriverState().getLoadType();
    }

    /**
     * Rewrites the cached JSON with the marker, then backdates the file by age milliseconds.
     */
    private void mark(File file, long age) throws Exception {
        ObjectNode day = (ObjectNode) mapper.readTree(file);
        ((ObjectNode) day.get("initialDriverState")).put("loadType", MARKER);
        mapper.writeValue(file, day);
        // The time is cut to a whole second so the result does not depend on the file system's
        // sub-second precision; setLastModified returns false on failure, hence the assert.
        assertTrue(file.setLastModified((System.currentTimeMillis() - age) / 1000 * 1000));
    }

    @Test
    public void loadReusesAFreshFileAndRefreshFetchesAnew() throws Exception {
        AppHost host = new AppHost();
        // Launching DlogActivity with no session shows SigninActivity first; after the login
        // click, top() is the log screen.
        SigninActivity signin = (SigninActivity) host.launch(DlogActivity.class);
        ((EditText) signin.findViewById(R.id.login_activity_driverID_edit)).setText("4101");
        ((EditText) signin.findViewById(R.id.login_activity_dot_edit)).setText("1234567");
        ((EditText) signin.findViewById(R.id.login_activity_password_edit)).setText("haul4101");
        host.click(signin.getString(R.string.login_activity_login_button));
        log = (DlogActivity) host.top();
        log.onSaveInstanceState(state);
        service = Robolectric.buildService(RemoteDataSyncService.class).create().get();
        // The cache file name ends with the header date in GMT to the minute, so the name does not
        // change with the device's zone.
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd_HH:mm");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        File file = log.getFileStreamPath("driver_log_data_" + gmt.format(((HeaderData) state.getParcelable("headerData")).getDate()));
        assertTrue("the sign-in's load cached the day", file.isFile());

        // One hour old is inside the four-hour window, so LOAD returns the marked file unchanged.
        mark(file, 3600000L);
        assertEquals(MARKER, download(DownloadAction.LOAD));
        // REFRESH fetches even though the file is fresh.
        assertNotEquals(MARKER, download(DownloadAction.REFRESH));
        // The refresh rewrote the file without the marker, so reusing it no longer shows one.
        assertNotEquals("the refresh replaced the file", MARKER, download(DownloadAction.LOAD));

        // Four hours and one minute old is past the window, so LOAD fetches anew even though the
        // file carries the marker.
        mark(file, 4 * 3600000L + 60000L);
        assertNotEquals(MARKER, download(DownloadAction.LOAD));
    }
}
