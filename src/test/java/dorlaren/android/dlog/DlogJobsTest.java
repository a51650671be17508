/*
 * Exercises the app end to end under Robolectric. Each test drives the app through its views,
 * menus and dialogs and calls settle so background loads and started activities run. It then
 * checks titles, screen text, stored files and preferences. Several tests stop the shared PORTAL
 * server to force failures and restart it on the same port in a finally block, so later tests
 * still reach it.
 */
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
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import dorlaren.android.dlog.backend.model.DriverEventWithViolations;
import portal.PortalServer;

import android.app.Application;
import android.os.Bundle;

/**
 * One test a job of shared/JOBS.md, run as a user would: through the app's own activities under
 * Robolectric, against the portal stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DlogJobsTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own host, stack
     * and service. PORTAL, by contrast, is static and shared by all tests.
     */
    private final AppHost host = new AppHost();

    /**
     * Fills the three sign-in fields on the screen the entry activity shows, taps Login and
     * returns whatever activity is on top after settle. Callers check or cast that result
     * according to the case they test.
     */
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
            // The portal is stopped as soon as the matching activity is created, after sign-in has
            // succeeded. The requests that activity then makes find no server.
            if (activityClass.isInstance(activity)) {
                AppHost.PORTAL.stop();
            }
        }

        /**
         * The remaining callbacks are required by the interface and do nothing.
         */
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

    /** How many loading views the activity's loadingHolder holds. */
    private static int loadingViews(Activity activity) {
        // A count of 0 means every loading view added during a request was removed again. The
        // failure tests use this to check that loading does not stay shown.
        return ((android.view.ViewGroup) activity.findViewById(R.id.loadingHolder)).getChildCount();
    }

    @Test
    public void startWithNothingStoredOpensTheSignInScreen() {
        // With no stored sign-in, launching the entry activity must end with the sign-in screen on
        // top.
        assertTrue(host.launch(DlogActivity.class) instanceof SigninActivity);
    }

    @Test
    public void signInStoresTheSignInAndLoadsTheLog() {
        DlogActivity dlog = signInDana();
        assertEquals("Log", dlog.getTitle());
        assertTrue(screen(), screen().contains("Dana Whitfield"));
        // One file per loaded day is expected. Eight matches the eight rows the log list shows by
        // default in the log screen test.
        assertEquals(8, dlog.getFilesDir().list((dir, name) -> name.startsWith("driver_log_data_")).length);
        assertEquals("1234567", PreferenceManager.getDefaultSharedPreferences(dlog).getString(dlog.getString(R.string.prefs_loginInfo_dot), null));
        // The bitwise AND is 0 only when FLAG_ALLOW_BACKUP is clear for the application.
        assertEquals("the stored sign-in stays out of backups", 0, dlog.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_ALLOW_BACKUP);
    }

    @Test
    public void aLocaleWithOtherDigitsStillLoadsTheLog() {
        Locale device = Locale.getDefault();
        // The default locale is switched to one whose number formatting uses other digit
        // characters, and restored in finally. The log must still load and reach the Log screen.
        Locale.setDefault(new Locale("fa"));
        try {
            assertEquals("Log", signInDana().getTitle());
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void loginAndHintDoNothingWhileTheServiceIsNotConnected() {
        Activity signin = host.launch(DlogActivity.class);
        // Every bound connection is told the service went away while the binder stays registered.
        // Login and Hint must then leave the sign-in screen on top with no loading view.
        for (android.content.ServiceConnection connection : shadowOf(host.app).getBoundServiceConnections()) {
            connection.onServiceDisconnected(null);
        }
        ((EditText) signin.findViewById(R.id.login_activity_driverID_edit)).setText("4101");
        ((EditText) signin.findViewById(R.id.login_activity_dot_edit)).setText("1234567");
        ((EditText) signin.findViewById(R.id.login_activity_password_edit)).setText("haul4101");
        host.click("Login");
        host.click("Hint");
        assertTrue(host.top() instanceof SigninActivity);
        assertEquals(0, loadingViews(signin));
    }

    @Test
    public void signInMistakesShowTheirDialogs() {
        // An empty DOT gives the all-fields-required dialog. The second attempt fills every field
        // but uses a wrong password, so the portal refuses it.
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
        // With the portal stopped, sign-in offers Try again. The restart in finally happens before
        // Try again is tapped, so the retry reaches a running server and ends on DlogActivity.
        AppHost.PORTAL.stop();
        try {
            signIn("4101", "1234567", "haul4101");
            assertTrue(screen(), screen().contains("Try again"));
        } finally {
            restartPortal();
        }
        host.click("Try again");
        assertTrue(host.top() instanceof DlogActivity);
    }

    @Test
    public void signInWithNoNetworkShowsTheNoNetworkDialogWhoseOkClosesTheApp() {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, so the no-network dialog must appear. Its OK
        // finishes the app, and the emptied stack makes top return null.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity signin = signIn("4101", "1234567", "haul4101");
        assertNotNull(signin.getFragmentManager().findFragmentByTag("noNetworkConnectionFragment"));
        assertTrue(screen().contains(signin.getString(R.string.no_network_connection)));
        host.click("OK");
        assertNull(host.top());
    }

    @Test
    public void passwordHintShowsTheHintOrSaysTheDriverIsUnknown() throws Exception {
        Activity signin = host.launch(DlogActivity.class);
        // Hint needs only the DOT and driver ID. The steps check, in order: missing fields, a
        // known driver's hint, an unknown DOT, and then a stopped portal leaving no loading view.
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
        host.click("OK");
        AppHost.PORTAL.stop();
        try {
            host.click("Hint");
            assertEquals(0, loadingViews(signin));
        } finally {
            restartPortal();
        }
    }

    @Test
    public void aFailedDataLoadOffersToTryAgain() throws Exception {
        // Registered before sign-in so the callback fires when sign-in hands over to
        // DataLoadActivity. After the failure, Cancel must return to DlogActivity.
        host.app.registerActivityLifecycleCallbacks(new StopPortalWhenCreated(DataLoadActivity.class));
        try {
            assertTrue(signIn("4101", "1234567", "haul4101") instanceof DataLoadActivity);
            assertTrue(screen(), screen().contains("Try again"));
        } finally {
            restartPortal();
        }
        host.click("Cancel");
        assertTrue(host.top() instanceof DlogActivity);
    }

    @Test
    public void logScreenShowsTheDriverTheHoursAndTheDaysAndATapOpensADay() {
        java.util.TimeZone device = java.util.TimeZone.getDefault();
        // The device zone is set far from the account's zone while the log loads and restored
        // right after. The date header must still show today as formatted in America/Chicago.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Pacific/Honolulu"));
        DlogActivity dlog;
        try {
            dlog = signInDana();
        } finally {
            java.util.TimeZone.setDefault(device);
        }
        String log = screen();
        assertTrue(log, log.contains("Prairie Freight Lines") && log.contains("Last 7 days") && log.contains("Driving:"));
        java.text.SimpleDateFormat today = new java.text.SimpleDateFormat("EEEE MMM dd");
        today.setTimeZone(java.util.TimeZone.getTimeZone("America/Chicago"));
        assertEquals("today in the account's zone", today.format(new java.util.Date()),
                ((TextView) dlog.findViewById(R.id.currentDate)).getText().toString());
        android.widget.ListView days = (android.widget.ListView) dlog.getFragmentManager()
                .findFragmentByTag("CurrentStatusDisplayFragment").getView().findViewById(android.R.id.list);
        // There are eight rows, one per loaded day. Clicking position 2 opens the third row's
        // details and must switch the title.
        assertEquals(8, days.getAdapter().getCount());
        days.performItemClick(null, 2, 2);
        host.settle();
        assertEquals("Log details", dlog.getTitle());
    }

    private android.widget.ListView list(Activity activity, String tag, int id) {
        return (android.widget.ListView) activity.getFragmentManager().findFragmentByTag(tag).getView().findViewById(id);
    }

    private String detailsTitle(Activity activity) {
        return ((TextView) activity.getFragmentManager().findFragmentByTag("LogDetailsFragment").getView()
                .findViewById(R.id.detailsTitle)).getText().toString();
    }

    @Test
    public void logDetailsStepsDaysAndDeletesTheSelectedEvents() {
        // The second account is signed in and the row at position 1 is opened. Stepping with < and
        // then > must return to the same details title.
        DlogActivity dlog = (DlogActivity) signIn("4202", "7654321", "mesa4202");
        list(dlog, "CurrentStatusDisplayFragment", android.R.id.list).performItemClick(null, 1, 1);
        host.settle();
        String yesterday = detailsTitle(dlog);
        host.click("<");
        assertTrue(!detailsTitle(dlog).equals(yesterday));
        host.click(">");
        assertEquals(yesterday, detailsTitle(dlog));
        android.widget.ListView events = list(dlog, "DriverLogDetailsListFragment", R.id.daily_detail_list);
        int before = events.getAdapter().getCount();
        int deletable = -1;
        // Rows without a driver event, or whose event canDelete refuses, are skipped, so the first
        // deletable row is long-pressed. Multi-select must report 1 selected, and delete must
        // leave one row fewer.
        for (int i = 0; i < before && deletable < 0; i++) {
            DriverEventWithViolations row = (DriverEventWithViolations) events.getAdapter().getItem(i);
            if (row.getDriverEvent() != null && row.getDriverEvent().canDelete()) {
                deletable = i;
            }
        }
        events.getOnItemLongClickListener().onItemLongClick(events, null, deletable, deletable);
        assertEquals("1 selected", dlog.getTitle());
        shadowOf(dlog).clickMenuItem(R.id.delete);
        host.settle();
        events = list(dlog, "DriverLogDetailsListFragment", R.id.daily_detail_list);
        assertEquals(before - 1, events.getAdapter().getCount());
    }

    @Test
    public void summaryShowsHoursPerDayAndTheRegulationTime() {
        DlogActivity dlog = signInDana();
        ((android.widget.ListView) dlog.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
        host.settle();
        assertEquals("Summary", dlog.getTitle());
        String summary = screen();
        assertTrue(summary, summary.contains(dlog.getString(R.string.total_hours_last_7_label))
                && summary.contains(dlog.getString(R.string.hours_available_tomorrow)));
    }

    @Test
    public void refreshFetchesTheDaysAgain() {
        DlogActivity dlog = signInDana();
        // Every day file is back-dated by an hour. After refresh, each file's time must be more
        // than a minute later than that, which shows it was rewritten.
        File[] days = dlog.getFilesDir().listFiles((dir, name) -> name.startsWith("driver_log_data_"));
        long hourAgo = System.currentTimeMillis() - 3600000;
        for (File day : days) {
            day.setLastModified(hourAgo);
        }
        shadowOf(dlog).clickMenuItem(R.id.refresh);
        host.settle();
        for (File day : days) {
            assertTrue(day.lastModified() > hourAgo + 60000);
        }
    }

    /** Taps the menu item and returns the viewer intent it starts, after checking its file is a PDF. */
    private Intent viewerAfter(DlogActivity dlog, int menuItem) throws Exception {
        shadowOf(dlog).clickMenuItem(menuItem);
        host.settle();
        // The viewer intent names no activity of the app, so start put it into otherIntents rather
        // than starting it. The test takes the first one.
        Intent viewer = host.otherIntents.remove(0);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // Comparing the first four bytes with %PDF checks the file's PDF header without parsing
        // it.
        byte[] start = new byte[4];
        try (java.io.FileInputStream in = new java.io.FileInputStream(viewer.getData().getPath())) {
            in.read(start);
        }
        assertEquals("%PDF", new String(start, "US-ASCII"));
        return viewer;
    }

    @Test
    public void exportSavesTheLogAsPdfAndOpensAViewer() throws Exception {
        assertTrue(viewerAfter(signInDana(), R.id.export_as_pdf_with_violations).getData().getPath().endsWith("dorlaren.dlog/dlog.pdf"));
    }

    @Test
    public void anExportThePortalRefusesOpensNoViewer() throws Exception {
        DlogActivity dlog = signInDana();
        AppHost.PORTAL.stop();
        restartPortal(); // a new portal knows no session, so it answers 403
        shadowOf(dlog).clickMenuItem(R.id.export_as_pdf_with_violations);
        host.settle();
        // With the export refused, no viewer intent is recorded and no loading view remains.
        assertTrue(host.otherIntents.isEmpty());
        assertEquals(0, loadingViews(dlog));
    }

    @Test
    public void helpSavesTheManualAndOpensAViewer() throws Exception {
        assertTrue(viewerAfter(signInDana(), R.id.help).getData().getPath().endsWith("dlog_manual.pdf"));
    }

    @Test
    public void emailTheLogRefusesABadAddressThenSendsIt() {
        DlogActivity dlog = signInDana();
        shadowOf(dlog).clickMenuItem(R.id.email_log);
        host.settle();
        android.app.Dialog dialog = ((android.app.DialogFragment) dlog.getFragmentManager().findFragmentByTag("emailLogDialogFragment")).getDialog();
        ((TextView) dialog.findViewById(R.id.email_address)).setText("a@b");
        dialog.findViewById(R.id.email_log_button).performClick();
        assertEquals(android.view.View.VISIBLE, dialog.findViewById(R.id.email_required).getVisibility());
        ((TextView) dialog.findViewById(R.id.email_address)).setText("dispatch@prairie.example");
        dialog.findViewById(R.id.email_log_button).performClick();
        host.settle();
        assertTrue(screen(), screen().contains(dlog.getString(R.string.your_log_has_been_emailed_message)));
    }

    @Test
    public void faxTheLog() {
        DlogActivity dlog = signInDana();
        shadowOf(dlog).clickMenuItem(R.id.fax_log);
        host.settle();
        android.app.Dialog dialog = ((android.app.DialogFragment) dlog.getFragmentManager().findFragmentByTag("faxLogDialogFragment")).getDialog();
        ((TextView) dialog.findViewById(R.id.fax_number)).setText("402.555.0142");
        dialog.findViewById(R.id.fax_log_button).performClick();
        host.settle();
        assertTrue(screen(), screen().contains(dlog.getString(R.string.your_log_has_been_faxed_message)));
    }

    @Test
    public void logOffDeletesTheDaysClearsTheSignInAndClosesTheApp() {
        DlogActivity dlog = signInDana();
        // Log off must finish every activity and delete every day file. A relaunch that lands on
        // the sign-in screen shows the stored sign-in was cleared too.
        shadowOf(dlog).clickMenuItem(R.id.log_off);
        host.settle();
        assertNull(host.top());
        assertEquals(0, dlog.getFilesDir().list((dir, name) -> name.startsWith("driver_log_data_")).length);
        assertTrue(host.launch(DlogActivity.class) instanceof SigninActivity);
    }

    @Test
    public void startWithAStoredSignInLoadsTheLog() {
        Context context = host.app;
        // The three sign-in preferences are written before launch, so the entry activity must go
        // straight to the Log screen.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.prefs_loginInfo_dot), "1234567")
                .putString(context.getString(R.string.prefs_loginInfo_driverId), "4101")
                .putString(context.getString(R.string.prefs_loginInfo_password), "haul4101").apply();
        Activity dlog = host.launch(DlogActivity.class);
        assertTrue(dlog instanceof DlogActivity);
        assertEquals("Log", dlog.getTitle());
    }

    /**
     * Saving opens a dialog tagged serverConnectionFailureFragment that asks for a reason. The
     * second reason and a note are filled in before Save is tapped.
     */
    private void saveWithReason(DriverLogAddEventActivity add) {
        shadowOf(add).clickMenuItem(R.id.save);
        host.settle();
        android.app.Dialog dialog = ((android.app.DialogFragment) add.getFragmentManager().findFragmentByTag("serverConnectionFailureFragment")).getDialog();
        ((Spinner) dialog.findViewById(R.id.reason_modified)).setSelection(1);
        ((TextView) dialog.findViewById(R.id.notes)).setText("Forgot to log it");
        host.settle();
        host.click("Save");
    }

    @Test
    public void addAnEventChecksItsFieldsPostsItAndReloadsTheLog() {
        DlogActivity dlog = signInDana();
        shadowOf(dlog).clickMenuItem(R.id.add);
        host.settle();
        DriverLogAddEventActivity add = (DriverLogAddEventActivity) host.top();
        // The time pointer starts at now, to the few minutes a dip of the logbook stands for.
        long startsAt = ((dorlaren.android.dlog.fragment.DriverLogAddEventFragment) add.getFragmentManager()
                .findFragmentByTag("DriverLogAddEventFragment")).getDriverEvent().getEventTime().getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - startsAt) < 15 * 60000);
        // Save is pressed three times to walk the field checks in order: status, asset name,
        // location. Each check shows an alert that must be dismissed before the next step.
        shadowOf(add).clickMenuItem(R.id.save);
        assertEquals("Please select a status.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        host.click("On duty");
        shadowOf(add).clickMenuItem(R.id.save);
        assertEquals("Please enter an asset name.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ((TextView) add.findViewById(R.id.asset)).setText("Truck 101");
        shadowOf(add).clickMenuItem(R.id.save);
        assertEquals("Please enter a location.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ((TextView) add.findViewById(R.id.location)).setText("Weigh station 42");
        saveWithReason(add);
        assertTrue(host.top() instanceof DlogActivity);
        ((android.widget.ListView) dlog.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
        host.settle();
        assertTrue(screen(), screen().contains("Weigh station 42"));
    }

    @Test
    public void anEditThatReducesDrivingTimeIsRefused() {
        DlogActivity dlog = signInDana();
        shadowOf(dlog).clickMenuItem(R.id.add);
        host.settle();
        DriverLogAddEventActivity add = (DriverLogAddEventActivity) host.top();
        // Six taps on < move the new event six days back, and the time picker sets it to 08:00 off
        // duty. Saving must be refused with exactly one refusal dialog, leaving the add screen on
        // top.
        for (int day = 0; day < 6; day++) {
            host.click("<");
        }
        add.findViewById(R.id.eventTime).performClick();
        android.app.TimePickerDialog picker = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        picker.updateTime(8, 0);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.click("Off duty");
        ((TextView) add.findViewById(R.id.asset)).setText("Truck 101");
        ((TextView) add.findViewById(R.id.location)).setText("Kearney, NE");
        saveWithReason(add);
        assertTrue(host.top() instanceof DriverLogAddEventActivity);
        String refusal = add.getString(R.string.cannot_reduce_driving_time);
        assertTrue(screen(), screen().contains(refusal));
        // indexOf equals lastIndexOf only when the refusal text appears once, which rules out a
        // second dialog.
        assertEquals("one refusal dialog: " + screen(), screen().indexOf(refusal), screen().lastIndexOf(refusal));
    }

    /** Android's Geocoder, answering one address for any point, as ShadowGeocoder does per instance. */
    @Implements(android.location.Geocoder.class)
    public static class OmahaGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "1200 Douglas St, Omaha, NE");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = OmahaGeocoder.class)
    public void findTheLocationFillsInTheGeocodedAddress() {
        DlogActivity dlog = signInDana();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.2565);
        here.setLongitude(-95.9345);
        LocationManager locationManager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled with a last known location, so Find has a position to geocode. The
        // geocoded line must fill the location field and an address-found toast must show.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        shadowOf(dlog).clickMenuItem(R.id.add);
        host.settle();
        DriverLogAddEventActivity add = (DriverLogAddEventActivity) host.top();
        host.click("Find");
        assertEquals("1200 Douglas St, Omaha, NE", ((TextView) add.findViewById(R.id.location)).getText().toString());
        assertEquals(add.getString(R.string.address_found), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Depth-first search for the first NumberPicker in a view tree, like find in AppHost but by
     * type.
     */
    private static android.widget.NumberPicker numberPicker(android.view.View view) {
        if (view instanceof android.widget.NumberPicker) {
            return (android.widget.NumberPicker) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.widget.NumberPicker found = numberPicker(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the settings, picks this many days to show and answers OK; returns the settings screen. */
    private Activity pickDaysToShow(DlogActivity dlog, int daysToShow) {
        shadowOf(dlog).clickMenuItem(R.id.settings);
        host.settle();
        Activity settings = host.top();
        // The settings screen's first fragment must be a PreferenceFragment. Tapping its row 0
        // opens the days-to-show dialog.
        android.preference.PreferenceFragment fragment = (android.preference.PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        android.widget.ListView rows = (android.widget.ListView) fragment.getView().findViewById(android.R.id.list);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        android.preference.DialogPreference days = (android.preference.DialogPreference) fragment.findPreference(settings.getString(R.string.prefs_days_to_show));
        host.settle();
        android.widget.NumberPicker picker = numberPicker(days.getDialog().getWindow().getDecorView());
        // The picker must span NumberPickerPreference's 8 to 15, and after OK the summary must
        // name the chosen number.
        assertEquals(8, picker.getMinValue());
        assertEquals(15, picker.getMaxValue());
        picker.setValue(daysToShow);
        ((android.app.AlertDialog) days.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertTrue(String.valueOf(days.getSummary()), String.valueOf(days.getSummary()).contains(String.valueOf(daysToShow)));
        return settings;
    }

    @Test
    public void settingsKeepTheDaysToShowAndBackResizesTheLog() {
        DlogActivity dlog = signInDana();
        // Back from settings must reload the log with the new count, so the day list shows 10
        // rows.
        pickDaysToShow(dlog, 10).onBackPressed();
        host.settle();
        assertEquals(10, list(dlog, "CurrentStatusDisplayFragment", android.R.id.list).getAdapter().getCount());
    }

    @Test
    public void aFailedResizeTakesTheLoadingViewDown() throws Exception {
        DlogActivity dlog = signInDana();
        // The portal is stopped before Back, so the reload fails, and the loading view must still
        // be taken down.
        Activity settings = pickDaysToShow(dlog, 9);
        AppHost.PORTAL.stop();
        try {
            settings.onBackPressed();
            host.settle();
            assertEquals(0, loadingViews(dlog));
        } finally {
            restartPortal();
        }
    }

    @Test
    public void menusFollowTheCapabilitiesThePortalGrants() {
        DlogActivity dana = signInDana();
        // A PopupMenu supplies an empty Menu, so the items onCreateOptionsMenu adds can be checked
        // directly. The first account gets the email/fax and PDF-with-violations items, while the
        // second gets only the plain PDF export.
        android.view.Menu all = new android.widget.PopupMenu(dana, null).getMenu();
        dana.onCreateOptionsMenu(all);
        assertNotNull(all.findItem(R.id.email_fax_log));
        assertNull(all.findItem(R.id.email_log_2));
        assertNotNull(all.findItem(R.id.export_as_pdf_with_violations));
        shadowOf(dana).clickMenuItem(R.id.log_off);
        host.settle();
        DlogActivity ray = (DlogActivity) signIn("4202", "7654321", "mesa4202");
        android.view.Menu fewer = new android.widget.PopupMenu(ray, null).getMenu();
        ray.onCreateOptionsMenu(fewer);
        assertNull(fewer.findItem(R.id.email_fax_log));
        assertNull(fewer.findItem(R.id.email_log_2));
        assertNull(fewer.findItem(R.id.export_as_pdf_with_violations));
        assertNotNull(fewer.findItem(R.id.export_as_pdf));
    }

    /** Starts the portal stand-in again on the port dlog.portal names. */
    private static void restartPortal() throws java.io.IOException {
        // The greedy pattern keeps the digits between the last colon and the slash after it. An
        // address with :48123/ after the host gives 48123, so the new server takes the port the
        // app already uses.
        AppHost.PORTAL = PortalServer.start(Integer.parseInt(System.getProperty("dlog.portal").replaceAll(".*:(\\d+)/.*", "$1")));
    }

    @Test
    public void aStoredSignInThePortalRefusesShowsTheInvalidLoginDialogAndOneItCannotCheckEndsTheLoading() throws Exception {
        Context context = host.app;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.prefs_loginInfo_dot), "1234567")
                .putString(context.getString(R.string.prefs_loginInfo_driverId), "4101")
                .putString(context.getString(R.string.prefs_loginInfo_password), "changed").apply();
        // A stored password the portal refuses must show the invalid-login dialog. Relaunching
        // with the portal stopped must leave no loading view.
        host.launch(DlogActivity.class);
        assertTrue(screen(), screen().contains(context.getString(R.string.login_activity_invalid_login)));
        AppHost.PORTAL.stop();
        try {
            Activity dlog = host.launch(DlogActivity.class);
            assertEquals(0, loadingViews(dlog));
        } finally {
            restartPortal();
        }
    }

    @Test
    public void backOutOfMultiSelectDropsTheSelection() {
        DlogActivity dlog = (DlogActivity) signIn("4101", "1234567", "haul4101");
        list(dlog, "CurrentStatusDisplayFragment", android.R.id.list).performItemClick(null, 1, 1);
        host.settle();
        android.widget.ListView events = list(dlog, "DriverLogDetailsListFragment", R.id.daily_detail_list);
        // A long press starts multi-select, and Back must end it. After the events screen is
        // reopened from the drawer, a new long press must count 1 selected rather than adding to
        // the old selection.
        events.getOnItemLongClickListener().onItemLongClick(events, null, 0, 0);
        dlog.onBackPressed();
        host.settle();
        ((android.widget.ListView) dlog.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
        host.settle();
        events = list(dlog, "DriverLogDetailsListFragment", R.id.daily_detail_list);
        events.getOnItemLongClickListener().onItemLongClick(events, null, 0, 0);
        assertEquals("1 selected", dlog.getTitle());
    }

    @Test
    public void anEventThePortalCannotTakeSaysSo() throws Exception {
        DlogActivity dlog = signInDana();
        shadowOf(dlog).clickMenuItem(R.id.add);
        host.settle();
        DriverLogAddEventActivity add = (DriverLogAddEventActivity) host.top();
        host.click("Off duty");
        ((TextView) add.findViewById(R.id.asset)).setText("Truck 101");
        ((TextView) add.findViewById(R.id.location)).setText("Omaha, NE");
        // The portal stops after the fields are filled, so only the save fails, and the not-saved
        // message must appear.
        AppHost.PORTAL.stop();
        try {
            saveWithReason(add);
            assertTrue(screen(), screen().contains(add.getString(R.string.driver_event_not_saved)));
        } finally {
            restartPortal();
        }
    }
}
