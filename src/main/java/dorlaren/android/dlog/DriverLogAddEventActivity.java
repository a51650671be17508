/*
 * Lets a driver add one event to the log of a chosen day. It reads auth data, header data, daily
 * logs and the day offset from the launching intent or from saved state, then starts and binds the
 * sync service. Once connected, it asks that service to load assets if none are held yet. The
 * assets-loaded broadcast clears the loading view and builds the date switcher, add-event form,
 * current log and time pointer fragments. A save fills header fields into the event and sends it
 * to the service, and the event-added broadcast returns it with the offset to the caller. A
 * location lookup connects Play location services and turns one fix into an address for the form.
 */
package dorlaren.android.dlog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Date;

import dorlaren.android.dlog.backend.model.Asset;
import dorlaren.android.dlog.backend.model.AuthResponseToken;
import dorlaren.android.dlog.backend.model.AuthenticateResponse;
import dorlaren.android.dlog.backend.model.DriverEvent;
import dorlaren.android.dlog.backend.model.DriverLogComment;
import dorlaren.android.dlog.backend.model.DriverLogDailyData;
import dorlaren.android.dlog.backend.model.HeaderData;
import dorlaren.android.dlog.backend.services.FetchAddressIntentService;
import dorlaren.android.dlog.backend.services.RemoteDataSyncService;
import dorlaren.android.dlog.fragment.DriverLogAddEventFragment;
import dorlaren.android.dlog.fragment.LogbookDateSwitcherFragment;
import dorlaren.android.dlog.fragment.LogbookDisplayFragment;
import dorlaren.android.dlog.fragment.LogbookTimePointerFragment;
import dorlaren.android.dlog.fragment.dialogs.SaveDriverLogDialogFragment;
import dorlaren.android.dlog.fragment.dialogs.SimpleMessageDialogFragment;
import dorlaren.android.dlog.fragment.listeners.ViewLogDetailsListener;

