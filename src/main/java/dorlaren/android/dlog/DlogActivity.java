/*
 * Main screen of the driver log app. On a fresh start with no stored login it sends the user to
 * SigninActivity; with stored credentials, or after a restore, it shows a loading view, registers
 * one broadcast receiver and starts and binds RemoteDataSyncService. Requests to the service
 * (authenticate, refresh, resize, delete, load summary) go out as Messages through the bound
 * Messenger in mBoundService. Results come back as broadcasts, which DataUpdateReceiver handles by
 * removing the loading view, updating shared fields such as driverLogDailyData, headerData and
 * driverStatus, and swapping fragments. The drawer index kept in currentView (0 log, 1 details, 2
 * summary) picks which fragment selectItem shows, and onSaveInstanceState and onCreate save and
 * restore the same fields under matching keys.
 */
package dorlaren.android.dlog;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import dorlaren.android.dlog.backend.model.DriverEvent;
import dorlaren.android.dlog.backend.model.DriverLogDailyData;
import dorlaren.android.dlog.backend.model.DriverLogSummaryModel;
import dorlaren.android.dlog.backend.model.LoginInfo;
import dorlaren.android.dlog.backend.model.portal.capability.Capability;
import dorlaren.android.dlog.backend.services.RemoteDataSyncService;
import dorlaren.android.dlog.fragment.DriverLogDetailsListFragment;
import dorlaren.android.dlog.fragment.listeners.AddEventListener;
import dorlaren.android.dlog.fragment.listeners.ViewLogDetailsListener;
import dorlaren.android.dlog.fragment.listeners.ViewLogSummaryListener;
import dorlaren.android.dlog.fragment.toplevel.DriverLogSummaryFragment;
import dorlaren.android.dlog.fragment.toplevel.LogDetailsFragment;
import dorlaren.android.dlog.fragment.toplevel.LogsFragment;

public class DlogActivity extends DlogOptionsMenuActivity implements ViewLogDetailsListener, AddEventListener, ViewLogSummaryListener, DriverLogDetailsListFragment.DriverLogDetailsListListener {
    /**
     * One receiver instance is registered for all eleven service broadcast actions in
     * createAndRegisterDataUpdateIntentReceiver; onDestroy unregisters it and sets it back to
     * null.
     */
    private DataUpdateReceiver dataUpdateReceiver;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Both titles are taken from the activity title when the drawer is built; onDrawerOpened
     * restores mDrawerTitle.
     */
    private CharSequence mDrawerTitle;
    private String mTitle;
    /**
     * Filled by setDrawerItems; its positions are the indices that currentView and selectItem use.
     */
    private String[] mMenuOptions;

    /**
     * While true, onCreateOptionsMenu inflates only the delete item and the title shows the
     * selection count.
     */
    private boolean inMultiSelectMode = false;

    /**
     * Holds the label of the chosen drawer entry; selectItem compares it with string resources to
     * pick a fragment, and the add item is hidden while it equals the summary label.
     */
    private String currentDrawerSelection = null;

    /**
     * Day offset passed to LogDetailsFragment and to the add-event screen; viewLogDetails sets it
     * and choosing the log view resets it to 0.
     */
    private int offset = 0;
    /**
     * Index into mMenuOptions: 0 is the log, 1 the details and 2 the summary; back press returns
     * any non-zero value to 0.
     */
    private int currentView = 0;

    /**
     * Events picked in multi-select mode and sent with the delete request; replaced by a new empty
     * list when multi-select ends or details are opened.
     */
    private ArrayList<DriverEvent> selectedEvents = new ArrayList<>();

    /**
     * Request codes for startActivityForResult; ACTIVITY_DETAILS is also sent as the requestCode
     * of the refresh that follows a delete.
     */
    private static final int ACTIVITY_AUTHENTICATE = 2;
    private static final int ACTIVITY_DATA_LOAD = 3;
    private static final int ACTIVITY_DETAILS = 4;
    private static final int ACTIVITY_ADD_EVENT = 5;
    private static final int LOG_SUMMARY = 6;


    /**
     * Set to true as soon as bindService is called, not when the connection arrives;
     * doUnbindService checks it so unbinding happens at most once.
     */
    private boolean mIsBound;

