/*
 * Background job that asks the portal to fax a driver log to a given number, then reports to
 * RemoteDataSyncService through driverLogFaxed or driverLogFaxFailed.
 */
package dorlaren.android.dlog.backend.services;

import android.content.Context;
import android.net.Uri;

import dorlaren.android.dlog.backend.remote.NetworkNotConnectedException;

public class FaxLogService extends ExceptionHandlingRemoteDataService implements Runnable {
	protected RemoteDataSyncService remoteDataSyncService;
	protected String authkey;
	protected String faxNumber;
	
	public FaxLogService(Context context, String authkey, String faxNumber, RemoteDataSyncService remoteDataSyncService) {
		super(context);
		this.authkey = authkey;
		this.faxNumber = faxNumber;
		this.remoteDataSyncService = remoteDataSyncService;
	}

	public void run() {
		// Cleared first so a reused instance does not report a stale failure.
		this.setError(null);
		this.requestDriverLogFax();
		if (this.getError() == null) {
			remoteDataSyncService.driverLogFaxed();
		} else {
			remoteDataSyncService.driverLogFaxFailed(this.getError());
		}
	}
	
	protected void requestDriverLogFax() {
		if (this.networkIsConnected()) {
			try {
				maybeSetCookieManager();
				Uri.Builder uriBuilder = Uri.parse(FAX_DRIVER_LOG).buildUpon();
				uriBuilder.appendQueryParameter("number", faxNumber);
				uriBuilder.appendQueryParameter("authkey", authkey);
				@SuppressWarnings("unused")
				String jsonData = super.internalExecute(uriBuilder.build().toString());
			} catch (Exception e) {
				this.setError(e);
			}
		} else {
			// No request is attempted without a network, and the failure callback receives this
			// exception.
			this.setError(new NetworkNotConnectedException("No network connection available."));
		}
	}
}
