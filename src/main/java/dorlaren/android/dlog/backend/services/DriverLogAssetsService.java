package dorlaren.android.dlog.backend.services;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

import dorlaren.android.dlog.backend.model.Asset;

/**
 * Loads the assets of a company location and reports the result to remoteDataSyncService on the
 * thread that runs it.
 */
public class DriverLogAssetsService extends CommonDriverLogDataService implements Runnable {

	protected RemoteDataSyncService remoteDataSyncService;

	public DriverLogAssetsService(Context context, Map<String, String> parameters, RemoteDataSyncService remoteDataSyncService) {
		super(context, parameters);
		this.remoteDataSyncService = remoteDataSyncService;
	}

	@Override
	public void run() {
		// Cleared first so a reused instance does not report an earlier failure.
		setError(null);
		ArrayList<Asset> assets = (ArrayList<Asset>) loadDataArrayFromServer();
		if (getError() == null) {
			// If no errors, send back a success response
			remoteDataSyncService.driverLogAssetsLoaded(assets);
		} else {
			// If errors, send back an error response
			remoteDataSyncService.driverLogAssetsLoadFailed(getError());
		}
	}

	@Override
	protected String[] getTokens() {
		return new String[]{"authkey", "companyLocationID"};
	}

	@Override
	protected String getBaseURI() {
		return DRIVER_LOG_ASSETS_URI;
	}

	/**
	 * The target class should be defined for the service. This is what will be
	 * return from the portal.
	 */
	protected Class getTargetClass() {
		return Asset[].class;
	}
}
