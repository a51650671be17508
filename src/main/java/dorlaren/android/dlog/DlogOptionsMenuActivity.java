/*
 * Builds the options menu shared by the driver-log activities and turns each menu choice into a
 * request to the bound sync service. Each request (refresh, PDF export, manual download, email,
 * fax, log-off) goes out as a Message through mBoundService, and most results return as broadcasts
 * handled by MenuActionUpdateReceiver. The receiver clears the loading placeholder, opens a
 * downloaded PDF, reports failures to the analytics tracker, or passes a text to MyHandler, which
 * shows it in a message dialog. The receiver is registered in onResume and unregistered in
 * onPause, so results arriving while the activity is paused are not handled here. Subclasses
 * supply the data refresh, resize and log-off behaviour through the abstract methods.
 */
package dorlaren.android.dlog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dorlaren.android.dlog.backend.model.AuthResponseToken;
import dorlaren.android.dlog.backend.model.AuthenticateResponse;
import dorlaren.android.dlog.backend.model.DriverInfo;
import dorlaren.android.dlog.backend.model.DriverLogComment;
import dorlaren.android.dlog.backend.model.DriverLogDailyData;
import dorlaren.android.dlog.backend.model.DriverStatus;
import dorlaren.android.dlog.backend.model.HeaderData;
import dorlaren.android.dlog.backend.model.LoginInfo;
import dorlaren.android.dlog.backend.model.portal.capability.Capability;
import dorlaren.android.dlog.backend.model.portal.capability.CapabilityManager;
import dorlaren.android.dlog.backend.services.RemoteDataSyncService;
import dorlaren.android.dlog.fragment.dialogs.EmailLogDialogFragment;
import dorlaren.android.dlog.fragment.dialogs.FaxLogDialogFragment;
import dorlaren.android.dlog.fragment.dialogs.SimpleMessageDialogFragment;

