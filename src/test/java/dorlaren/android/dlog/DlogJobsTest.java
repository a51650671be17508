package dorlaren.android.dlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowToast;

import dorlaren.android.dlog.fragment.dialogs.NoNetworkConnectionFragment;
import portal.PortalServer;

import android.app.Application;
import android.os.Bundle;

/**
 * One test a job of shared/JOBS.md, run as a user would: through the app's own activities under
 * Robolectric, against the portal stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DlogJobsTest {

    private final AppHost host = new AppHost();

    private Activity signIn(String driver, String dot, String password) {
        Activity signin = host.launch(DlogActivity.class);
        ((EditText) signin.findViewById(R.id.login_activity_driverID_edit)).setText(driver);
        ((EditText) signin.findViewById(R.id.login_activity_dot_edit)).setText(dot);
        ((EditText) signin.findViewById(R.id.login_activity_password_edit)).setText(password);
        host.click("Login");
        return host.top();
    }

    private DlogActivity signInDana() {
        return (DlogActivity) signIn("4101", "1234567", "haul4101");
    }

    /** Stops the portal when an activity of the given class is created. */
    private static class StopPortalWhenCreated implements Application.ActivityLifecycleCallbacks {
        private final Class<?> activityClass;

        StopPortalWhenCreated(Class<?> activityClass) {
            this.activityClass = activityClass;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (activityClass.isInstance(activity)) {
                AppHost.PORTAL.stop();
            }
        }

        public void onActivityStarted(Activity activity) { }
        public void onActivityResumed(Activity activity) { }
        public void onActivityPaused(Activity activity) { }
        public void onActivityStopped(Activity activity) { }
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        public void onActivityDestroyed(Activity activity) { }
    }

    private String screen() {
        return host.describe();
    }

    @Test
    public void startWithNothingStoredOpensTheSignInScreen() {
        assertTrue(host.launch(DlogActivity.class) instanceof SigninActivity);
    }

    @Test
    public void signInStoresTheSignInAndLoadsTheLog() {
        DlogActivity dlog = signInDana();
        assertEquals("Log", dlog.getTitle());
        assertTrue(screen(), screen().contains("Dana Whitfield"));
        assertEquals(8, dlog.getFilesDir().list((dir, name) -> name.startsWith("driver_log_data_")).length);
        assertEquals("1234567", PreferenceManager.getDefaultSharedPreferences(dlog).getString(dlog.getString(R.string.prefs_loginInfo_dot), null));
    }

    @Test
    public void signInMistakesShowTheirDialogs() {
        Activity signin = signIn("4101", "", "haul4101");
        assertTrue(screen().contains(signin.getString(R.string.login_activity_all_fields_required)));
        host.click("OK");
        ((EditText) signin.findViewById(R.id.login_activity_dot_edit)).setText("1234567");
        ((EditText) signin.findViewById(R.id.login_activity_password_edit)).setText("wrong");
        host.click("Login");
        assertTrue(screen(), screen().contains(signin.getString(R.string.login_activity_invalid_login)));
    }

    @Test
    public void signInWithThePortalDownOffersToTryAgain() throws Exception {
        int port = Integer.parseInt(System.getProperty("dlog.portal").replaceAll(".*:(\\d+)/.*", "$1"));
        AppHost.PORTAL.stop();
        try {
            signIn("4101", "1234567", "haul4101");
            assertTrue(screen(), screen().contains("Try again"));
        } finally {
            AppHost.PORTAL = PortalServer.start(port);
        }
        host.click("Try again");
        assertTrue(host.top() instanceof DlogActivity);
    }

    @Test
    public void signInWithNoNetworkShowsTheNoNetworkDialogWhoseOkClosesTheApp() {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity signin = signIn("4101", "1234567", "haul4101");
        assertNotNull(signin.getFragmentManager().findFragmentByTag("noNetworkConnectionFragment"));
        assertTrue(screen().contains(signin.getString(R.string.no_network_connection)));
        host.click("OK");
        assertNull(host.top());
    }

    @Test
    public void passwordHintShowsTheHintOrSaysTheDriverIsUnknown() {
        Activity signin = host.launch(DlogActivity.class);
        host.click("Hint");
        assertTrue(screen().contains(signin.getString(R.string.login_activity_dot_and_driverid_required)));
        host.click("OK");
        ((EditText) signin.findViewById(R.id.login_activity_driverID_edit)).setText("4101");
        ((EditText) signin.findViewById(R.id.login_activity_dot_edit)).setText("1234567");
        host.click("Hint");
        assertTrue(screen(), screen().contains("Your password hint is truck number then driver ID"));
        host.click("OK");
        ((EditText) signin.findViewById(R.id.login_activity_dot_edit)).setText("999");
        host.click("Hint");
        assertTrue(screen(), screen().contains(signin.getString(R.string.invalid_driverid_and_or_DOT)));
    }

    @Test
    public void aFailedDataLoadOffersToTryAgain() throws Exception {
        int port = Integer.parseInt(System.getProperty("dlog.portal").replaceAll(".*:(\\d+)/.*", "$1"));
        host.app.registerActivityLifecycleCallbacks(new StopPortalWhenCreated(DataLoadActivity.class));
        try {
            assertTrue(signIn("4101", "1234567", "haul4101") instanceof DataLoadActivity);
            assertTrue(screen(), screen().contains("Try again"));
        } finally {
            AppHost.PORTAL = PortalServer.start(port);
        }
        host.click("Cancel");
        assertTrue(host.top() instanceof DlogActivity);
    }

    @Test
    public void logScreenShowsTheDriverTheHoursAndTheDaysAndATapOpensADay() {
        DlogActivity dlog = signInDana();
        String log = screen();
        assertTrue(log, log.contains("Prairie Freight Lines") && log.contains("Last 7 days") && log.contains("Driving:"));
        android.widget.ListView days = (android.widget.ListView) dlog.getFragmentManager()
                .findFragmentByTag("CurrentStatusDisplayFragment").getView().findViewById(android.R.id.list);
        assertEquals(8, days.getAdapter().getCount());
        days.performItemClick(null, 2, 2);
        host.settle();
        assertEquals("Log details", dlog.getTitle());
    }
}