public class DriverLogAddEventActivity extends Activity 
	implements DriverLogAddEventFragment.DriverLogAddEventListener,  
	LogbookTimePointerFragment.LogbookTimePointerListener, 
	GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, 
	LocationListener, ViewLogDetailsListener, SaveDriverLogDialogFragment.SaveDriverLogListener, 
	SimpleMessageDialogFragment.SimpleMessageDialogButtonListener {

	/**
	 * Result code given to setResult by finishAfterSave, so the calling activity can tell an added
	 * event apart from a plain back-out.
	 */
	public static final int DRIVER_EVENT_ADDED = 78;

	/**
	 * Set by showAddEventScreen when assets arrive, or looked up by tag after recreation; it is
	 * null before that, which is why the save and timeChanged paths check it.
	 */
	private DriverLogAddEventFragment driverLogAddEventFragment;
	private DataUpdateReceiver dataUpdateReceiver;
	/**
	 * Replaced by a new instance on every showTimePointer call; eventTimeChanged and
	 * viewLogDetails use it directly, so they expect the pointer to have been shown.
	 */
	private LogbookTimePointerFragment logbookTimePointerFragment;
	
	private Boolean showViolations = false;
	private Boolean includeAllDrivingStatusButtons = false;
	
	private ArrayList<DriverLogDailyData> driverLogDailyData;
	/**
	 * Index into driverLogDailyData of the day being shown and edited; every show method calls
	 * driverLogDailyData.get(offset), so it must stay within the list.
	 */
	private int offset;
	/**
	 * Null means the assets are not loaded yet; this decides both whether onCreate restores
	 * fragments and whether the service connection requests a load. Only saved state restores it,
	 * not the launching intent.
	 */
	private ArrayList<Asset> assets;
	
	private HeaderData headerData;
	private AuthResponseToken authResponseToken;
	private AuthenticateResponse authenticateResponse;
	
	private ArrayList<DriverLogComment> driverLogComments;
	
	private GoogleApiClient googleApiClient;
	private Location mLastLocation;
	private LocationRequest locationRequest;
	
	/**
	 * The Handler is created while the activity is constructed, so address results are delivered
	 * on the main thread and may touch the fragment.
	 */
	private AddressResultReceiver mResultReceiver = new AddressResultReceiver(new Handler());
	
	/**
	 * Messenger taken from the service binder; null before the first connection and after a
	 * disconnect.
	 */
	private Messenger mBoundService;
	/**
	 * Set right after bindService so doUnbindService only unbinds a connection this activity made.
	 */
	private boolean mIsBound;
	
	
	/**
	 * Request code matched in onRequestPermissionsResult to pick out the location permission
	 * answer.
	 */
	private static final int MY_PERMISSIONS_REQUEST_LOCATION = 45;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		// A recreated activity takes everything, including assets, from saved state, so it can
		// skip the asset load; a fresh start reads the launch extras, which must be present.
		if (savedInstanceState != null) {
			
			authResponseToken = savedInstanceState.getParcelable("authResponseToken");
			authenticateResponse = savedInstanceState.getParcelable("authenticateResponse");
			headerData = savedInstanceState.getParcelable("headerData");
			showViolations = savedInstanceState.getBoolean("showViolations");
			includeAllDrivingStatusButtons = savedInstanceState.getBoolean("includeAllDrivingStatusButtons");
			driverLogDailyData = savedInstanceState.getParcelableArrayList("driverLogDailyData");
			offset = savedInstanceState.getInt("offset");
			assets = savedInstanceState.getParcelableArrayList("assets");
			driverLogComments = savedInstanceState.getParcelableArrayList("driverLogComments");
			
		} else {
			
			Bundle bundle = getIntent().getExtras();
			authResponseToken = bundle.getParcelable("authResponseToken");
			authenticateResponse = bundle.getParcelable("authenticateResponse");
			headerData = bundle.getParcelable("headerData");
			driverLogDailyData = bundle.getParcelableArrayList("driverLogDailyData");
			offset = bundle.getInt("offset");
			showViolations = bundle.getBoolean("showViolations");
			includeAllDrivingStatusButtons = bundle.getBoolean("includeAllDrivingStatusButtons");
			driverLogComments = bundle.getParcelableArrayList("driverLogComments");
			
		}
		
		// The layout must exist before the fragment containers and the loadingHolder are used
		// below.
		setContentView(R.layout.add_event_activity);
		
		// With assets already restored, the framework re-adds the fragments, so only the form
		// reference is recovered by tag; the time pointer is replaced so
		// logbookTimePointerFragment points at a live instance again.
		if (assets != null) {
			
			driverLogAddEventFragment = (DriverLogAddEventFragment) getFragmentManager().findFragmentByTag("DriverLogAddEventFragment");
			showTimePointer();
			
		}
		
		// Binding runs on every create; onServiceConnected decides from assets whether a load
		// request is needed.
		startAndBindService();

		// The loading view is only added on a fresh start, and the loaded and failed broadcasts
		// remove it again.
		if (savedInstanceState == null) {
			
			LayoutInflater mInflater = LayoutInflater.from(this);
			mInflater.inflate(R.layout.loading, (ViewGroup) findViewById(R.id.loadingHolder), true);
			
		}
		
	}

	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.add_event_menu, menu);
		
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = false;

		switch (item.getItemId()) {
		
			case R.id.save:
				
				// Nothing is saved until the form exists and validates; the item still counts as
				// handled, so a failed validation does not fall through to the default handling.
				if (driverLogAddEventFragment != null && driverLogAddEventFragment.validateDriverEvent()) {
					
					saveDriverEvent(driverLogAddEventFragment.getDriverEvent());
					
				}
				
				handled = true;
				break;
				
		    default:
		    	
		    	handled = super.onOptionsItemSelected(item);
				break;
				
		}

		return handled;
		
	}
	
	/**
	 * Builds the log display for the day at offset from its events, violations, reset times,
	 * initial state, mileage and work date in milliseconds. commitAllowingStateLoss lets the
	 * replace go through when it is triggered from a broadcast after state was saved, at the risk
	 * of that change not being restored.
	 */
	private void showCurrentLog() {
		
		android.app.FragmentManager fragmentManager = getFragmentManager();
		LogbookDisplayFragment logbookDisplayFragment = new LogbookDisplayFragment();
		android.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Bundle args = new Bundle();
		args.putParcelableArrayList("driverEvents", driverLogDailyData.get(offset).getDriverEvents());
		args.putParcelableArrayList("violations", driverLogDailyData.get(offset).getDriverLogData().getViolations());
		args.putParcelableArrayList("resetTimes", driverLogDailyData.get(offset).getDriverLogData().getResetTimes());
		args.putParcelable("initialDriverState", driverLogDailyData.get(offset).getInitialDriverState());
		args.putParcelableArrayList("mileage", driverLogDailyData.get(offset).getMileage());
		args.putLong("workDate", driverLogDailyData.get(offset).getWorkDate().getTime());
		args.putBoolean("showViolations", showViolations);
		args.putString("timezoneId", authenticateResponse.getTimezoneId());
		logbookDisplayFragment.setArguments(args);
		fragmentTransaction.replace(R.id.currentLog, logbookDisplayFragment, "LogbookDisplayFragment");
		fragmentTransaction.commitAllowingStateLoss();

	}
	
	/**
	 * The switcher receives the whole day list plus the current offset and picks its own display
	 * from them.
	 */
	private void showLogbookDateSwitcher() {
		
		android.app.FragmentManager fragmentManager = getFragmentManager();
		LogbookDateSwitcherFragment logbookDateSwitcherFragment = new LogbookDateSwitcherFragment();
		android.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Bundle args = new Bundle();
		args.putParcelableArrayList("driverLogDailyData", driverLogDailyData);
		args.putInt("offset", offset);
		logbookDateSwitcherFragment.setArguments(args);
		fragmentTransaction.replace(R.id.logbookDateSwitcher, logbookDateSwitcherFragment, "LogbookDateSwitcherFragment");
		fragmentTransaction.commitAllowingStateLoss();
		
	}

	/**
	 * The pointer gets the work date and timezone so it can turn a position into a time of that
	 * day, plus the drawable and the image point offset it should use.
	 */
	private void showTimePointer() {
		
		android.app.FragmentManager fragmentManager = getFragmentManager();
		logbookTimePointerFragment = new LogbookTimePointerFragment();
		android.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Bundle args = new Bundle();
		args.putLong("workDate", driverLogDailyData.get(offset).getWorkDate().getTime());
		args.putString("timezoneId", authenticateResponse.getTimezoneId());
		args.putInt("timePointerResourceId", R.drawable.time_pointer);
		args.putInt("timePointerImagePointOffset", 112);
		logbookTimePointerFragment.setArguments(args);
		fragmentTransaction.replace(R.id.timePointerHolder, logbookTimePointerFragment, "LogbookTimePointerFragment");
		fragmentTransaction.commitAllowingStateLoss();
		
	}
	
	/**
	 * Creates a new form and stores it in driverLogAddEventFragment, passing what it needs to
	 * build an event: auth and header data, assets, comments and the work date.
	 */
	private void showAddEventScreen() {
		
		android.app.FragmentManager fragmentManager = getFragmentManager();
		driverLogAddEventFragment = new DriverLogAddEventFragment();
		android.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Bundle args = new Bundle();
		args.putParcelable("authenticateResponse", authenticateResponse);
		args.putParcelable("headerData", headerData);
		args.putBoolean("includeAllDrivingStatusButtons", includeAllDrivingStatusButtons);
		args.putLong("workDate", driverLogDailyData.get(offset).getWorkDate().getTime());
		args.putParcelableArrayList("assets", assets);
		args.putParcelableArrayList("driverLogComments", driverLogComments);
		driverLogAddEventFragment.setArguments(args);
		fragmentTransaction.replace(R.id.add_event_fragment_holder, driverLogAddEventFragment, "DriverLogAddEventFragment");
		fragmentTransaction.commitAllowingStateLoss();
		
	}

	private void startAndBindService() {

		Intent myIntent = new Intent(getApplicationContext(), RemoteDataSyncService.class);
		
		// The service is started only when it is not already running, so the explicit start
		// happens at most once, and the service keeps running after this activity unbinds.
		if (!RemoteDataSyncService.isRunning()) {
			
			getApplicationContext().startService(myIntent);
			
		}
		
		doBindService();
		
	}
	
	/**
	 * Registered in onResume and unregistered in onPause, so these four actions are only handled
	 * while the screen is in the foreground. A single receiver handles all of them and dispatches
	 * by action.
	 */
	private void createAndRegisterIntentReceiver() {
		
		if (dataUpdateReceiver == null) {
			
			dataUpdateReceiver = new DataUpdateReceiver();
			
		}
		
		IntentFilter intentFilter = new IntentFilter("dorlaren.android.dlog.backend.services.DLOG_ASSETS_LOADED");
		registerReceiver(dataUpdateReceiver, intentFilter);
		
		intentFilter = new IntentFilter("dorlaren.android.dlog.backend.services.DLOG_ASSETS_LOAD_FAILED");
		registerReceiver(dataUpdateReceiver, intentFilter);
		
		intentFilter = new IntentFilter("dorlaren.android.dlog.backend.services.DRIVER_LOG_EVENT_ADDED");
		registerReceiver(dataUpdateReceiver, intentFilter);
		
		intentFilter = new IntentFilter("dorlaren.android.dlog.backend.services.DRIVER_LOG_EVENT_ADD_FAILED");
		registerReceiver(dataUpdateReceiver, intentFilter);
		
	}
	
	private void doBindService() {
		
		Intent intent = new Intent(this, RemoteDataSyncService.class);
		// BIND_AUTO_CREATE creates the service if it does not exist yet; the result arrives later
		// in mConnection.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
		
	}
	
	private void doUnbindService() {
		
		// The guard avoids calling unbindService when no binding is held, since Android throws
		// IllegalArgumentException for an unknown connection.
		if (mIsBound && mConnection != null) {
			
			unbindService(mConnection);
			mIsBound = false;
			
		}
		
	}
	
    private ServiceConnection mConnection = new ServiceConnection() {
    	
        public void onServiceConnected(ComponentName className, IBinder service) {
        	
        	// The cast requires the service to return its LocalBinder, which means it runs in this
        	// process.
        	mBoundService = ((RemoteDataSyncService.LocalBinder)service).getMessenger();
        	
        	// Assets restored from saved state make the request unnecessary; otherwise the reply
        	// comes back as the DLOG_ASSETS_LOADED or DLOG_ASSETS_LOAD_FAILED broadcast.
        	if (assets == null) {
        		
            	Message msg = new Message();
            	msg.getData().putParcelable("authResponseToken", authResponseToken);
            	msg.getData().putParcelable("authenticateResponse", authenticateResponse);
            	// ask the sync service to load the assets
            	msg.what = RemoteDataSyncService.DLOG_ASSETS_LOAD;
            	
            	try {
            		
    				mBoundService.send(msg);
    				
    			} catch (RemoteException e) {
    				
    				e.printStackTrace();
    				
    			}
           	
        	}
        	
        }

        public void onServiceDisconnected(ComponentName className) {
        	
            mBoundService = null;
            
        }
        
    };
	
    /**
     * Keys must match those read in onCreate. Storing assets here is what lets a recreated
     * activity skip the asset load and restore its fragments.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
	    
	    super.onSaveInstanceState(savedInstanceState);
	    
	    savedInstanceState.putParcelable("authResponseToken", authResponseToken);
	    savedInstanceState.putParcelable("headerData", headerData);
	    savedInstanceState.putInt("offset", offset);
	    savedInstanceState.putParcelableArrayList("driverLogDailyData", driverLogDailyData);
	    savedInstanceState.putBoolean("showViolations", showViolations);
	    savedInstanceState.putBoolean("includeAllDrivingStatusButtons", includeAllDrivingStatusButtons);
	    savedInstanceState.putParcelableArrayList("driverLogComments", driverLogComments);
	    savedInstanceState.putParcelable("authenticateResponse", authenticateResponse);
	    savedInstanceState.putParcelableArrayList("assets", assets);
	    
	}

	protected void onResume() {
	
		super.onResume();
		// Registers again on each resume because onPause unregisters the receiver and drops it.
		createAndRegisterIntentReceiver();
		
	}
	
	protected void onPause() {

		// Clearing the field makes the next createAndRegisterIntentReceiver build and register a
		// fresh receiver.
		if (dataUpdateReceiver != null) {
			
			unregisterReceiver(dataUpdateReceiver);
			dataUpdateReceiver = null;
			
		}
		
		super.onPause();
		
	}
	
	protected void onDestroy() {
		
		// A lookup still waiting for a location stops with the screen.
		if (googleApiClient != null) stopLocationUpdates();
		// Only the binding is released; the started service keeps running on its own.
		doUnbindService();
		super.onDestroy();
		
	}

	/**
	 * Time pointer to form: a time picked on the pointer becomes the event time, if the form
	 * exists.
	 */
	public void timeChanged(Date aDate) {
		
		if (driverLogAddEventFragment != null) {
			
			driverLogAddEventFragment.setEventTime(aDate);			
			
		}
		
	}

	public void lookupCurrentLocation() {
		
		// Each call builds and connects a new client; the lookup continues asynchronously in
		// onConnected.
		buildGoogleApiClient();
		
	}
	
	public void onSimpleMessageOKSelected() {
		
	}

	/**
	 * The event and offset are returned so the caller can tell which day received the new event.
	 */
	private void finishAfterSave(DriverEvent driverEvent) {
		
		Intent intent = new Intent();
		intent.putExtra("driverEvent", driverEvent);
		intent.putExtra("offset", offset);
		setResult(DRIVER_EVENT_ADDED, intent);
		finish();
		
	}
	
	protected synchronized void buildGoogleApiClient() {
		
		// This activity serves as both connection callback and failure listener, so onConnected or
		// onConnectionFailed follows connect().
		googleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
		
		googleApiClient.connect();
		
	}
	
	@Override
	public void onConnected(Bundle bundle) {
		
		// The request is built first because startLocationUpdates and the permission result both
		// pass locationRequest to the location API.
		createLocationRequest();
		
		// If neither fine nor coarse location is granted, the user is asked and the lookup
		// continues in onRequestPermissionsResult.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
			
		} else {
			
			// A cached last fix goes straight to the address service; without one, live updates
			// are requested and onLocationChanged takes the first fix.
			mLastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
			
			if (mLastLocation != null) {

				startIntentService();
				
			} else {
				
				startLocationUpdates();
				
			}
			
		}
		
	}
	
    protected void createLocationRequest() {
    	
	    locationRequest = new LocationRequest();
	    // Updates every 10 seconds, but no faster than every 5 seconds, at high accuracy.
	    locationRequest.setInterval(10000);
	    locationRequest.setFastestInterval(5000);
	    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	    
	}
    
	protected void startLocationUpdates() {
		
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
			
		} else {
			
			LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
			
		}
		
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
			
		switch (requestCode) {
			
			case MY_PERMISSIONS_REQUEST_LOCATION: {
				
				// Both requested permissions must be granted (two results); the code then
				// subscribes to updates without trying the cached last fix. A denial ends the
				// lookup silently.
				if ( grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && 
						    grantResults[1] == PackageManager.PERMISSION_GRANTED) {
							
					if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
							ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

						ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
						
					} else {

						LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);

					}
							
				}
				
			}
			
		}
			
	}
	
    /**
     * Unsubscribes this listener after the first usable fix, and in onDestroy whenever a client
     * was built.
     */
    protected void stopLocationUpdates() {
    	
	    LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
	    
	}
	
	@Override
	public void onLocationChanged(Location location) {

		mLastLocation = location;
		
		// The first non-null fix starts one address lookup and then ends updates, so each
		// lookupCurrentLocation call yields at most one address.
		if (mLastLocation != null) {
			
			startIntentService();
			stopLocationUpdates();
			
		}
		
	}
	
	@Override
	public void onConnectionSuspended(int i) {

		Toast.makeText(getBaseContext(), "Connection Suspended", Toast.LENGTH_SHORT).show();
		
	}
	
	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

		Toast.makeText(getBaseContext(), "Connection failed", Toast.LENGTH_SHORT).show();
		
	}
	
	protected void startIntentService() {
		
		Intent intent = new Intent(this, FetchAddressIntentService.class);
		// The receiver and the location are passed under these extra keys; the result comes back
		// through mResultReceiver.
		intent.putExtra("dorlaren.android.dlog.backend.services.RECEIVER", mResultReceiver);
		intent.putExtra("dorlaren.android.dlog.backend.services.LOCATION_DATA_EXTRA", mLastLocation);
		startService(intent);
		
	}
	
	@SuppressLint("ParcelCreator")
	private class AddressResultReceiver extends ResultReceiver {
		
		public AddressResultReceiver(Handler handler) {
		
			super(handler);
			
		}
		
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
		
			// The string under RESULT_DATA_KEY is put into the form's location whatever the result
			// code, and the toast appears only on SUCCESS_RESULT.
			String mAddressOutput = resultData.getString("dorlaren.android.dlog.backend.services.RESULT_DATA_KEY");
			driverLogAddEventFragment.setLocation(mAddressOutput);
			
			if (resultCode == FetchAddressIntentService.SUCCESS_RESULT) {
			
				Toast.makeText(getBaseContext(), getString(R.string.address_found), Toast.LENGTH_SHORT).show();
			
			}
			
		}
	
	}
	
	private class DataUpdateReceiver extends BroadcastReceiver {
		
		public void onReceive(Context context, Intent intent) {		
			
			// Assets loaded: clear the loading view, keep the assets, then build the switcher,
			// form, current log and time pointer for the day at offset.
			if (intent.getAction().equals("dorlaren.android.dlog.backend.services.DLOG_ASSETS_LOADED")) {
				
				ViewGroup vg = (ViewGroup) findViewById(R.id.loadingHolder);
				
				if (vg != null) {
					
					vg.removeAllViews();
					
				}
				
				assets = intent.getParcelableArrayListExtra("assets");
				showLogbookDateSwitcher();
				showAddEventScreen();
				showCurrentLog();
				showTimePointer();
			
			} else if (intent.getAction().equals("dorlaren.android.dlog.backend.services.DLOG_ASSETS_LOAD_FAILED")) {
				
				ViewGroup vg = (ViewGroup) findViewById(R.id.loadingHolder);
				
				if (vg != null) {
					
					vg.removeAllViews();
					
				}
				
			} else if (intent.getAction().equals("dorlaren.android.dlog.backend.services.DRIVER_LOG_EVENT_ADDED")) {
				
				// A successful add ends the activity and returns the saved event.
				DriverEvent driverEvent = intent.getParcelableExtra("driverEvent");
				finishAfterSave(driverEvent);
				
			} else if (intent.getAction().equals("dorlaren.android.dlog.backend.services.DRIVER_LOG_EVENT_ADD_FAILED")) {
				
				// A failed add clears the loading view if one is present and shows the service's
				// message in a dialog; the screen stays open so the driver can retry.
				ViewGroup vg = (ViewGroup) findViewById(R.id.loadingHolder);
				
				if (vg != null) {
					
					vg.removeAllViews();
					
				}
				
				android.app.FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				SimpleMessageDialogFragment simpleMessageDialogFragment = new SimpleMessageDialogFragment();
				Bundle args = new Bundle();
				args.putString("message", intent.getStringExtra("message"));
				simpleMessageDialogFragment.setArguments(args);
				simpleMessageDialogFragment.show(fragmentTransaction, "simpleMessageDialogFragment");
				
			}
			
		}

	}

	/**
	 * Form to pointer: the reverse direction of timeChanged, so a time typed in the form moves the
	 * pointer.
	 */
	public void eventTimeChanged(Date aDate) {
		
		logbookTimePointerFragment.setCurrentMilliseconds(aDate.getTime());
		
	}

	/**
	 * Switches days: updates offset, redraws the log and switcher, and moves the pointer to the
	 * new work date.
	 */
	public void viewLogDetails(int offset) {
		
		this.offset = offset;
		showCurrentLog();
		showLogbookDateSwitcher();
		logbookTimePointerFragment.setWorkDate(driverLogDailyData.get(offset).getWorkDate());
		
	}
	
	/**
	 * Shows the save dialog with the event in its arguments; nothing is sent to the service here.
	 */
	private void saveDriverEvent(DriverEvent driverEvent) {
		
		SaveDriverLogDialogFragment newFragment = new SaveDriverLogDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable("driverEvent", driverEvent);
		newFragment.setArguments(args);
	    newFragment.show(getFragmentManager(), "serverConnectionFailureFragment");
		
	}

	/**
	 * Fills the event with driver, CDL, location, regulation set, load type and company data from
	 * headerData, and marks it edited and with engine monitoring. It then sends the event, the
	 * auth data and the full day list to the service. The outcome comes back as a
	 * DRIVER_LOG_EVENT_ADDED or DRIVER_LOG_EVENT_ADD_FAILED broadcast, and the service must
	 * already be connected.
	 */
	public void saveDriverLogEvent(DriverEvent driverEvent) {
		
    	driverEvent.setDriverId(headerData.getDriverId());
    	driverEvent.setLicenseNumber(headerData.getCdl());
    	driverEvent.setCompanyLocationId(headerData.getLocationId());
    	driverEvent.setRegulationSet(headerData.getDefaultRegulationSet());
    	driverEvent.setLoadType(headerData.getLoadType());
    	driverEvent.setEdited(true);
    	driverEvent.setCompanyName(headerData.getCompanyName());
    	driverEvent.setCompanyAddress(headerData.getCompanyAddress());
    	driverEvent.setHasEngineMonitoring(true);
		
	    Message msg = new Message();
	    msg.getData().putParcelable("authResponseToken", authResponseToken);
	    msg.getData().putParcelable("authenticateResponse", authenticateResponse);
	    msg.getData().putParcelable("driverEvent", driverEvent);
	    msg.getData().putParcelableArrayList("driverLogDailyData", driverLogDailyData);
	    // ask the sync service to save the driver event
	    msg.what = RemoteDataSyncService.ADD_DRIVER_LOG_EVENT;
	    
	    try {
	
		    mBoundService.send(msg);
	    
	    } catch (RemoteException e) {
	
		    e.printStackTrace();
	    
	    }
		
	}
	
}
