/*
 * Fetches the driver's approved-all-edits record through the shared driver-log base class. This
 * class supplies only the parameter token names, the endpoint URI and the target model class, and
 * run() clears any earlier error before loading.
 */
package dorlaren.android.dlog.backend.services.dlogData.dailydata.services;

import android.content.Context;

import java.util.Map;

import dorlaren.android.dlog.backend.model.DriverApprovedAllEdits;
import dorlaren.android.dlog.backend.services.CommonDriverLogDataService;

public class DriverApprovedAllEditsService extends CommonDriverLogDataService {

	public DriverApprovedAllEditsService(Context context,
			Map<String, String> parameters) {
		super(context, parameters);
	}
	
	public DriverApprovedAllEdits run() {
		setError(null);
		// The cast relies on getTargetClass naming DriverApprovedAllEdits; if the loaded object
		// has another type the cast throws ClassCastException.
		return (DriverApprovedAllEdits) loadDataFromServer();
	}

	@Override
	protected String[] getTokens() {
		return new String[] {
				                "authkey",
								"companyLocationID",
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
		return DRIVER_APPROVED_ALL_EDITS_URI;
	}
	
	@Override
	protected Class getTargetClass() {
		return DriverApprovedAllEdits.class;
	}

}
