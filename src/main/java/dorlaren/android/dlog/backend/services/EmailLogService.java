package dorlaren.android.dlog.backend.services;

import android.content.Context;
import android.net.Uri;

import dorlaren.android.dlog.backend.model.DriverInfo;
import dorlaren.android.dlog.backend.remote.NetworkNotConnectedException;

/**
 * Asks the server to email the driver log to the given address.
 *
 */
public class EmailLogService extends ExceptionHandlingRemoteDataService implements Runnable {

	protected String authkey;
	protected String emailAddress;
	protected RemoteDataSyncService remoteDataSyncService;

	public EmailLogService(Context context, String authkey, String emailAddress, RemoteDataSyncService remoteDataSyncService) {
		super(context);
		this.authkey = authkey;
		this.emailAddress = emailAddress;
		this.remoteDataSyncService = remoteDataSyncService;
	}

	@Override
	public void run() {
		// Cleared first so only this attempt's outcome is reported.
		setError(null);
		requestDriverLogEmail();
		if (getError() == null) {
			// If no errors, send back a success response
			remoteDataSyncService.driverLogEmailed();
		} else {
			// If errors, send back an error response
			remoteDataSyncService.driverLogEmailFailed(getError());
		}
	}


    /**
     * Success means internalExecute returned without throwing; the response body is not read here.
     */
    protected DriverInfo requestDriverLogEmail() {
		DriverInfo driverInfo = null;
		boolean networkIsConnected = networkIsConnected();
		if (networkIsConnected) {
			try {
				maybeSetCookieManager();
				Uri.Builder uriBuilder = Uri.parse(EMAIL_DRIVER_LOG).buildUpon();
				// Uri.Builder percent-encodes the address, so characters such as "@" and "+" are
				// sent intact.
				uriBuilder.appendQueryParameter("address", emailAddress);
				uriBuilder.appendQueryParameter("authkey", authkey);
				internalExecute(uriBuilder.build().toString());
			} catch (Exception e) {
				setError(e);
			}
		} else {
			// Offline is reported as a failure, as in the PDF downloads.
			setError(new NetworkNotConnectedException("No network connection available."));
		}

		return driverInfo;
	}




}
