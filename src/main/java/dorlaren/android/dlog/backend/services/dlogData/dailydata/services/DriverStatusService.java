/*
 * Fetches the driver's current DriverStatus. The constructor stores the request values;
 * loadDriverStatusFromServer then builds a GET URI from them plus a computed date, executes it,
 * and maps the JSON body onto DriverStatus with Jackson. Exceptions raised during the load are
 * stored with setError rather than thrown. The method then returns null, so callers must check the
 * error after a null result.
 */
package dorlaren.android.dlog.backend.services.dlogData.dailydata.services;

import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import dorlaren.android.dlog.backend.model.DriverStatus;
import dorlaren.android.dlog.backend.model.GWTServerResponse;
import dorlaren.android.dlog.backend.remote.FatalException;
import dorlaren.android.dlog.backend.remote.NetworkNotConnectedException;
import dorlaren.android.dlog.backend.services.ExceptionHandlingRemoteDataService;
import dorlaren.android.dlog.backend.services.RemoteDataSyncService;

/**
* Driver Status
* 
* Retrieve the DriverStatus from the server
*/
public class DriverStatusService extends ExceptionHandlingRemoteDataService {

////////
////////  Attributes
////////
	
	protected String authkey;
	protected Long companyLocationID;
	protected String cdl;
	protected String clientTimezone;
	protected RemoteDataSyncService remoteDataSyncService;
	
////////
////////  Constructors
////////
	
	public DriverStatusService(Context context, String authkey, Long companyLocationID, String cdl, String clientTimezone, RemoteDataSyncService remoteDataSyncService) {
		
		super(context);
		
		this.authkey = authkey;
		this.companyLocationID = companyLocationID;
		this.cdl = cdl;
		this.clientTimezone = clientTimezone;
		this.remoteDataSyncService = remoteDataSyncService;
		
	}
	
////////
////////  Primary Behaviors
////////
	
	public DriverStatus loadDriverStatusFromServer() {

		// Stays null on any failure, and also when the server returns an empty body, which sets no
		// error.
		DriverStatus driverStatus = null;
		
		if (networkIsConnected ()) {
			
			// Any failure is recorded as the error instead of being thrown
				
			try {

				maybeSetCookieManager ();
					
				// Attempt to retrieve data from the server
					
				Uri baseUri = Uri.parse(DRIVER_STATUS_URI);
				Uri.Builder uriBuilder = baseUri.buildUpon();
					
				uriBuilder.appendQueryParameter("authkey", authkey);
				// A null companyLocationID throws NullPointerException here, and the catch below
				// records it as the error.
				uriBuilder.appendQueryParameter("companyLocationID", companyLocationID.toString());
				uriBuilder.appendQueryParameter("cdl", cdl);
				// The date is the start of today in the client's zone, written as a GMT timestamp.
				uriBuilder.appendQueryParameter("date", getGMTMidnightInTZ(clientTimezone));
					
				Uri requestUri = uriBuilder.build();
					
				GWTServerResponse gwtServerResponse = internalGWTGetExecute(requestUri.toString(), false);

				String stringJSON = (gwtServerResponse.getResponseObject()).toString();

				if (stringJSON != null && !stringJSON.equals("")) {
					ObjectMapper mapper = new ObjectMapper();
					
					try {							
						
						driverStatus =  mapper.readValue(stringJSON, DriverStatus.class);
						
					} catch (IOException ioe) {
						
						throw new FatalException(ioe);
						
					}
				}

			} catch (Exception e) {

				setError(e);
				
			}

		} else {

			setError(new NetworkNotConnectedException("No network connection available."));

		}

		return driverStatus;
		
	}

////////
////////  Helpers
////////

	private String getGMTMidnightInTZ(String timezoneId) {
		
		Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone(timezoneId));
		
		// Zeroing every time field, milliseconds included since the pattern prints them, keeps
		// today's date in the given zone but moves the time to that day's midnight.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
		// Formatting in GMT shifts the printed time. For a zone six hours behind GMT, local
		// midnight prints as T06:00:00.000 of the same day, while a zone ahead of GMT prints a
		// time on the previous day. An unrecognised zone ID makes TimeZone fall back to GMT,
		// giving T00:00:00.000.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		return sdf.format(cal.getTime());
		
	}
	
}
