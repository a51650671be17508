/*
 * Loads a DriverLogData object by plugging this endpoint, its token names and its target class
 * into the loading logic inherited from CommonDriverLogDataService. run() resets the error first
 * so a stale one is not reported.
 */
package dorlaren.android.dlog.backend.services.dlogData.dailydata.services;

import android.content.Context;

import java.util.Map;

import dorlaren.android.dlog.backend.model.DriverLogData;
import dorlaren.android.dlog.backend.services.CommonDriverLogDataService;

public class DriverLogDataService extends CommonDriverLogDataService {

	public DriverLogDataService(Context context,
			Map<String, String> parameters) {
		super(context, parameters);
	}
	
	public DriverLogData run() {
		setError(null);
		return (DriverLogData) loadDataFromServer();
	}

	@Override
	protected String[] getTokens() {
		// Both capitalisations of the company location key are listed, alongside the date-range
		// and edit-display keys.
		return new String[] {
				                "authkey",
								"companyLocationID",
								"companyLocationId",
								"driverId",
								"cdl",
								"startDate",
								"endDate",
								"locationId",
								"showEdits",
								"clientTimezone"
							};
	}

	@Override
	protected String getBaseURI() {
		return DRIVER_LOG_DATA_URI;
	}

	@Override
	protected Class getTargetClass() {
		return DriverLogData.class;
	}

}
