/*
 * Background job that fetches the driver log header for the current day and hands it to
 * RemoteDataSyncService. run() clears the error, calls loadHeaderDataFromServer, then chooses
 * headerDataLoaded or headerDataLoadFailed by whether an error was recorded. The token,
 * authentication response and daysToShow go to the success callback unchanged.
 */
package dorlaren.android.dlog.backend.services;

import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import dorlaren.android.dlog.backend.model.AuthResponseToken;
import dorlaren.android.dlog.backend.model.AuthenticateResponse;
import dorlaren.android.dlog.backend.model.DriverInfo;
import dorlaren.android.dlog.backend.model.GWTServerResponse;
import dorlaren.android.dlog.backend.model.HeaderData;
import dorlaren.android.dlog.backend.remote.FatalException;
import dorlaren.android.dlog.backend.remote.NetworkNotConnectedException;

public class HeaderDataService extends ExceptionHandlingRemoteDataService implements Runnable {

	protected RemoteDataSyncService remoteDataSyncService;
	protected AuthenticateResponse authenticateResponse;
	protected DriverInfo driverInfo;
	protected AuthResponseToken authResponseToken;
	protected int daysToShow;

	public HeaderDataService(Context context,
			AuthResponseToken authResponseToken, AuthenticateResponse authenticateResponse, DriverInfo driverInfo, int daysToShow,
			RemoteDataSyncService remoteDataSyncService) {
		super(context);
		this.authenticateResponse = authenticateResponse;
		this.driverInfo = driverInfo;
		this.authResponseToken = authResponseToken;
		this.daysToShow = daysToShow;
		this.remoteDataSyncService = remoteDataSyncService;
	}

	public void run() {
		this.setError(null);
		HeaderData headerData = loadHeaderDataFromServer();
		if (this.getError() == null) {
			remoteDataSyncService.headerDataLoaded(authResponseToken, authenticateResponse, headerData, daysToShow);
		} else {
			remoteDataSyncService.headerDataLoadFailed(this.getError());
		}
	}

	/**
	 * Builds a GET with authkey, companyLocationID, driverId and date, expects a single JSON
	 * object as data, and maps its text onto HeaderData with Jackson. Any exception, including a
	 * Jackson IOException rewrapped as FatalException, is stored with setError, and the method
	 * then returns null. An empty data string leaves headerData null with no error, so the success
	 * callback can receive null.
	 */
	protected HeaderData loadHeaderDataFromServer() {
		HeaderData headerData = null;
		if (this.networkIsConnected()) {
			try {
				maybeSetCookieManager();
				Uri.Builder uriBuilder = Uri.parse(DRIVER_LOG_HEADER_URI).buildUpon();
				uriBuilder.appendQueryParameter("authkey", authResponseToken.getKey());
				uriBuilder.appendQueryParameter("companyLocationID", authenticateResponse.getCompanyLocationId().toString());
				uriBuilder.appendQueryParameter("driverId", driverInfo.getDriverID().toString());
				uriBuilder.appendQueryParameter("date", this.getGMTMidnightInTZ(authenticateResponse.getTimezoneId()));
				GWTServerResponse gwtServerResponse = super.internalGWTGetExecute(uriBuilder.build().toString(), false);
				String stringJSON = gwtServerResponse.getResponseObject().toString();
				if ((stringJSON != null) && (!stringJSON.equals(""))) {
					ObjectMapper mapper = new ObjectMapper();
					try {
						headerData = mapper.readValue(stringJSON, HeaderData.class);
					} catch (IOException ioe) {
						throw new FatalException(ioe);
					} 
				}
			} catch (Exception e) {
				this.setError(e);
			}
		} else {
			this.setError(new NetworkNotConnectedException("No network connection available."));
		}
		return headerData;
	}

	// Returns midnight of the current date in the given time zone (text form, i.e. America/Phoenix),
	// formatted in GMT as "yyyy-MM-dd'T'HH:mm:ss.SSS"
	private String getGMTMidnightInTZ(String timezoneId) {
		// The calendar starts at the current instant and the fields below the hour are zeroed. For
		// America/Phoenix (UTC-7, no daylight time), local midnight is 07:00 GMT, so the result
		// reads like yyyy-MM-ddT07:00:00.000 with the Phoenix date. An unrecognised zone ID falls
		// back to GMT and gives 00:00:00.000.
		Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone(timezoneId));
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(cal.getTime());
	}
}
