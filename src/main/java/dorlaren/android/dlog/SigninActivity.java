/*
 * Collects driver ID, DOT number and password, and talks to RemoteDataSyncService in both
 * directions: requests go out as Messages through a Messenger obtained by binding, and results
 * come back as broadcasts caught by an inner receiver. onCreate starts the service if it is not
 * running and binds to it, while onResume and onPause register and unregister the receiver for the
 * six result actions. Each request inflates a loading view into loadingHolder, and each result
 * branch clears it before showing any dialog. A successful authentication that carries driver info
 * returns all received data to the caller as RESULT_OK and finishes.
 */
package dorlaren.android.dlog;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import java.util.ArrayList;

import dorlaren.android.dlog.backend.model.AuthResponseToken;
import dorlaren.android.dlog.backend.model.AuthenticateResponse;
import dorlaren.android.dlog.backend.model.DriverInfo;
import dorlaren.android.dlog.backend.model.DriverLogComment;
import dorlaren.android.dlog.backend.model.LoginInfo;
import dorlaren.android.dlog.backend.model.portal.capability.CapabilityManager;
import dorlaren.android.dlog.backend.services.ExceptionHandlingRemoteDataService;
import dorlaren.android.dlog.backend.services.RemoteDataSyncService;
import dorlaren.android.dlog.fragment.dialogs.NoNetworkConnectionFragment;
import dorlaren.android.dlog.fragment.dialogs.ServerConnectionFailureDialogFragment;
import dorlaren.android.dlog.fragment.dialogs.SimpleMessageDialogFragment;

/**
 * The Sign In activity collects the driver ID, DOT number and password and
 * asks RemoteDataSyncService to authenticate the user or to load a password
 * hint.  On success the authentication data is returned to the caller.
 */
public class SigninActivity extends Activity implements 
													ServerConnectionFailureDialogFragment.ServerConnectionFailureButtonListener,
													NoNetworkConnectionFragment.NoNetworkConnectionOKSelectedListener,
													SimpleMessageDialogFragment.SimpleMessageDialogButtonListener
													
