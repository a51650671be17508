/*
 * Retrieves Mileage entries as a list, reusing the base class's array loading with Mileage[] as
 * the target class. Unlike the log services, its tokens name a company ID and a single workDate
 * instead of a date range.
 */
package dorlaren.android.dlog.backend.services.dlogData.dailydata.services;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

import dorlaren.android.dlog.backend.model.Mileage;
import dorlaren.android.dlog.backend.services.CommonDriverLogDataService;

public class DriverMileageService extends CommonDriverLogDataService {

	public DriverMileageService(Context context,
			Map<String, String> parameters) {
		super(context, parameters);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ArrayList<Mileage> run() {
		// Clearing first keeps a failure left by an earlier call from showing after this one.
		setError(null);
		return (ArrayList<Mileage>) loadDataArrayFromServer();
	}

	@Override
	protected String[] getTokens() {
		return new String[] {
				                "authkey",
								"companyLocationID",
								"companyID",
								"driverId",
								"cdl",
								"workDate",
								"clientTimezone"
							};
	}

	@Override
	protected String getBaseURI() {
		return DRIVER_MILEAGE_URI;
	}

	@Override
	protected Class getTargetClass() {
		return Mileage[].class;
	}

}