    /** Called when the activity is first created.
     *
     * The gist of this is that we check to see if we have credentials, and if we do not, redirect to the SigninActivity.  If the user signs in successfully, it will redirect them
     * back to here.
     *
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Credentials are checked here; a successful sign-in comes back through onActivityResult.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // The days-to-show value may have been stored as a String, in which case getInt throws
        // ClassCastException and the catch converts it to an int.
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        int daysToShowInt = -1;
        try {
            daysToShowInt = mPrefs.getInt(getString(R.string.prefs_days_to_show), -1);
        }  catch(ClassCastException ex) {
            // The stored string is parsed, with 8 used when it is missing or not a number.
            String prefsDaysString = mPrefs.getString(getString(R.string.prefs_days_to_show), "8");

            daysToShowInt = 8;

            try {
                daysToShowInt = Integer.parseInt(prefsDaysString);
            } catch (NumberFormatException nfe) {
                daysToShowInt = 8;
            }

            // Only 8 to 15 inclusive is kept: a stored "12" stays 12, while "20" or "3" becomes 8.
            if (daysToShowInt > 15 || daysToShowInt < 8) {
                daysToShowInt = 8;
            }

            // The key is written back as an int so the later getInt calls on it in
            // onActivityResult and DataUpdateReceiver do not throw.
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putInt(getString(R.string.prefs_days_to_show), daysToShowInt);
            editor.apply();
        }

        // The log view is the default selection until a saved state or a drawer click changes it.
        currentDrawerSelection = getString(R.string.drawer_option_log);

        if (savedInstanceState == null) {
            // A stored dot value is the only test for saved credentials; the drawer is still built
            // first because onPostCreate calls mDrawerToggle.syncState and needs the toggle.
            if (mPrefs.getString(getString(R.string.prefs_loginInfo_dot), null) == null) {
                setUpActionDrawer();
                Intent i = new Intent(this, SigninActivity.class);
                startActivityForResult(i, ACTIVITY_AUTHENTICATE);
            } else {
                // The loading layout is added to loadingHolder here and removed by
                // DataUpdateReceiver when the first matching broadcast arrives.
                LayoutInflater inflater = LayoutInflater.from(this);
                inflater.inflate(R.layout.loading, (ViewGroup) findViewById(R.id.loadingHolder), true);
                // The receiver is registered before the service is bound, because binding triggers
                // the authentication request whose result comes back as a broadcast.
                createAndRegisterDataUpdateIntentReceiver();
                // Credentials are rebuilt from preferences; driverInfo is still null here, so
                // onServiceConnected sends them with AUTHENTICATE_USER.
                loginInfo = new LoginInfo();
                loginInfo.setDot(mPrefs.getString(getString(R.string.prefs_loginInfo_dot), null));
                loginInfo.setDriverId(mPrefs.getString(getString(R.string.prefs_loginInfo_driverId), null));
                loginInfo.setPassword(mPrefs.getString(getString(R.string.prefs_loginInfo_password), null));

                setUpActionDrawer();

                // setUpActionDrawer has just filled mMenuOptions through setDrawerItems, so the
                // title is set to the default drawer label.
                if (mMenuOptions != null) {
                    setTitle(currentDrawerSelection);
                }

                startAndBindService();
            }
        }
        else {
            // Restore path: the receiver is registered again and fields are read under the same
            // keys onSaveInstanceState writes.
            createAndRegisterDataUpdateIntentReceiver();
            authResponseToken = savedInstanceState.getParcelable("authResponseToken");
            loginInfo = savedInstanceState.getParcelable("loginInfo");
            driverInfo = savedInstanceState.getParcelable("driverInfo");

            offset = savedInstanceState.getInt("offset");
            daysToShow = savedInstanceState.getInt("daysToShow");

            currentDrawerSelection = savedInstanceState.getString("currentDrawerSelection");

            authenticateResponse = savedInstanceState.getParcelable("authenticateResponse");
            driverStatus = savedInstanceState.getParcelable("driverStatus");
            headerData =  savedInstanceState.getParcelable("headerData");
            currentView = savedInstanceState.getInt("currentView");
            selectedEvents = savedInstanceState.getParcelableArrayList("selectedEvents");

            driverLogComments = savedInstanceState.getParcelableArrayList("driverLogComments");

            driverLogDailyData = savedInstanceState.getParcelableArrayList("driverLogDailyData");

            setUpActionDrawer();

            if (mMenuOptions != null) {
               setTitle(currentDrawerSelection);
            }

            // driverInfo was restored, so when it is non-null onServiceConnected does not
            // authenticate again.
            startAndBindService();
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The superclass adds its own items first; this method only appends add or delete.
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();

        if (inMultiSelectMode) {
            inflater.inflate(R.menu.delete_item, menu);
        } else {
            // The add item appears only outside the summary view, once capabilities are known and
            // at least one day of log data has been loaded.
            if (currentDrawerSelection != null && !currentDrawerSelection.equals(getString(R.string.drawer_option_summary))) {
                if (capabilityManager != null) {
                    if (driverLogDailyData != null && driverLogDailyData.size() > 0) {
                        inflater.inflate(R.menu.add_item, menu);
                    }
                }
            }

        }

        return true;
    }

    /**
     * Override options item selected for use with add and delete options.
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // The drawer toggle gets the first chance at the tap so the home button opens and closes
        // the drawer.
        switch (item.getItemId()) {
            case R.id.add:
                // Launches DriverLogAddEventActivity; its result is handled in onActivityResult
                // under ACTIVITY_ADD_EVENT.
                trackerEvent("menu", "add_event", null, null);
                addDriverLogEvent();
                return true;
            case R.id.delete:
                // With no events selected nothing is sent, but the tap still counts as handled.
                if (selectedEvents.size() > 0) {
                    trackerEvent("menu", "delete_event", null, (long) selectedEvents.size());
                    LayoutInflater mInflater = LayoutInflater.from(this);
                    // The loading overlay stays until a DRIVER_LOG_EVENTS_DELETED or
                    // DRIVER_LOG_EVENTS_DELETE_FAILED broadcast removes it.
                    mInflater.inflate(R.layout.loading, (ViewGroup) findViewById(R.id.loadingHolder), true);

                    Message msg = new Message();
                    msg.getData().putParcelable("authResponseToken", authResponseToken);
                    msg.getData().putParcelable("authenticateResponse", authenticateResponse);
                    msg.getData().putParcelableArrayList("driverEvents", selectedEvents);
                    // The service answers with a broadcast; on success DataUpdateReceiver passes
                    // the deleted events to handleDeletes, which requests a refresh.
                    msg.what = RemoteDataSyncService.DELETE_DRIVER_LOG_EVENTS;
                    try {
                        mBoundService.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The service is started as well as bound, so it keeps running after unbind until
     * closeDownTheApp stops it; the isRunning check avoids a second start call.
     */
    private void startAndBindService() {
        Intent myIntent = new Intent(context, RemoteDataSyncService.class);
        if (!RemoteDataSyncService.isRunning()) {
            context.startService(myIntent);
        }

        doBindService();
    }