{
		
	/* Receiver for data fetching events */
	private DataUpdateReceiver dataUpdateReceiver;
	/**
	 * Bound in onCreate; attemptLogin and handleHint read their text at tap time, not when the
	 * fields change.
	 */
	private EditText mDriverIDEdit;
	private EditText mDOTEdit;
	private EditText mPasswordEdit;
	
	
	  /** Messenger for communicating with service. */
    private Messenger mBoundService;
    
	/**
	 * Not final because doUnbindService sets it to null, which makes a second call skip
	 * unbindService.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // Casts to the service's LocalBinder to get its Messenger; until this runs,
	        // mBoundService is null and login and hint taps do nothing.
	        mBoundService = ((RemoteDataSyncService.LocalBinder)service).getMessenger();
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	        // The connection with the service has been unexpectedly lost.
	        mBoundService = null;
	    }
	};
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// requestWindowFeature must come before setContentView or Android throws; the icon
		// drawable can only be set after the content view exists.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.login_activity);
		
		getWindow().setFeatureDrawableResource(
                Window.FEATURE_LEFT_ICON,
                android.R.drawable.ic_dialog_alert);
        
        mDriverIDEdit = (EditText)findViewById(R.id.login_activity_driverID_edit);
        mDOTEdit = (EditText)findViewById(R.id.login_activity_dot_edit);
        mPasswordEdit = (EditText)findViewById(R.id.login_activity_password_edit);
        
		//Start the service using startService
		Intent myIntent = new Intent(this, RemoteDataSyncService.class);
		// Started explicitly as well as bound, so the service keeps running after this activity
		// unbinds in onDestroy.
		if (!RemoteDataSyncService.isRunning()) {
			startService(myIntent);
		}

		doBindService();
	}
	
	  @Override
	    protected void onDestroy() {
	    	// Unbinds before super.onDestroy so the service connection does not outlive the
	    	// activity.
	    	doUnbindService();
	        super.onDestroy();
	    }

	    /**
	     * Detaches the connection to RemoteDataSyncService, if still present.
	     */
	    private void doUnbindService() {
	        if (mConnection != null) {
	            // Detach our existing connection.
	            unbindService(mConnection);
	            mConnection = null;
	        }
	    }
	
	@Override
	public void onNoNetworkConnectionOKSelected() {
		// Both the no-network OK and the server-failure Cancel leave sign-in the same way: open
		// FinActivity with FLAG_ACTIVITY_CLEAR_TOP, which removes activities above an existing
		// instance of it, then finish this one.
		startActivity(new Intent(this, FinActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}

	
	@Override
	public void onServerConnectionFailureTryAgainSelected(Bundle args) {
		// Shows the loading view again and repeats the login with the current field contents; the
		// Bundle passed in is not read.
		LayoutInflater mInflater = LayoutInflater.from(this);
		mInflater.inflate(R.layout.loading,  (ViewGroup)findViewById(R.id.loadingHolder), true);
		attemptLogin();
	}
	
	@Override
	public void onServerConnectionFailureCancelSelected(int loader) {
		startActivity(new Intent(this, FinActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
	}
	
	/**
	 * Takes a View so it can serve as a click handler; the view itself is ignored.
	 */
	public void handleLogin(View view) {
		attemptLogin();
	}
	
	public void handleHint(View view) {
		// Only driver ID and DOT are needed for a hint; the password field is not read.
		String driverId = mDriverIDEdit.getText().toString();
		String dot = mDOTEdit.getText().toString();
        // be sure we have both Driver ID and DOT
        if (TextUtils.isEmpty(driverId) || TextUtils.isEmpty(dot)) {
            // With either field empty, a dialog says both are required and no request is sent.
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            SimpleMessageDialogFragment simpleMessageDialogFragment = new SimpleMessageDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", getString(R.string.login_activity_dot_and_driverid_required));
            simpleMessageDialogFragment.setArguments(args);
            simpleMessageDialogFragment.show(fragmentTransaction, "simpleMessageDialogFragment");
            return;
        }
		
		// Until the service is connected there is nothing to ask, so the tap does nothing.
		if (mBoundService == null) return;
		LayoutInflater mInflater = LayoutInflater.from(this);
		mInflater.inflate(R.layout.loading,  (ViewGroup)findViewById(R.id.loadingHolder), true);
		
        // The hint request carries the driver ID under "pin" and the DOT number under "dot"; the
        // answer comes back as one of the three USER_HINT broadcasts.
        Message msg = new Message();
        msg.what = RemoteDataSyncService.USER_HINT;
        Bundle args = new Bundle();
        args.putString("pin", driverId);
        args.putString("dot", dot);
        msg.setData(args);
        try {
            mBoundService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
	
	}
	/**
	 * Checks all three fields, then sends AUTHENTICATE_USER with a LoginInfo parcel under
	 * "loginInfo"; the answer arrives later as a broadcast handled by DataUpdateReceiver. For
	 * example, a blank password with driver ID and DOT filled in shows the all-fields-required
	 * message and sends nothing.
	 */
	private void attemptLogin() {
        // Store values at the time of the login attempt.
        String driverId = mDriverIDEdit.getText().toString();
        String dot = mDOTEdit.getText().toString();
        String password = mPasswordEdit.getText().toString();

        
        // be sure we have Driver ID, password and DOT
        if (TextUtils.isEmpty(driverId) || TextUtils.isEmpty(password) || TextUtils.isEmpty(dot)) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            SimpleMessageDialogFragment simpleMessageDialogFragment = new SimpleMessageDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", getString(R.string.login_activity_all_fields_required));
            simpleMessageDialogFragment.setArguments(args);
            simpleMessageDialogFragment.show(fragmentTransaction, "simpleMessageDialogFragment");
            return;
        }
        
        // Until the service is connected there is nothing to ask, so the tap does nothing.
        if (mBoundService == null) return;
        LayoutInflater mInflater = LayoutInflater.from(this);
		mInflater.inflate(R.layout.loading,  (ViewGroup)findViewById(R.id.loadingHolder), true);
		
        Message msg = new Message();
        msg.what = RemoteDataSyncService.AUTHENTICATE_USER;
        Bundle args = new Bundle();
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.setDot(dot);
        loginInfo.setDriverId(driverId);
        loginInfo.setPassword(password);
        args.putParcelable("loginInfo", loginInfo);
        msg.setData(args);
        try {
            mBoundService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
       
    }
	
	/**
	 * BIND_AUTO_CREATE creates the service if needed; onServiceConnected fills mBoundService
	 * asynchronously, so it is still null right after this call.
	 */
	private void doBindService() {
	    // Establish a connection with the service.
	    bindService(new Intent(this, RemoteDataSyncService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// One receiver instance is kept for the activity's life and re-registered on each resume,
		// so onPause passes the same object to unregisterReceiver.
		if (dataUpdateReceiver == null) dataUpdateReceiver = new DataUpdateReceiver();

        // Six actions, one for each result the service broadcasts: authenticated, failed, invalid
        // credentials, hint loaded, hint load failed and hint invalid. Because registration lasts
        // only while the activity is resumed, a result broadcast during a pause is not received.
        IntentFilter intentFilter = new IntentFilter("dorlaren.android.dlog.backend.services.USER_AUTHENTICATED_INTENT");
        registerReceiver(dataUpdateReceiver, intentFilter);
        
		IntentFilter intentFilter1 = new IntentFilter("dorlaren.android.dlog.backend.services.USER_AUTHENTICATION_FAILED_INTENT");
      registerReceiver(dataUpdateReceiver, intentFilter1);
        
		IntentFilter intentFilter2 = new IntentFilter("dorlaren.android.dlog.backend.services.USER_AUTHENTICATION_INVALID_CREDENTIALS");
      registerReceiver(dataUpdateReceiver, intentFilter2);
      
		IntentFilter intentFilter3 = new IntentFilter("dorlaren.android.dlog.backend.services.USER_HINT_LOADED");
      registerReceiver(dataUpdateReceiver, intentFilter3);      
      
		IntentFilter intentFilter4 = new IntentFilter("dorlaren.android.dlog.backend.services.USER_HINT_LOAD_FAILED");
      registerReceiver(dataUpdateReceiver, intentFilter4);
      
		IntentFilter intentFilter5 = new IntentFilter("dorlaren.android.dlog.backend.services.USER_HINT_INVALID");
      registerReceiver(dataUpdateReceiver, intentFilter5);
	}
	
	  @Override
		protected void onPause() {
			// The null check covers a pause that happens before any resume; after a resume the
			// receiver is always set and registered.
			if (dataUpdateReceiver != null) unregisterReceiver(dataUpdateReceiver);
			super.onPause();
		}
	
	/**
	 * Receiver that listens for the authentication and password hint results
	 * broadcast by RemoteDataSyncService and shows the outcome to the user.
	*/
   private class DataUpdateReceiver extends BroadcastReceiver {
	   
      @Override
      public void onReceive(Context context, Intent intent) {   
         // Dispatches on the action string; every branch first clears loadingHolder so the loading
         // view inflated by the request goes away.
         if (intent.getAction().equals("dorlaren.android.dlog.backend.services.USER_AUTHENTICATED_INTENT")) {
        	 ViewGroup holder = ((ViewGroup)findViewById(R.id.loadingHolder));
			 if (holder != null) holder.removeAllViews();
				
           // Extras are read under the same keys that onAuthenticationResult writes into the
           // result Intent.
           LoginInfo loginInfo = intent.getParcelableExtra("loginInfo");
           DriverInfo driverInfo = intent.getParcelableExtra("driverInfo");
           AuthResponseToken authResponseToken = intent.getParcelableExtra("authResponseToken");
           AuthenticateResponse authenticateResponse = intent.getParcelableExtra("authenticateResponse");
           CapabilityManager capabilityManager = intent.getParcelableExtra("capabilityManager");
           ArrayList<DriverLogComment> driverLogComments = intent.getParcelableArrayListExtra("driverLogComments");
           
           onAuthenticationResult(loginInfo, driverInfo, capabilityManager, driverLogComments, authenticateResponse, authResponseToken);
         } else if (intent.getAction().equals("dorlaren.android.dlog.backend.services.USER_AUTHENTICATION_INVALID_CREDENTIALS")) {
        	 ViewGroup holder = ((ViewGroup)findViewById(R.id.loadingHolder));
			 if (holder != null) holder.removeAllViews();
				
            // Wrong credentials show a message and leave the fields filled, so the user can
            // correct them and resubmit.
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            SimpleMessageDialogFragment simpleMessageDialogFragment = new SimpleMessageDialogFragment();
            Bundle args = new Bundle();
 
            args.putString("message", getString(R.string.login_activity_invalid_login));
           
            simpleMessageDialogFragment.setArguments(args);
            simpleMessageDialogFragment.show(fragmentTransaction, "simpleMessageDialogFragment");
  
         } else if (intent.getAction().equals("dorlaren.android.dlog.backend.services.USER_AUTHENTICATION_FAILED_INTENT")) {
        	 ViewGroup holder = ((ViewGroup)findViewById(R.id.loadingHolder));
			 if (holder != null) holder.removeAllViews();
				
         	// A missing errorCode defaults to SERVER_CONNECTION_EXCEPTION, so the retry/cancel
         	// dialog appears; any code other than the two handled cases only clears the loading
         	// view.
         	int errorCode = intent.getIntExtra("errorCode", ExceptionHandlingRemoteDataService.SERVER_CONNECTION_EXCEPTION);
         	switch (errorCode) {
         		// No network offers only OK, which leads to onNoNetworkConnectionOKSelected and
         		// leaves sign-in.
         		case ExceptionHandlingRemoteDataService.NO_NETWORK_EXCEPTION:
	             	FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
	             	NoNetworkConnectionFragment noNetworkConnectionFragment = new NoNetworkConnectionFragment();
	            	noNetworkConnectionFragment.show(fragmentTransaction, "noNetworkConnectionFragment");
	            	break;
         		// A server failure offers retry or cancel, answered by
         		// onServerConnectionFailureTryAgainSelected and
         		// onServerConnectionFailureCancelSelected.
         		case ExceptionHandlingRemoteDataService.SERVER_CONNECTION_EXCEPTION:
         			fragmentTransaction = getFragmentManager().beginTransaction();
         			ServerConnectionFailureDialogFragment serverConnectionFailureFragment = 
                                         new ServerConnectionFailureDialogFragment();
                     Bundle args = new Bundle();
                     serverConnectionFailureFragment.show(fragmentTransaction, "serverConnectionFailureFragment");
                     break;
         	}
         } else if (intent.getAction().equals("dorlaren.android.dlog.backend.services.USER_HINT_LOADED")) {
        	 ViewGroup holder = ((ViewGroup)findViewById(R.id.loadingHolder));
			 if (holder != null) holder.removeAllViews();
				
          String passwordHint = intent.getStringExtra("hint");
 			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            SimpleMessageDialogFragment simpleMessageDialogFragment = new SimpleMessageDialogFragment();
            Bundle args = new Bundle();
 
            // The message is the localized prefix, a space, then the hint; a missing extra is
            // concatenated as the text "null".
            args.putString("message", getString(R.string.login_activity_your_password_hint_is) + " " + passwordHint);
 
            simpleMessageDialogFragment.setArguments(args);
            simpleMessageDialogFragment.show(fragmentTransaction, "simpleMessageDialogFragment");
         } else if (intent.getAction().equals("dorlaren.android.dlog.backend.services.USER_HINT_INVALID")) {
        	 ViewGroup holder = ((ViewGroup)findViewById(R.id.loadingHolder));
			 if (holder != null) holder.removeAllViews();
				
 			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            SimpleMessageDialogFragment simpleMessageDialogFragment = new SimpleMessageDialogFragment();
            Bundle args = new Bundle();
 
            args.putString("message", getString(R.string.invalid_driverid_and_or_DOT));
 
            simpleMessageDialogFragment.setArguments(args);
            simpleMessageDialogFragment.show(fragmentTransaction, "simpleMessageDialogFragment");
         } else if (intent.getAction().equals("dorlaren.android.dlog.backend.services.USER_HINT_LOAD_FAILED")) {
        	 // A failed hint load only removes the loading view; no dialog is shown.
        	 ViewGroup holder = ((ViewGroup)findViewById(R.id.loadingHolder));
			 if (holder != null) holder.removeAllViews();
         }
     
      }
   }
	
   
	/**
	 * Success depends only on driverInfo being non-null. In that case every item is copied into
	 * the result Intent under the keys used in the broadcast, and the activity finishes with
	 * RESULT_OK. Otherwise a login-failed dialog is shown and the activity stays open.
	 */
	private void onAuthenticationResult(LoginInfo loginInfo, DriverInfo driverInfo, CapabilityManager capabilityManager, ArrayList<DriverLogComment> driverLogComments,	
										AuthenticateResponse authenticateResponse, AuthResponseToken authResponseToken) {
		if (driverInfo != null) {
		    Intent returnIntent = new Intent();
		    returnIntent.putExtra("authResponseToken", authResponseToken);
		    returnIntent.putExtra("loginInfo", loginInfo);
    		returnIntent.putExtra("driverInfo", driverInfo);
    		returnIntent.putExtra("authenticateResponse", authenticateResponse);
    		returnIntent.putExtra("capabilityManager", capabilityManager);
    		returnIntent.putParcelableArrayListExtra("driverLogComments", driverLogComments);
		    setResult(Activity.RESULT_OK, returnIntent);
		    finish();
		} else {
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            SimpleMessageDialogFragment simpleMessageDialogFragment = new SimpleMessageDialogFragment();
            Bundle args = new Bundle();
 
            args.putString("message", getString(R.string.login_activity_Login_failed));
          
            simpleMessageDialogFragment.setArguments(args);
            simpleMessageDialogFragment.show(fragmentTransaction, "simpleMessageDialogFragment");
  
		}
	}


	/**
	 * Called when OK is tapped on a simple message dialog; no dialog here needs a follow-up, so
	 * the activity stays as it is.
	 */
	@Override
	public void onSimpleMessageOKSelected() {
		// do nothing right now
	}


}
