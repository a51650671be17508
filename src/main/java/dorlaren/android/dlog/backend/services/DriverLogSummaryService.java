package dorlaren.android.dlog.backend.services;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

import dorlaren.android.dlog.backend.model.DriverLogSummaryModel;

/**
 * Loads per-driver log summaries for a date range and reports them to remoteDataSyncService.
 */
public class DriverLogSummaryService extends CommonDriverLogDataService implements Runnable {

	protected RemoteDataSyncService remoteDataSyncService;

	public DriverLogSummaryService(Context context, Map<String, String> parameters, RemoteDataSyncService remoteDataSyncService) {
		super(context, parameters);
		this.remoteDataSyncService = remoteDataSyncService;
	}

	@Override
	public void run() {
		setError(null);
		// The timing covers the network check, request and JSON mapping, and is reported even when
		// the load failed.
		long start = System.currentTimeMillis();
		ArrayList<DriverLogSummaryModel> driverLogSummary = (ArrayList<DriverLogSummaryModel>) loadDataArrayFromServer();
		trackerTiming(remoteDataSyncService, "driverSummaryData", parms.get("companyLocationID"), parms.get("driverId"),
				System.currentTimeMillis() - start);
		if (getError() == null) {
			// If no errors, send back a success response
			remoteDataSyncService.driverSummaryLoaded(driverLogSummary);
		} else {
			// If errors, send back an error response
			remoteDataSyncService.driverSummaryLoadFailed(getError());
		}
	}

	@Override
	protected String[] getTokens() {
		// Every name needs a value in parms; the order here sets the query parameter order.
		return new String[]{"authkey", "companyLocationID", "driverId", "cdl", "startDate", "endDate", "clientTimezone"};
	}

	@Override
	protected String getBaseURI() {
		return DRIVER_LOG_SUMMARY_URI;
	}

	/**
	 * The target class should be defined for the service. This is what will be
	 * return from the portal.
	 */
	protected Class getTargetClass() {
		return DriverLogSummaryModel[].class;
	}
}