    private void setUpActionDrawer() {
        // Take the title up and set the DrawerTitle.
        mDrawerTitle = mTitle = (String) getTitle();

        // Both views come from the main layout, so this must run after setContentView.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        // Set the drawer shadow.
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Setup the custom drawer
        mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, setDrawerItems()));

        // The adapter items come from setDrawerItems, so a clicked position matches the index
        // selectItem expects.
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        //Show the app icon to the left.
        if (getActionBar() != null) {
            // Lets the app icon act as the drawer button handled through mDrawerToggle in
            // onOptionsItemSelected.
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
        }

        //Allows us to update the options menu dynamically from within the view.
        mDrawerToggle = new ActionBarDrawerToggle(this,
                mDrawerLayout,
        R.string.drawer_open,
                R.string.drawer_close) {
            // Rebuilding the options menu on close and open makes onCreateOptionsMenu re-evaluate
            // which items to show.
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Opening shows the activity title captured in setUpActionDrawer; closing does not
                // reset the title here.
                setTitle(mDrawerTitle);
                invalidateOptionsMenu();
            }
        };

        // Without this listener the toggle icon would not follow the drawer and the open and close
        // callbacks above would not run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Fragment callback: records the chosen day offset, drops any selection and multi-select mode,
     * and switches to index 1, the details view.
     */
    @Override
    public void viewLogDetails(int offset) {
        this.offset = offset;
        selectedEvents = new ArrayList<>();
        inMultiSelectMode = false;
        currentView = 1;
        invalidateOptionsMenu();
        selectItem(currentView);
    }

    @Override
    public void addDriverLogEvent() {
        // capabilityManager must be non-null here; the add item that leads here is only inflated
        // when it is.
        Intent intent = new Intent(this, DriverLogAddEventActivity.class);
        Bundle bundle = new Bundle();

        bundle.putParcelable("authResponseToken", authResponseToken);
        bundle.putParcelable("authenticateResponse", authenticateResponse);
        bundle.putParcelable("headerData", headerData);
        bundle.putParcelableArrayList("driverLogDailyData", driverLogDailyData);
        bundle.putInt("offset", offset);
        // Capability flags are resolved now and passed as plain booleans to the add-event screen.
        bundle.putBoolean("showViolations", capabilityManager.hasCapability(Capability.DLOG_SHOW_VIOLATIONS));
        bundle.putBoolean("includeAllDrivingStatusButtons", capabilityManager.hasCapability(Capability.DLOG_INCLUDE_ALL_DRIVING_STATUS_BUTTONS));
        bundle.putParcelableArrayList("driverLogComments", driverLogComments);

        intent.putExtras(bundle);

        // A DRIVER_EVENT_ADDED result triggers a partial refresh in onActivityResult.
        startActivityForResult(intent, ACTIVITY_ADD_EVENT);
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Each filter carries one action, so onReceive dispatches on the action string; every action
     * named here has a branch in DataUpdateReceiver.
     */
    private void createAndRegisterDataUpdateIntentReceiver() {
        if (dataUpdateReceiver == null) dataUpdateReceiver = new DataUpdateReceiver();
        IntentFilter intentFilter = new IntentFilter("dorlaren.android.dlog.backend.services.USER_AUTHENTICATED_INTENT");
        registerReceiver(dataUpdateReceiver, intentFilter);

        IntentFilter intentFilter1 = new IntentFilter("dorlaren.android.dlog.backend.services.DLOG_DATA_REFRESHED");
        registerReceiver(dataUpdateReceiver, intentFilter1);

        IntentFilter intentFilter2 = new IntentFilter("dorlaren.android.dlog.backend.services.DLOG_DATA_REFRESH_FAILED");
        registerReceiver(dataUpdateReceiver, intentFilter2);

        IntentFilter intentFilter3 = new IntentFilter("dorlaren.android.dlog.backend.services.DLOG_SUMMARY_LOADED");
        registerReceiver(dataUpdateReceiver, intentFilter3);

        IntentFilter intentFilter4 = new IntentFilter("dorlaren.android.dlog.backend.services.DLOG_SUMMARY_LOAD_FAILED");
        registerReceiver(dataUpdateReceiver, intentFilter4);

        IntentFilter intentFilter5 = new IntentFilter("dorlaren.android.dlog.backend.services.DRIVER_LOG_EVENTS_DELETED");
        registerReceiver(dataUpdateReceiver, intentFilter5);

        IntentFilter intentFilter6 = new IntentFilter("dorlaren.android.dlog.backend.services.DRIVER_LOG_EVENTS_DELETE_FAILED");
        registerReceiver(dataUpdateReceiver, intentFilter6);

        IntentFilter intentFilter7 = new IntentFilter("dorlaren.android.dlog.backend.services.DLOG_DATA_RESIZED");
        registerReceiver(dataUpdateReceiver, intentFilter7);

        IntentFilter intentFilter8 = new IntentFilter("dorlaren.android.dlog.backend.services.DLOG_DATA_RESIZED_FAILED");
        registerReceiver(dataUpdateReceiver, intentFilter8);

        IntentFilter intentFilter9 = new IntentFilter("dorlaren.android.dlog.backend.services.USER_AUTHENTICATION_INVALID_CREDENTIALS");
        registerReceiver(dataUpdateReceiver, intentFilter9);

        IntentFilter intentFilter10 = new IntentFilter("dorlaren.android.dlog.backend.services.USER_AUTHENTICATION_FAILED_INTENT");
        registerReceiver(dataUpdateReceiver, intentFilter10);
    }

    /**
     * syncState matches the toggle icon to the drawer state after restore; every onCreate path
     * calls setUpActionDrawer first, so mDrawerToggle is set.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    /**
     * The toggle must see configuration changes to keep its icon and state correct.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not already running; the connection callbacks
     * arrive asynchronously.
     */
    private void doBindService() {
        Intent intent = new Intent(this, RemoteDataSyncService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    /**
     * Called asynchronously by a service, the RemoteDataSyncService.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            mBoundService = ((RemoteDataSyncService.LocalBinder) service).getMessenger();

            // mBoundService, set just above, is the Messenger every later request uses. A null
            // driverInfo means the user has not been authenticated in this activity yet, so the
            // stored credentials are sent with AUTHENTICATE_USER and the answer comes back as one
            // of the authentication broadcasts.
            if (driverInfo == null) {
                Message msg = new Message();
                msg.what = RemoteDataSyncService.AUTHENTICATE_USER;
                Bundle args = new Bundle();
                args.putParcelable("loginInfo", loginInfo);
                msg.setData(args);

                try {
                    mBoundService.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The messenger is cleared here and only set again when onServiceConnected runs.
            mBoundService = null;
        }
    };

    private void doUnbindService() {
        // Unbinding a connection that is not bound throws IllegalArgumentException, so the flag
        // prevents a second call.
        if (mIsBound && mConnection != null) {
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;

        }
    }

    /**
     * Only the first deleted event is used, so the list needs at least one element. Counting from
     * the start of driverLogDailyData, each day is counted until one whose work date is before the
     * event time, that day included; if none matches, the count is the list size. For example,
     * with days ordered newest first as today, yesterday and the day before, each starting at
     * midnight, an event at yesterday 10:00 stops on yesterday, so daysToLoad is 2.
     */
    private void handleDeletes(ArrayList<DriverEvent> driverEvents) {
        DriverEvent driverEvent = driverEvents.get(0);
        boolean found = false;
        Iterator<DriverLogDailyData> driverLogDailyDataIterator = this.driverLogDailyData.iterator();
        int daysToLoad = 0;

        while (driverLogDailyDataIterator.hasNext() && !found) {
            daysToLoad++;
            DriverLogDailyData next = driverLogDailyDataIterator.next();

            if (next.getWorkDate().before(driverEvent.getEventTime())) {
                found = true;
            }
        }

        LayoutInflater mInflater = LayoutInflater.from(this);
        // The overlay stays until a refresh result or failure broadcast arrives.
        mInflater.inflate(R.layout.loading, (ViewGroup) findViewById(R.id.loadingHolder), true);

        Message msg = new Message();
        // Unlike refreshData, this request also carries driverInfo and a requestCode; success
        // arrives as DLOG_DATA_REFRESHED.
        msg.what = RemoteDataSyncService.REFRESH_DLOG_DATA;
        msg.getData().putParcelable("authResponseToken", authResponseToken);
        msg.getData().putParcelable("authenticateResponse", authenticateResponse);
        msg.getData().putParcelable("headerData", headerData);
        msg.getData().putParcelable("driverInfo", driverInfo);
        msg.getData().putInt("daysToLoad", daysToLoad);
        msg.getData().putInt("requestCode", ACTIVITY_DETAILS);

        try {
            mBoundService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the same extras from either the sign-in result or the USER_AUTHENTICATED broadcast, so
     * both must carry them; loginInfo must be non-null.
     */
    private void startLoadingTheData(Intent intent) {
        loginInfo = intent.getParcelableExtra("loginInfo");
        capabilityManager = intent.getParcelableExtra("capabilityManager");
        driverLogComments = intent.getParcelableArrayListExtra("driverLogComments");
        driverInfo = intent.getParcelableExtra("driverInfo");
        authenticateResponse = intent.getParcelableExtra("authenticateResponse");
        authResponseToken = intent.getParcelableExtra("authResponseToken");

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = mPrefs.edit();
        // Storing the credentials means the next onCreate finds the dot value and skips the
        // sign-in screen.
        editor.putString(getString(R.string.prefs_loginInfo_dot), loginInfo.getDot());
        editor.putString(getString(R.string.prefs_loginInfo_driverId), loginInfo.getDriverId());
        editor.putString(getString(R.string.prefs_loginInfo_password), loginInfo.getPassword());
        editor.apply();

        Intent dataLoadIntent = new Intent(this, DataLoadActivity.class);
        dataLoadIntent.putExtra("driverInfo", driverInfo);
        dataLoadIntent.putExtra("authenticateResponse", authenticateResponse);
        dataLoadIntent.putExtra("authResponseToken", authResponseToken);
        dataLoadIntent.putExtra("daysToShow", daysToShow);

        // DataLoadActivity fetches the log data; its result is handled under ACTIVITY_DATA_LOAD.
        startActivityForResult(dataLoadIntent, ACTIVITY_DATA_LOAD);
        invalidateOptionsMenu();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled or failed sign-in opens FinActivity with CLEAR_TOP and closes this screen.
        if (requestCode == ACTIVITY_AUTHENTICATE) {
            if (resultCode == Activity.RESULT_OK) {
                startLoadingTheData(intent);
            } else {
                startActivity(new Intent(this, FinActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

                finish();
            }
        } else if (requestCode == ACTIVITY_DATA_LOAD) {
            // A non-OK data-load result changes nothing here.
            if (resultCode == Activity.RESULT_OK) {
                driverStatus = intent.getParcelableExtra("driverStatus");
                headerData = intent.getParcelableExtra("headerData");
                this.driverLogDailyData = intent.getParcelableArrayListExtra("driverLogDailyData");

                SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                // The first load seeds the days-to-show preference from the server header; later
                // loads read the stored int, with 8 as the default.
                if (!mPrefs.contains(getString(R.string.prefs_days_to_show))) {
                    daysToShow = headerData.getDaysToShow();
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putInt(getString(R.string.prefs_days_to_show), daysToShow);
                    editor.apply();
                } else {
                    daysToShow = mPrefs.getInt(getString(R.string.prefs_days_to_show), 8);
                }

                // On the sign-in path onCreate registered no receiver, so it is registered here.
                // driverInfo is now set, so the new binding does not authenticate again.
                createAndRegisterDataUpdateIntentReceiver();
                // Shows the log view, index 0, with the data just loaded.
                selectItem(0);
                startAndBindService();
                invalidateOptionsMenu();
            }
       } else if (requestCode == ACTIVITY_ADD_EVENT) {
            // Uses the same day-count search as handleDeletes, so only the days from the start of
            // the list up to the added event's day are reloaded.
            if (resultCode == DriverLogAddEventActivity.DRIVER_EVENT_ADDED) {
                DriverEvent driverEvent = intent.getParcelableExtra("driverEvent");
                boolean found = false;
                Iterator<DriverLogDailyData> driverLogDailyDataIterator = this.driverLogDailyData.iterator();
                int daysToLoad = 0;

                while (driverLogDailyDataIterator.hasNext() && !found) {
                    daysToLoad++;
                    DriverLogDailyData next = driverLogDailyDataIterator.next();

                    if (next.getWorkDate().before(driverEvent.getEventTime())) {
                        found = true;
                    }
                }

                refreshData(daysToLoad);
            }
        }
    }

    @Override
    protected void refreshData(Integer daysToLoad) {

        LayoutInflater mInflater = LayoutInflater.from(this);
        mInflater.inflate(R.layout.loading, (ViewGroup) findViewById(R.id.loadingHolder), true);

        Message msg = new Message();
        msg.what = RemoteDataSyncService.REFRESH_DLOG_DATA;
        msg.getData().putParcelable("authResponseToken", authResponseToken);
        msg.getData().putParcelable("authenticateResponse", authenticateResponse);
        msg.getData().putParcelable("headerData", headerData);

        if (daysToLoad == null) {
            msg.getData().putInt("daysToLoad", headerData.getDaysToShow());
        } else {
            msg.getData().putInt("daysToLoad", daysToLoad);
        }

        try {
            mBoundService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void resizeData(Integer daysToLoad) {

        LayoutInflater mInflater = LayoutInflater.from(this);
        mInflater.inflate(R.layout.loading, (ViewGroup) findViewById(R.id.loadingHolder), true);

        Message msg = new Message();
        msg.what = RemoteDataSyncService.RESIZE_DLOG_DATA;
        msg.getData().putParcelable("authResponseToken", authResponseToken);
        msg.getData().putParcelable("authenticateResponse", authenticateResponse);
        msg.getData().putParcelable("headerData", headerData);
        msg.getData().putInt("daysToLoad", daysToLoad);

        try {
            mBoundService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * position must be 0 to 2, the indices of mMenuOptions. The label is saved to preferences and
     * reported as a screen view before the content changes.
     */
    private void selectItem(int position) {
        // update the main content by replacing fragments

        currentDrawerSelection = mMenuOptions[position];

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(getString(R.string.current_drawer_selection), currentDrawerSelection);
        editor.apply();

        trackerScreenHit(currentDrawerSelection);

        // Choosing the log view always resets the offset to 0, so it opens on the first day.
        if (currentDrawerSelection.equals(getString(R.string.drawer_option_log))) {
            this.offset = 0;
            showLog();
        } else if (currentDrawerSelection.equals(getString(R.string.drawer_option_log_details))) {
            showLogDetails();
        } else if (currentDrawerSelection.equals(getString(R.string.drawer_option_summary))) {
            Message msg = new Message();
            msg.what = RemoteDataSyncService.DLOG_SUMMARY_LOAD;
            Bundle args = new Bundle();
            args.putParcelable("authResponseToken", authResponseToken);
            args.putParcelable("authenticateResponse", authenticateResponse);
            args.putParcelable("headerData", headerData);
            msg.setData(args);

            try {
                mBoundService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // update selected item and title, then close the drawer
        mDrawerList.setItemChecked(position, true);
        setTitle(currentDrawerSelection);
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    /**
     * Called from DataUpdateReceiver, which may run after onSaveInstanceState;
     * commitAllowingStateLoss avoids the IllegalStateException that commit would throw then.
     */
    private void showSummary(ArrayList<DriverLogSummaryModel> driverLogSummary) {

        FragmentManager fragmentManager = getFragmentManager();
        DriverLogSummaryFragment driverLogSummaryFragment = new DriverLogSummaryFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Bundle args = new Bundle();
        args.putParcelableArrayList("driverLogSummary", driverLogSummary);
        args.putParcelable("authenticateResponse", authenticateResponse);
        args.putParcelable("headerData", headerData);
        driverLogSummaryFragment.setArguments(args);
        fragmentTransaction.replace(R.id.fragmentHolder, driverLogSummaryFragment, "DriverLogSummaryFragment");
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * capabilityManager must be non-null because the violations flag is read from it.
     */
    private void showLogDetails() {
        FragmentManager fragmentManager = getFragmentManager();
        LogDetailsFragment logDetailsFragment = new LogDetailsFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Bundle args = new Bundle();
        args.putParcelableArrayList("driverLogDailyData", driverLogDailyData);
        args.putParcelable("authenticateResponse", authenticateResponse);
        args.putInt("offset", offset);
        args.putBoolean("showViolations", capabilityManager.hasCapability(Capability.DLOG_SHOW_VIOLATIONS));
        logDetailsFragment.setArguments(args);
        fragmentTransaction.replace(R.id.fragmentHolder, logDetailsFragment, "LogDetailsFragment");
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Replaces the holder with the log overview built from the current daily data and driver
     * status.
     */
    private void showLog() {
        FragmentManager fragmentManager = getFragmentManager();
        LogsFragment logsFragment = new LogsFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Bundle args = new Bundle();
        args.putParcelableArrayList("driverLogDailyData", driverLogDailyData);
        args.putParcelable("headerData", headerData);
        args.putParcelable("authenticateResponse", authenticateResponse);
        args.putParcelable("driverStatus", driverStatus);
        args.putBoolean("showViolations", capabilityManager.hasCapability(Capability.DLOG_SHOW_VIOLATIONS));
        logsFragment.setArguments(args);
        fragmentTransaction.replace(R.id.fragmentHolder, logsFragment, "LogsFragment");
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * The order here fixes the index meaning used across the class: viewLogSummary uses 2,
     * viewLogDetails uses 1, and back press returns to 0.
     */
    private String[] setDrawerItems() {
        List<String> menuOptions = new ArrayList<>();

        menuOptions.add(getString(R.string.drawer_option_log));
        menuOptions.add(getString(R.string.drawer_option_log_details));
        menuOptions.add(getString(R.string.drawer_option_summary));

        mMenuOptions = menuOptions.toArray(new String[menuOptions.size()]);

        return mMenuOptions;
    }

    /**
     * unregisterReceiver removes the receiver from every filter it was registered with, so one
     * call is enough.
     */
    @Override
    protected void onDestroy() {
        if (dataUpdateReceiver != null) {
            unregisterReceiver(dataUpdateReceiver);
            dataUpdateReceiver = null;
        }

        doUnbindService();
        super.onDestroy();
    }

    /**
     * Keys must match those read in onCreate's restore branch.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("currentDrawerSelection", currentDrawerSelection);
        savedInstanceState.putInt("offset", offset);
        savedInstanceState.putInt("currentView", currentView);
        savedInstanceState.putInt("daysToShow", daysToShow);
        savedInstanceState.putParcelable("loginInfo", loginInfo);
        savedInstanceState.putParcelable("driverInfo", driverInfo);
        savedInstanceState.putParcelable("authResponseToken", authResponseToken);
        savedInstanceState.putParcelable("authenticateResponse", authenticateResponse);
        savedInstanceState.putParcelableArrayList("driverLogComments", driverLogComments);
        savedInstanceState.putParcelable("driverStatus", driverStatus);
        savedInstanceState.putParcelable("headerData", headerData);
        savedInstanceState.putParcelableArrayList("driverLogDailyData", driverLogDailyData);
        savedInstanceState.putParcelableArrayList("selectedEvents", selectedEvents);
    }

    /**
     * The service was started with startService, so unbinding alone would not stop it.
     */
    @Override
    protected void closeDownTheApp() {
        Intent intent = new Intent(this, RemoteDataSyncService.class);
        stopService(intent);

        this.finish();
    }

    /**
     * Clearing every preference removes the stored credentials and days-to-show, so the next
     * onCreate goes to sign-in.
     */
    @Override
    protected void logoffTheApp() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.clear();
        editor.apply();

        closeDownTheApp();
    }

    /**
     * Fragment callback that switches to index 2, the summary view, which loads asynchronously.
     */
    @Override
    public void viewLogSummary() {
        invalidateOptionsMenu();
        currentView = 2;
        selectItem(currentView);
    }

    /**
     * Entering shows the current count as the title; leaving discards the selection and restores
     * the drawer title, and the menu is rebuilt to swap delete and add.
     */
    @Override
    public void inMultiSelectDeleteMode(boolean inMultiSelectMode) {
        this.inMultiSelectMode = inMultiSelectMode;
        if (this.inMultiSelectMode) {
            setTitle(selectedEvents.size() + " selected");
        } else {
            selectedEvents = new ArrayList<>();
            setTitle(currentDrawerSelection);
        }

        invalidateOptionsMenu();
    }

    /**
     * Events are added even outside multi-select mode, and a repeated selection adds a second
     * entry because the list allows duplicates.
     */
    @Override
    public void driverEventSelected(DriverEvent driverEvent) {
        selectedEvents.add(driverEvent);

        if (inMultiSelectMode) {
            setTitle(selectedEvents.size() + " selected");
        }
    }

    @Override
    public void driverEventUnSelected(DriverEvent driverEvent) {
        // remove takes out the first element equal to the given event, using DriverEvent's equals.
        selectedEvents.remove(driverEvent);

        if (inMultiSelectMode) {
            setTitle(selectedEvents.size() + " selected");
        }
    }

    /**
     * We want to make sure that we handle the going back to the previous page, not just exiting off the app.
     *
     */
    @Override
    public void onBackPressed() {
        // Any view other than the log returns to the log, leaving multi-select first so the
        // selection is discarded; from the log view back stops the service and finishes.
        if (currentView > 0) {
            if (inMultiSelectMode) {
                inMultiSelectDeleteMode(false);
            }
            invalidateOptionsMenu();
            currentView = 0;

            selectItem(currentView);
        } else {
            closeDownTheApp();
        }
    }

    private void trackerScreenHit(String screenName) {
        // The tracker comes from MyApp; the screen name is the drawer label passed in.
        Tracker t = ((MyApp) getApplication()).getTracker();
        t.setScreenName(screenName);
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Forwards the clicked drawer position as the new currentView.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            currentView = position;
            selectItem(currentView);
        }
    }

    /**
     * Every branch first clears the loading overlay, since each broadcast ends one request that
     * showed it.
     */
    private class DataUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("dorlaren.android.dlog.backend.services.USER_AUTHENTICATED_INTENT")) {
                // Remove the loading screen.
                ViewGroup frameLayout = (ViewGroup) findViewById(R.id.loadingHolder);
                if (frameLayout != null) {
                    frameLayout.removeAllViews();
                }

                SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                // The preference is read as an int with 8 as the default, then startLoadingTheData
                // reads the credentials and tokens carried by this broadcast.
                daysToShow = mPrefs.getInt(getString(R.string.prefs_days_to_show), 8);

                startLoadingTheData(intent);
            } else if (intent.getAction().equals("dorlaren.android.dlog.backend.services.USER_AUTHENTICATION_INVALID_CREDENTIALS")) {
                // Remove the loading screen.
                ViewGroup frameLayout = (ViewGroup) findViewById(R.id.loadingHolder);
                if (frameLayout != null) {
                    frameLayout.removeAllViews();
                }
                // The invalid-login text goes to the inherited handler with what set to 1.
                Message msg = new Message();
                msg.what = 1;
                Bundle data = new Bundle();
                data.putString("message", getString(R.string.login_activity_invalid_login));
                msg.setData(data);
                handler.sendMessage(msg);
            } else if (intent.getAction().equals("dorlaren.android.dlog.backend.services.DLOG_DATA_REFRESHED")) {
                // Remove the loading screen.
                ViewGroup frameLayout = (ViewGroup) findViewById(R.id.loadingHolder);
                if (frameLayout != null) {
                    frameLayout.removeAllViews();
                }

                // Entries are overwritten by index from 0, so the returned list must be no longer
                // than the current one or set throws IndexOutOfBoundsException; for example, a
                // 2-day refresh over 8 loaded days replaces positions 0 and 1 and keeps the other
                // 6.
                ArrayList<DriverLogDailyData> updatedData = intent.getParcelableArrayListExtra("driverLogDailyData");
                for (int i = 0; i < updatedData.size(); i++) {
                    driverLogDailyData.set(i, updatedData.get(i));
                }

                driverStatus = intent.getParcelableExtra("driverStatus");

                // The current view is rebuilt with the new data, and multi-select mode is turned
                // off.
                selectItem(currentView);
                if (inMultiSelectMode) {
                    inMultiSelectMode = false;
                    invalidateOptionsMenu();
                }
            } else if (intent.getAction().equals("dorlaren.android.dlog.backend.services.DLOG_DATA_RESIZED")) {
                // Remove the loading screen.
                ViewGroup frameLayout = (ViewGroup) findViewById(R.id.loadingHolder);
                if (frameLayout != null) {
                    frameLayout.removeAllViews();
                }

                // The whole list is replaced, so its length can change, unlike the refresh branch.
                driverLogDailyData = intent.getParcelableArrayListExtra("driverLogDailyData");
                driverStatus = intent.getParcelableExtra("driverStatus");

                selectItem(currentView);
                if (inMultiSelectMode) {
                    inMultiSelectMode = false;
                    invalidateOptionsMenu();
                }
            } else if (intent.getAction().equals("dorlaren.android.dlog.backend.services.DLOG_DATA_REFRESH_FAILED")
                    || intent.getAction().equals("dorlaren.android.dlog.backend.services.DLOG_DATA_RESIZED_FAILED")
                    || intent.getAction().equals("dorlaren.android.dlog.backend.services.USER_AUTHENTICATION_FAILED_INTENT")) {
                // Remove the loading screen.
                ViewGroup frameLayout = (ViewGroup) findViewById(R.id.loadingHolder);
                if (frameLayout != null) {
                    frameLayout.removeAllViews();
                }

                // All three failures are reported with the same description text and nothing else
                // is shown to the user.
                Tracker t = ((MyApp) getApplication()).getTracker();
                t.send(new HitBuilders.ExceptionBuilder()
                                .setDescription(
                                        "DlogActivity:RemoteDataSyncService.DLOG_DATA_REFRESH_FAILED")
                        .setFatal(false)
                        .build());

            } else if (intent.getAction().equals("dorlaren.android.dlog.backend.services.DLOG_SUMMARY_LOADED")) {
                // Remove the loading screen.
                ViewGroup frameLayout = (ViewGroup) findViewById(R.id.loadingHolder);
                if (frameLayout != null) {
                    frameLayout.removeAllViews();
                }
                // The summary fragment is shown only now, completing the request sent from
                // selectItem.
                ArrayList<DriverLogSummaryModel> driverLogSummary = intent.getParcelableArrayListExtra("driverLogSummary");

                showSummary(driverLogSummary);
            } else if (intent.getAction().equals("dorlaren.android.dlog.backend.services.DLOG_SUMMARY_LOAD_FAILED")) {
                // Remove the loading screen.
                ViewGroup frameLayout = (ViewGroup) findViewById(R.id.loadingHolder);
                if (frameLayout != null) {
                    frameLayout.removeAllViews();
                }
                Tracker t = ((MyApp) getApplication()).getTracker();
                t.send(new HitBuilders.ExceptionBuilder()
                                .setDescription(
                                        "DlogActivity:RemoteDataSyncService.DLOG_SUMMARY_LOAD_FAILED")
                        .setFatal(false)
                        .build());
            } else if (intent.getAction().equals("dorlaren.android.dlog.backend.services.DRIVER_LOG_EVENTS_DELETED")) {
                // Remove the loading screen.
                ViewGroup frameLayout = (ViewGroup) findViewById(R.id.loadingHolder);
                if (frameLayout != null) {
                    frameLayout.removeAllViews();
                }

                ArrayList<DriverEvent> driverEvents = intent.getParcelableArrayListExtra("driverEvents");

                // handleDeletes uses the deleted events to size a partial refresh.
                handleDeletes(driverEvents);
            } else if (intent.getAction().equals("dorlaren.android.dlog.backend.services.DRIVER_LOG_EVENTS_DELETE_FAILED")) {
                // Remove the loading screen.
                ViewGroup frameLayout = (ViewGroup) findViewById(R.id.loadingHolder);
                if (frameLayout != null) {
                    frameLayout.removeAllViews();
                }
                // A failed delete is only reported; the selection and multi-select mode are left
                // as they were.
                Tracker t = ((MyApp) getApplication()).getTracker();
                t.send(new HitBuilders.ExceptionBuilder()
                                .setDescription(
                                        "DlogActivity:RemoteDataSyncService.DRIVER_LOG_EVENTS_DELETE_FAILED")
                        .setFatal(false)
                        .build());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each case runs its action only when at least one result came back and the first is
        // granted; an empty result array does nothing.
        switch (requestCode) {
            case STORAGE_PERMISSION_CHECK_FOR_MANUAL_DOWNLOAD:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    viewManual();
                }
                break;
            case STORAGE_PERMISSION_CHECK_FOR_EXPORT_AS_PDF:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Plain export passes true and the violations variant passes false to
                    // exportAsPdf.
                    exportAsPdf(true);
                }
                break;
            case STORAGE_PERMISSION_CHECK_FOR_EXPORT_AS_PDF_WITH_VIOLATIONS:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    exportAsPdf(false);
                }
                break;
            default:
                break;
        }
    }
}
