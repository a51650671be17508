/*
 * Retrieves the driver's events as a list: the base class's array loader is used with
 * DriverEvent[] as the declared target class. run() clears the previous error before casting that
 * result to a list.
 */
package dorlaren.android.dlog.backend.services.dlogData.dailydata.services;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

import dorlaren.android.dlog.backend.model.DriverEvent;
import dorlaren.android.dlog.backend.services.CommonDriverLogDataService;

public class DriverLogService extends CommonDriverLogDataService {

	public DriverLogService(Context context,
			Map<String, String> parameters) {
		super(context, parameters);
	}
	
	/**
	 * The suppression covers the unchecked cast to ArrayList<DriverEvent>. Element types are not
	 * checked at runtime, so a wrong element would fail only when read.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ArrayList<DriverEvent> run() {
		setError(null);
		return (ArrayList<DriverEvent>) loadDataArrayFromServer();
	}

	@Override
	protected String[] getTokens() {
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
		return DRIVER_LOG_URI;
	}

	@Override
	protected Class getTargetClass() {
		return DriverEvent[].class;
	}

}
