package dorlaren.android.dlog;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.ViewGroup;

import java.util.ArrayList;

import dorlaren.android.dlog.backend.model.AuthResponseToken;
import dorlaren.android.dlog.backend.model.AuthenticateResponse;
import dorlaren.android.dlog.backend.model.DriverInfo;
import dorlaren.android.dlog.backend.model.DriverLogDailyData;
import dorlaren.android.dlog.backend.model.DriverStatus;
import dorlaren.android.dlog.backend.model.HeaderData;
import dorlaren.android.dlog.backend.services.ExceptionHandlingRemoteDataService;
import dorlaren.android.dlog.backend.services.RemoteDataSyncService;
import dorlaren.android.dlog.fragment.dialogs.NoNetworkConnectionFragment;
import dorlaren.android.dlog.fragment.dialogs.ServerConnectionFailureDialogFragment;
import dorlaren.android.dlog.fragment.dialogs.SimpleMessageDialogFragment;

/**
 * This activity shows a loading screen and asks RemoteDataSyncService to load driver log data. It
 * returns the data to its caller, or shows a dialog when the load fails.
 */
public class DataLoadActivity extends Activity implements
        ServerConnectionFailureDialogFragment.ServerConnectionFailureButtonListener,
        NoNetworkConnectionFragment.NoNetworkConnectionOKSelectedListener,
		SimpleMessageDialogFragment.SimpleMessageDialogButtonListener {

	private AuthResponseToken authResponseToken;
	private AuthenticateResponse authenticateResponse;
	private DriverInfo driverInfo;
	private int daysToShow;

    private DataUpdateReceiver dataUpdateReceiver;
    /** Messenger for communicating with service. */
    private Messenger mBoundService;
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the object we can use to interact with
            // the service.  We are communicating with the service using a
            // Messenger, so here we get a client-side representation of that
            // from the raw IBinder object.
            mBoundService = ((RemoteDataSyncService.LocalBinder)service).getMessenger();
            // attempt to Load the data
            attemptDataLoad();
        }
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mBoundService = null;
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		/*************************************************************
		 * call the super class onCreate to be sure that the activity is
		 * initialized properly. Without this call, the initialization of
		 * the activity may fail
		 ************************************************************/
		super.onCreate(savedInstanceState);

		if(savedInstanceState != null){
			/*********************************************************
			 * We restore the current status using the data saved when the
			 * onSaveInstanceState method was called. Remember that this method intervenes when, for some reason, the activity is destroyed by the Android system
			 * due to the low amount of resources or a change in the configuration, but will not be called, for example when the user press the BACK button
			 ********************************************************/
			authResponseToken = savedInstanceState.getParcelable("authResponseToken");
			// These keys must match the ones written in onSaveInstanceState.
			authenticateResponse  = savedInstanceState.getParcelable("authenticateResponse");
			driverInfo  = savedInstanceState.getParcelable("driverInfo");
			daysToShow  = savedInstanceState.getInt("daysToShow");
		}else {
			/*****************************************************
			 * We are creating the activity (not recreating it due to a configuration change), so we get the arguments
			 * passed in the Intent object associated to the activity and get the driver information
			 *****************************************************/
			Bundle bundle=this.getIntent().getExtras();
			// The starting Intent must carry extras. daysToShow reads as 0 when that extra is
			// absent.
			authResponseToken = bundle.getParcelable("authResponseToken");
			authenticateResponse= bundle.getParcelable("authenticateResponse");
			driverInfo = bundle.getParcelable("driverInfo");
			daysToShow = bundle.getInt("daysToShow");
		}

		setContentView(R.layout.loading);

		// Start the service using startService
		Intent myIntent = new Intent(this, RemoteDataSyncService.class);
		// Starting the service, not just binding to it, keeps it alive after onDestroy unbinds.
		// Unbinding alone does not stop a started service.
		if(!RemoteDataSyncService.isRunning()){
			startService(myIntent);
		}
		// Establish a connection with the service.  We use an explicit
		// class name because we want a specific service implementation that
		// we know will be running in our own process (and thus won't be
		// supporting component replacement by other applications).
		Intent intent = new Intent(this, RemoteDataSyncService.class);
		// BIND_AUTO_CREATE creates the service if it is not yet running. The first load is sent
		// from onServiceConnected, not from here, because the Messenger is not available until the
		// binding completes.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * The simple message dialog needs no follow-up action here.
	 */
	@Override
	public void onSimpleMessageOKSelected() {
	}

	private void attemptDataLoad() {
		// Create and send a message to the service, using a supported 'what' value
        Message msg = new Message();
        msg.what = RemoteDataSyncService.DLOG_DATA_LOAD;
        msg.getData().putParcelable("authenticateResponse", authenticateResponse);
        msg.getData().putParcelable("authResponseToken", authResponseToken);
        msg.getData().putParcelable("driverInfo", driverInfo);
        msg.getData().putInt("daysToShow", daysToShow);

        try {
            // This needs mBoundService to be set by onServiceConnected. A RemoteException is only
            // printed, so the screen keeps showing the loading view.
            mBoundService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
	}

	private void onDataLoaded(DriverStatus driverStatus, HeaderData headerData, ArrayList<DriverLogDailyData> driverLogDailyData) {

		Intent intent = new Intent();
		intent.putExtra("driverStatus", driverStatus);
		intent.putExtra("headerData", headerData);
		intent.putParcelableArrayListExtra("driverLogDailyData", driverLogDailyData);

		// The result must be set before finish() so the data reaches the activity that started
		// this one.
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		doUnbindService();
		super.onDestroy();
	}

	private void doUnbindService() {
		if (mConnection != null){
            // Detach our existing connection.
			unbindService(mConnection);
            // Clearing the field makes a second call a no-op. Calling unbindService twice with the
            // same connection throws IllegalArgumentException.
            mConnection = null;
        }
	}

	@Override
	public void onNoNetworkConnectionOKSelected() {
        // Go back to the FinActivity
        startActivity(new Intent(this, FinActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
	}

	@Override
	public void onServerConnectionFailureCancelSelected(int loader) {
        // Go back to the FinActivity
        startActivity(new Intent(this, FinActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
	}

	@Override
	protected void onStop() {
		/**************************************************************************
		 * Even when we are leaving the activity, we are calling the super
		 * class method in order to let the activity complete its stop.
		 **************************************************************************/
		super.onStop();
	}

	@Override
	protected void onStart(){
		/*************************************************************
		 * call the super class onStart to be sure that the activity is
		 * initialized properly. Without this call, the initialization of
		 * the activity may fail
		 ************************************************************/
		super.onStart();
	}

	/*************************************************************************
	 * This method is called when the user accepts to retry the connection
	 * to the server
	 ************************************************************************/
	@Override
	public void onServerConnectionFailureTryAgainSelected(Bundle args) {
		/*****************************************************************************
		 * with the data saved in the driverInfo object,
		 * we try again to establish a connection the backend to retrieve the data
		 * If the connection to the back-end fails again, the UI will be updated
		 *****************************************************************************/
		attemptDataLoad();

	}


	@Override
	protected void onResume() {
		/*************************************************************
		 * call the super class onResume to be sure that the activity is
		 * resumed properly.
		 ************************************************************/
		super.onResume();

        //broadcast receiver to handle the completion of the data load
		//and to update the UI according to the result.
		if (dataUpdateReceiver == null)
			dataUpdateReceiver = new DataUpdateReceiver();
		IntentFilter intentFilter = new IntentFilter(
				"dorlaren.android.dlog.backend.services.DLOG_DATA_LOADED");
		// The same receiver object is registered a second time for the failure action. Both
		// registrations share one instance, so the single unregisterReceiver call in onPause
		// removes both filters.
		registerDataUpdateReceiver(intentFilter);

		intentFilter= new IntentFilter("dorlaren.android.dlog.backend.services.DLOG_DATA_LOAD_FAILED");
		registerDataUpdateReceiver(intentFilter);
	}

	private void registerDataUpdateReceiver(IntentFilter intentFilter) {
		// RECEIVER_NOT_EXPORTED exists only from API 33. On those versions the receiver accepts
		// broadcasts from this app alone, and older versions fall back to the two-argument
		// overload.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(dataUpdateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(dataUpdateReceiver, intentFilter);
		}
	}

	@Override
	protected void onPause() {
		//this is done because this is called first when switching between activities

		if (dataUpdateReceiver != null)
			unregisterReceiver(dataUpdateReceiver);
		super.onPause();
	}

	/************************************************************
	 * This method is called by Android when there are changes in the activity
	 * like a configuration change or when the system has released resources
	 * because of the low memory. In this method we must save the current status of
	 * the activity.
	 * onCreate method is called then
	 ***********************************************************/
	public void onSaveInstanceState(Bundle savedInstanceState)  {
		// The superclass saves the view hierarchy state first. The fields below are then added to
		// the same Bundle.
		super.onSaveInstanceState(savedInstanceState);


		/*************************************************************
		* Now we must save data that allows to recreate the state of the activity.
		* We will use the savedInstanceState of the activity (Bundle object)
		* to retrieve the data later in the onCreate method
 	      *************************************************************/
        savedInstanceState.putParcelable("driverInfo", driverInfo);
        savedInstanceState.putParcelable("authResponseToken", authResponseToken);
        savedInstanceState.putParcelable("authenticateResponse", authenticateResponse);
        savedInstanceState.putInt("daysToShow",daysToShow);
	}


    /******************************************************************************************************************
     * BroadcastReceiver to receive the result of the data load
     */
    private class DataUpdateReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Only the two actions registered in onResume can reach this receiver, so the action
			// is one of these two.
			if(intent.getAction().equals("dorlaren.android.dlog.backend.services.DLOG_DATA_LOADED"))
			{

                /*******************************************************************************************
                 * Remove the views from inside the  view that informs we are connecting to the server
                 ******************************************************************************************/
                ViewGroup loadingHolder = (ViewGroup)findViewById(R.id.loadingHolder);
                // The layout may lack loadingHolder, so clearing it is skipped when it is not
                // found.
                if(loadingHolder != null)
                    loadingHolder.removeAllViews();

                DriverStatus driverStatus = intent.getParcelableExtra("driverStatus");
                HeaderData headerData = intent.getParcelableExtra("headerData");
                ArrayList<DriverLogDailyData> driverLogDailyData = intent.getParcelableArrayListExtra("driverLogDailyData");

                // This finishes the activity with the loaded data as its result.
                onDataLoaded(driverStatus, headerData, driverLogDailyData);

			}else if(intent.getAction().equals("dorlaren.android.dlog.backend.services.DLOG_DATA_LOAD_FAILED")) {

                /*******************************************************************************************
                 * Remove the views from inside the  view that informs we are connecting to the server
                 ******************************************************************************************/
                ViewGroup loadingHolder = (ViewGroup)findViewById(R.id.loadingHolder);
                if(loadingHolder != null)
                    loadingHolder.removeAllViews();

                // A broadcast without an errorCode defaults to SERVER_CONNECTION_EXCEPTION and shows the
                // retry dialog. Any code other than the two cases falls to the default branch, which
                // shows no dialog and leaves the emptied loading screen in place.
                int errorCode = intent.getIntExtra("errorCode", ExceptionHandlingRemoteDataService.SERVER_CONNECTION_EXCEPTION);

                switch (errorCode){
                    case ExceptionHandlingRemoteDataService.NO_NETWORK_EXCEPTION://Connection failure due to no network connection
                        FragmentTransaction loadFailureFragmentTransaction  = getFragmentManager().beginTransaction();
                        NoNetworkConnectionFragment noNetworkConnectionFragment = new NoNetworkConnectionFragment();
                        noNetworkConnectionFragment.show(loadFailureFragmentTransaction, "noNetworkConnectionFragment");
                        break;
                    case ExceptionHandlingRemoteDataService.SERVER_CONNECTION_EXCEPTION://Connection established to server but load failed
                        FragmentTransaction serverConnectionFailureFragmentTransaction = getFragmentManager().beginTransaction();
                        ServerConnectionFailureDialogFragment serverConnectionFailureDialogFragment = new ServerConnectionFailureDialogFragment();
                        serverConnectionFailureDialogFragment.show(serverConnectionFailureFragmentTransaction, "serverConnectionFailureFragment");
                        break;
                    default:
                        break;
                }
			}
		}
    }

}
