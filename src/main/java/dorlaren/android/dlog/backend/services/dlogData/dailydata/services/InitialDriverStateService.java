/*
 * Loads the driver's InitialDriverState through the shared CommonDriverLogDataService flow,
 * supplying the token names, endpoint URI and model class it needs. run() clears the stored error
 * first and casts the loaded object to the type getTargetClass names.
 */
package dorlaren.android.dlog.backend.services.dlogData.dailydata.services;

import android.content.Context;

import java.util.Map;

import dorlaren.android.dlog.backend.model.InitialDriverState;
import dorlaren.android.dlog.backend.services.CommonDriverLogDataService;

public class InitialDriverStateService extends CommonDriverLogDataService {

	public InitialDriverStateService(Context context,
			Map<String, String> parameters) {
		super(context, parameters);
	}
	
	public InitialDriverState run() {
		setError(null);
		return (InitialDriverState) loadDataFromServer();
	}

	@Override
	protected String[] getTokens() {
		// Same keys as the approved-edits service, with a single spelling of the company location
		// key.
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
		return INITIAL_DRIVER_STATE_URI;
	}
	
	@Override
	protected Class getTargetClass() {
		return InitialDriverState.class;
	}

}