public abstract class DlogOptionsMenuActivity extends Activity implements EmailLogDialogFragment.EmailLogListener, FaxLogDialogFragment.FaxLogListener,
		SimpleMessageDialogFragment.SimpleMessageDialogButtonListener {

	/**
	 * Request code for the settings screen, matched in onActivityResult together with RESULT_OK.
	 */
	protected static final int ACTIVITY_SETTINGS = 5;
	/**
	 * One request code per storage-gated menu action, passed to requestPermissions so a permission
	 * result can be matched to plain export, export with violations, or the manual download.
	 */
	protected static final int STORAGE_PERMISSION_CHECK_FOR_EXPORT_AS_PDF  = 10;
	protected static final int STORAGE_PERMISSION_CHECK_FOR_EXPORT_AS_PDF_WITH_VIOLATIONS = 11;
	protected static final int STORAGE_PERMISSION_CHECK_FOR_MANUAL_DOWNLOAD = 12;

	/**
	 * Always this activity, set in onCreate; used as the inflater context for the loading view.
	 */
	protected Activity context;

	protected AuthenticateResponse authenticateResponse;
	protected DriverInfo driverInfo;
	protected HeaderData headerData;
	protected AuthResponseToken authResponseToken;
	protected CapabilityManager capabilityManager;
	protected DriverStatus driverStatus;

	protected ArrayList<DriverLogComment> driverLogComments = new ArrayList<>();
	protected ArrayList<DriverLogDailyData> driverLogDailyData = new ArrayList<>();
	/**
	 * Sent as-is with each PDF export; this class changes it only when the settings screen reports
	 * a change to days-to-show.
	 */
	protected int daysToShow = -1;

	/**
	 * Every service request goes through send on this Messenger; this class never assigns it, so a
	 * subclass must bind it before any menu action or dialog callback runs.
	 */
	protected Messenger mBoundService;
	/**
	 * Lets broadcast handling show a dialog later by posting a message with what == 1.
	 */
	protected Handler handler = new MyHandler(this);
	private MenuActionUpdateReceiver menuActionUpdateReceiver;

	protected LoginInfo loginInfo;

	/**
	 * Called with null from the refresh menu item; a non-null value is the number of days.
	 */
	abstract void refreshData(Integer days);

	/**
	 * Called after settings change days-to-show, with the value just read from preferences.
	 */
	abstract void resizeData(Integer days);

	abstract void closeDownTheApp();

	/**
	 * Called once the service broadcasts that log-off completed.
	 */
	abstract void logoffTheApp();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		// capabilityManager is set only from saved state here; on a first launch it stays null,
		// which gives the reduced menu.
		if(savedInstanceState != null) {
			capabilityManager = savedInstanceState.getParcelable("capabilityManager");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();

		// With capabilities known, the violations capability selects which menu resource is
		// inflated.
		if(capabilityManager != null) {
			if(capabilityManager.hasCapability(Capability.DLOG_SHOW_VIOLATIONS))
				inflater.inflate(R.menu.main_menu, menu);
			else
				inflater.inflate(R.menu.main_menu_no_violations, menu);

			// Email and fax entries are trimmed by capability: neither removes all three, fax-only
			// removes the combined entry and the separate email entry, email-only removes the
			// combined entry and the separate fax entry.
			if(!capabilityManager.hasCapability(Capability.DLOG_CAN_FAX) && !capabilityManager.hasCapability(Capability.DLOG_CAN_EMAIL)) {
				menu.removeItem(R.id.email_fax_log);
				menu.removeItem(R.id.email_log_2);
				menu.removeItem(R.id.fax_log_2);
			}
			else if (!capabilityManager.hasCapability(Capability.DLOG_CAN_FAX)) {
				menu.removeItem(R.id.email_fax_log);
				menu.removeItem(R.id.fax_log_2);
			}
			else if (!capabilityManager.hasCapability(Capability.DLOG_CAN_EMAIL)) {
				menu.removeItem(R.id.email_fax_log);
				menu.removeItem(R.id.email_log_2);
			}
			else {
				// Both capabilities: keep the combined email/fax entry only
				menu.removeItem(R.id.email_log_2);
				menu.removeItem(R.id.fax_log_2);
			}
		}
		else {
			// Without capabilities, fall back to the menu without violations and drop every email
			// and fax entry.
			inflater.inflate(R.menu.main_menu_no_violations, menu);
			menu.removeItem(R.id.email_fax_log);
			menu.removeItem(R.id.email_log_2);
			menu.removeItem(R.id.fax_log_2);
		}

		return true;
	}

	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton("OK", okListener)
			.setNegativeButton("Cancel", null)
			.create()
			.show();
	}

	/**
	 * Adds the permission to the list whenever it is not yet granted; returns false only when it
	 * is missing and no rationale should be shown, true otherwise.
	 */
	private boolean addPermission(List<String> permissionsList, String permission) {
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(permission);
			// Check for Rationale Option
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
				return false;
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch(item.getItemId()) {
			case R.id.refresh:
				refreshData(null);
				return true;
			case R.id.export_as_pdf: {
				List<String> permissionsNeeded = new ArrayList<>();
				final List<String> permissionsList = new ArrayList<>();
				// Storage permissions gate the export; both write and read are checked and any
				// missing ones are requested in one call.
				if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
					permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if (!addPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE))
					permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);

				// If anything is missing the export is not started here; the request code
				// identifies this action when the permission result arrives.
				if (permissionsList.size() > 0) {
					ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]),
							STORAGE_PERMISSION_CHECK_FOR_EXPORT_AS_PDF);
					return true;
				}
				else
					exportAsPdf(true);

				return true;
			}
			case R.id.export_as_pdf_with_violations: {
				List<String> permissionsNeeded = new ArrayList<>();
				final List<String> permissionsList = new ArrayList<>();
				if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
					permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if (!addPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE))
					permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);

				if (permissionsList.size() > 0) {
					ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]),
							STORAGE_PERMISSION_CHECK_FOR_EXPORT_AS_PDF_WITH_VIOLATIONS);
					return true;
				}
				else
					exportAsPdf(false);

				return true;
			}
			case R.id.email_log:
				trackerEvent("menu", "email_log", null, null);
				// The email dialog collects the address and calls back into emailLog.
				FragmentTransaction ft = getFragmentManager().beginTransaction();

				EmailLogDialogFragment emailLogDialogFragment = new EmailLogDialogFragment();
				emailLogDialogFragment.show(ft, "emailLogDialogFragment");
				return true;
			case R.id.fax_log:
				trackerEvent("menu", "fax_log", null, null);
				ft = getFragmentManager().beginTransaction();

				// The fax dialog collects the number and calls back into faxLog.
				FaxLogDialogFragment faxLogDialogFragment = new FaxLogDialogFragment();
				faxLogDialogFragment.show(ft, "faxLogDialogFragment");
				return true;
			case R.id.settings:
				trackerEvent("menu", "settings", null, null);
				Intent settingsIntent = new Intent(this, SettingsActivity.class);
				// Started for a result so onActivityResult can pick up a changed days-to-show
				// setting.
				startActivityForResult(settingsIntent, ACTIVITY_SETTINGS);
				return true;
			case R.id.help: {
				List<String> permissionsNeeded = new ArrayList<>();
				final List<String> permissionsList = new ArrayList<>();
				if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
					permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if (!addPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE))
					permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);

				if (permissionsList.size() > 0) {
					ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]),
							STORAGE_PERMISSION_CHECK_FOR_MANUAL_DOWNLOAD);
					return true;
				}
				else
					viewManual();

				return true;
			}
			case R.id.log_off:
				// Only sends the request; the outcome arrives as a log-off completed or failed
				// broadcast.
				Message msg = new Message();
				msg.what = RemoteDataSyncService.LOG_USER_OFF;
				try {
					mBoundService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	protected void exportAsPdf(boolean hideViolations) {
		// Shows the loading view inside loadingHolder; the receiver removes it with removeAllViews
		// when a download result arrives.
		LayoutInflater.from(context).inflate(R.layout.loading, (ViewGroup) findViewById(R.id.loadingHolder), true);

		Message msg = new Message();
		msg.what = RemoteDataSyncService.DRIVER_LOG_PDF_DOWNLOAD;
		Bundle args = new Bundle();
		// The service receives the authentication data, header data, day count and the violations
		// flag under these keys.
		args.putParcelable("authResponseToken", authResponseToken);
		args.putParcelable("authenticateResponse", authenticateResponse);
		args.putParcelable("headerData", headerData);
		args.putInt("daysToShow", daysToShow);
		args.putBoolean("hideViolations", hideViolations);
		msg.setData(args);
		try {
			mBoundService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		// The analytics action records which of the two export items was chosen.
		if(hideViolations)
			trackerEvent("menu", "export_as_pdf", null, null);
		else
			trackerEvent("menu", "export_as_pdf_with_violations", null, null);
	}

	protected void viewManual() {
		LayoutInflater.from(context).inflate(R.layout.loading, (ViewGroup) findViewById(R.id.loadingHolder), true);
		Message msg = new Message();
		Bundle args = new Bundle();
		args.putParcelable("authResponseToken", authResponseToken);
		args.putParcelable("authenticateResponse", authenticateResponse);
		// The attachment id is fixed, so this always requests the same file, asked for as an
		// attachment.
		args.putLong("fileAttachmentId", 162762L);
		args.putBoolean("asAttachment", true);
		msg.setData(args);
		msg.what = RemoteDataSyncService.DRIVER_LOG_FILE_ATTACHMENT_PDF_DOWNLOAD;

		try {
			mBoundService.send(msg);
		}
		catch(RemoteException re) {
			re.printStackTrace();
		}

		trackerEvent("menu", "view_manual_pdf", null, null);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Pairs with the restore in onCreate so the capability-based menu survives recreation.
		savedInstanceState.putParcelable("capabilityManager", capabilityManager);
	}

	@Override
	public void emailLog(String emailAddress) {
		Message msg = new Message();
		msg.what = RemoteDataSyncService.EMAIL_DRIVER_LOG;
		Bundle args = new Bundle();
		args.putParcelable("authResponseToken", authResponseToken);
		args.putString("emailAddress", emailAddress);
		msg.setData(args);
		try {
			mBoundService.send(msg);
		} catch (RemoteException e) {
			// A failed send is not shown to the user; it is only reported as a non-fatal
			// exception.
			final MyApp application = (MyApp)getApplication();
			final Tracker t = application.getTracker();
			t.send(new HitBuilders.ExceptionBuilder()
					.setDescription("DlogOptionsMenuActivity:emailLog")
					.setFatal(false)
					.build());
		}
	}

	@Override
	public void faxLog(String faxNumber) {
		Message msg = new Message();
		msg.what = RemoteDataSyncService.FAX_DRIVER_LOG;
		Bundle args = new Bundle();
		args.putParcelable("authResponseToken", authResponseToken);
		args.putString("faxNumber", faxNumber);
		msg.setData(args);
		try {
			mBoundService.send(msg);
		} catch (RemoteException e) {
			final MyApp application = (MyApp)getApplication();
			final Tracker t = application.getTracker();
			t.send(new HitBuilders.ExceptionBuilder()
					.setDescription("DlogOptionsMenuActivity:faxLog")
					.setFatal(false)
					.build());
		}
	}

	@Override
	public void onSimpleMessageOKSelected() {

	}

	/**
	 * Static, holding the activity passed in rather than an implicit outer reference, so it can
	 * open a dialog in that activity when its message is handled.
	 */
	private static class MyHandler extends Handler
	{
		private Activity activity;

		public MyHandler(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// Only what == 1 is handled; the text under "message" becomes the dialog's argument
			// and other codes are ignored.
			if (msg.what == 1) {
				FragmentTransaction ft = activity.getFragmentManager().beginTransaction();

				SimpleMessageDialogFragment simpleMessageDialogFragment = new SimpleMessageDialogFragment();
				Bundle args = new Bundle();
				args.putString("message", msg.getData().getString("message"));
				simpleMessageDialogFragment.setArguments(args);

				ft.add(simpleMessageDialogFragment, "simpleMessageDialogFragment");

				// Allows the commit even if the activity state has already been saved, instead of
				// throwing; in that case the dialog may not be restored.
				ft.commitAllowingStateLoss();
			}
		}
	};

	protected void createAndRegisterMenuUpdateIntentReceiver() {
		// Reuses an existing receiver object; onPause and onDestroy null the field, so after a
		// pause a new one is made.
		if (menuActionUpdateReceiver == null)
			menuActionUpdateReceiver = new MenuActionUpdateReceiver();

		// The same receiver is registered once per action, fifteen in all; the first five
		// (authentication, data refresh and summary results) have no branch in onReceive, so they
		// have no effect here.
		IntentFilter intentFilter = new IntentFilter("dorlaren.android.dlog.backend.services.USER_AUTHENTICATED_INTENT");
		registerReceiver(menuActionUpdateReceiver, intentFilter);
		intentFilter = new IntentFilter("dorlaren.android.dlog.backend.services.DLOG_DATA_REFRESHED");
		registerReceiver(menuActionUpdateReceiver, intentFilter);
		intentFilter = new IntentFilter("dorlaren.android.dlog.backend.services.DLOG_DATA_REFRESH_FAILED");
		registerReceiver(menuActionUpdateReceiver, intentFilter);
		intentFilter = new IntentFilter("dorlaren.android.dlog.backend.services.DLOG_SUMMARY_LOADED");
		registerReceiver(menuActionUpdateReceiver, intentFilter);
		intentFilter = new IntentFilter("dorlaren.android.dlog.backend.services.DLOG_SUMMARY_LOAD_FAILED");
		registerReceiver(menuActionUpdateReceiver, intentFilter);
		intentFilter = new IntentFilter("dorlaren.android.dlog.backend.services.DRIVER_LOG_PDF_DOWNLOADED");
		registerReceiver(menuActionUpdateReceiver, intentFilter);
		intentFilter = new IntentFilter("dorlaren.android.dlog.backend.services.DRIVER_LOG_PDF_DOWNLOAD_FAILED");
		registerReceiver(menuActionUpdateReceiver, intentFilter);
		intentFilter = new IntentFilter("dorlaren.android.dlog.backend.services.EMAIL_DRIVER_LOG_COMPLETED");
		registerReceiver(menuActionUpdateReceiver, intentFilter);
		intentFilter = new IntentFilter("dorlaren.android.dlog.backend.services.EMAIL_DRIVER_LOG_FAILED");
		registerReceiver(menuActionUpdateReceiver, intentFilter);
		intentFilter = new IntentFilter("dorlaren.android.dlog.backend.services.FAX_DRIVER_LOG_COMPLETED");
		registerReceiver(menuActionUpdateReceiver, intentFilter);
		intentFilter = new IntentFilter("dorlaren.android.dlog.backend.services.FAX_DRIVER_LOG_FAILED");
		registerReceiver(menuActionUpdateReceiver, intentFilter);
		intentFilter = new IntentFilter("dorlaren.android.dlog.backend.services.LOG_USER_OFF_COMPLETED");
		registerReceiver(menuActionUpdateReceiver, intentFilter);
		intentFilter = new IntentFilter("dorlaren.android.dlog.backend.services.LOG_USER_OFF_FAILED");
		registerReceiver(menuActionUpdateReceiver, intentFilter);
		intentFilter = new IntentFilter("dorlaren.android.dlog.backend.services.DRIVER_LOG_FILE_ATTACHMENT_PDF_DOWNLOADED");
		registerReceiver(menuActionUpdateReceiver, intentFilter);
		intentFilter = new IntentFilter("dorlaren.android.dlog.backend.services.DRIVER_LOG_FILE_ATTACHMENT_PDF_DOWNLOAD_FAILED");
		registerReceiver(menuActionUpdateReceiver, intentFilter);
	}

	protected class MenuActionUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Actions are matched in sequence with equals; an action with no branch does nothing.
			if (intent.getAction().equals("dorlaren.android.dlog.backend.services.DRIVER_LOG_PDF_DOWNLOADED")) {
				// The loading view is cleared before opening the file; the null check covers
				// layouts without a loadingHolder.
				final ViewGroup viewGroup = (ViewGroup) findViewById(R.id.loadingHolder);
				if(viewGroup != null)
					viewGroup.removeAllViews();

				String fileName = intent.getStringExtra("fileName");
				// The service supplies the local file path under "fileName"; it is wrapped in a
				// file URI and handed to any viewer for the PDF MIME type.
				Uri path = Uri.fromFile(new File(fileName));
				Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
				pdfIntent.setDataAndType(path, "application/pdf");
				pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				startActivity(pdfIntent);
			}
			else if (intent.getAction().equals("dorlaren.android.dlog.backend.services.DRIVER_LOG_PDF_DOWNLOAD_FAILED")) {
				final ViewGroup viewGroup = (ViewGroup) findViewById(R.id.loadingHolder);
				if(viewGroup != null)
					viewGroup.removeAllViews();

				final MyApp application = (MyApp)getApplication();
				final Tracker t = application.getTracker();
				t.send(new HitBuilders.ExceptionBuilder()
						.setDescription("DlogOptionsMenuActivity:RemoteDataSyncService.DRIVER_LOG_PDF_DOWNLOAD_FAILED")
						.setFatal(false)
						.build());
			}
			else if (intent.getAction().equals("dorlaren.android.dlog.backend.services.EMAIL_DRIVER_LOG_COMPLETED")) {
				final ViewGroup viewGroup = (ViewGroup) findViewById(R.id.loadingHolder);
				if(viewGroup != null)
					viewGroup.removeAllViews();

				// Success is shown through the handler with what == 1, which MyHandler turns into
				// a message dialog.
				Message msg = new Message();
				msg.what = 1;
				Bundle data = new Bundle();
				data.putString("message", getString(R.string.your_log_has_been_emailed_message));
				msg.setData(data);

				handler.sendMessage(msg);
			}
			else if (intent.getAction().equals("dorlaren.android.dlog.backend.services.EMAIL_DRIVER_LOG_FAILED")) {
				final ViewGroup viewGroup = (ViewGroup) findViewById(R.id.loadingHolder);
				if(viewGroup != null)
					viewGroup.removeAllViews();

				final MyApp application = (MyApp)getApplication();
				final Tracker t = application.getTracker();
				t.send(new HitBuilders.ExceptionBuilder()
						.setDescription("DlogOptionsMenuActivity:RemoteDataSyncService.EMAIL_DRIVER_LOG_FAILED")
						.setFatal(false)
						.build());
			}
			else if (intent.getAction().equals("dorlaren.android.dlog.backend.services.FAX_DRIVER_LOG_COMPLETED")) {
				final ViewGroup viewGroup = (ViewGroup) findViewById(R.id.loadingHolder);
				if(viewGroup != null)
					viewGroup.removeAllViews();

				Message msg = new Message();
				msg.what = 1;
				Bundle data = new Bundle();
				data.putString("message", getString(R.string.your_log_has_been_faxed_message));
				msg.setData(data);

				handler.sendMessage(msg);
			}
			else if (intent.getAction().equals("dorlaren.android.dlog.backend.services.FAX_DRIVER_LOG_FAILED")) {
				final ViewGroup viewGroup = (ViewGroup) findViewById(R.id.loadingHolder);
				if(viewGroup != null)
					viewGroup.removeAllViews();

				final MyApp application = (MyApp)getApplication();
				final Tracker t = application.getTracker();
				t.send(new HitBuilders.ExceptionBuilder()
						.setDescription("DlogOptionsMenuActivity:RemoteDataSyncService.FAX_DRIVER_LOG_FAILED")
						.setFatal(false)
						.build());
			}
			else if (intent.getAction().equals("dorlaren.android.dlog.backend.services.LOG_USER_OFF_COMPLETED")) {
				// Log-off succeeded on the service side; the subclass decides how the app leaves.
				logoffTheApp();
			}
			else if (intent.getAction().equals("dorlaren.android.dlog.backend.services.LOG_USER_OFF_FAILED")) {
				// No loading view is cleared here, since the log-off request never inflated one;
				// only an error dialog is shown.
				Message msg = new Message();
				msg.what = 1;
				Bundle data = new Bundle();
				data.putString("message", getString(R.string.error_logging_off_message));
				msg.setData(data);

				handler.sendMessage(msg);
			}
			else if (intent.getAction().equals("dorlaren.android.dlog.backend.services.DRIVER_LOG_FILE_ATTACHMENT_PDF_DOWNLOADED")) {
				final ViewGroup viewGroup = (ViewGroup) findViewById(R.id.loadingHolder);
				if(viewGroup != null)
					viewGroup.removeAllViews();

				String fileName = intent.getStringExtra("fileName");
				Uri path = Uri.fromFile(new File(fileName));
				Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
				pdfIntent.setDataAndType(path, "application/pdf");
				pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				startActivity(pdfIntent);
			}
			else if (intent.getAction().equals("dorlaren.android.dlog.backend.services.DRIVER_LOG_FILE_ATTACHMENT_PDF_DOWNLOAD_FAILED")) {
				final ViewGroup viewGroup = (ViewGroup) findViewById(R.id.loadingHolder);
				if(viewGroup != null)
					viewGroup.removeAllViews();

				final MyApp application = (MyApp)getApplication();
				final Tracker t = application.getTracker();
				t.send(new HitBuilders.ExceptionBuilder()
						.setDescription("DlogOptionsMenuActivity:RemoteDataSyncService.DRIVER_LOG_FILE_ATTACHMENT_PDF_DOWNLOAD_FAILED")
						.setFatal(false)
						.build());
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters only if onPause has not already done so, since unregistering a receiver that
		// is not registered throws.
		if (menuActionUpdateReceiver != null) {
			unregisterReceiver(menuActionUpdateReceiver);
			menuActionUpdateReceiver = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registering on every resume pairs with the unregister in onPause, so broadcasts are
		// handled only while the activity is in the foreground.
		createAndRegisterMenuUpdateIntentReceiver();
	}

	@Override
	protected void onPause() {
		// Nulling the field keeps onDestroy from unregistering the same receiver a second time.
		if (menuActionUpdateReceiver != null) {
			unregisterReceiver(menuActionUpdateReceiver);
			menuActionUpdateReceiver = null;
		}

		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Only a confirmed return from the settings screen is considered, and only when it flags
		// that days-to-show changed.
		if(requestCode == ACTIVITY_SETTINGS && resultCode == RESULT_OK) {
			final boolean daysToShowChanged = intent.getBooleanExtra("daysToShowChanged", false);
			if(daysToShowChanged) {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
				// Falls back to 8 days when the preference has never been stored; for example,
				// with no stored value resizeData receives 8.
				daysToShow = sharedPref.getInt(getString(R.string.prefs_days_to_show), 8);
				resizeData(daysToShow);
			}
		}
	}

	/**
	 * Sends an analytics event with the given category and action through the application's shared
	 * tracker.
	 */
	protected void trackerEvent(String category, String action, String label, Long value) {
		final MyApp application = (MyApp)getApplication();
		final Tracker t = application.getTracker();
		final HitBuilders.EventBuilder tb = new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action);
		// Label and value are optional and are set only when non-null, so callers pass null to
		// omit them.
		if(label != null)
			tb.setLabel(label);
		if(value != null)
			tb.setValue(value);
		t.send(tb.build());
	}
}
