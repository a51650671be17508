/*
 * Background job that sends one driver event change to the portal and reports the result to
 * RemoteDataSyncService. run() checks connectivity, POSTs an operation request and checks the
 * reply. It then picks driverEventSaved or driverEventSaveError by whether an error was recorded.
 * Both event lists and the operation type go to the callbacks unchanged.
 */
package dorlaren.android.dlog.backend.services;

import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;

import dorlaren.android.dlog.backend.model.AuthResponseToken;
import dorlaren.android.dlog.backend.model.AuthenticateResponse;
import dorlaren.android.dlog.backend.model.DriverEvent;
import dorlaren.android.dlog.backend.model.GWTServerResponse;
import dorlaren.android.dlog.backend.model.portal.DriverEventOperationRequest;
import dorlaren.android.dlog.backend.remote.FatalException;
import dorlaren.android.dlog.backend.remote.NetworkNotConnectedException;

public class SaveDriverLogEventService extends ExceptionHandlingRemoteDataService implements Runnable {

	private AuthResponseToken authResponseToken;
	private AuthenticateResponse authenticateResponse;
	private ArrayList<DriverEvent> driverEventsIn;
	private ArrayList<DriverEvent> driverEventsOut;
	private RemoteDataSyncService remoteDataSyncService;
	/**
	 * Sent as the request's operation type and passed back to both callbacks.
	 */
	private String operationType;

	public SaveDriverLogEventService(Context context, 
			AuthResponseToken authResponseToken,
			AuthenticateResponse authenticateResponse,
			ArrayList<DriverEvent> driverEventsIn,
			ArrayList<DriverEvent> driverEventsOut,
			String operationType,
			RemoteDataSyncService remoteDataSyncService) {
		super(context);
		this.authResponseToken = authResponseToken;
		this.authenticateResponse = authenticateResponse;
		this.operationType = operationType;
		this.driverEventsIn = driverEventsIn;
		this.driverEventsOut = driverEventsOut;
		this.remoteDataSyncService = remoteDataSyncService;
	}

	public void run() {
		this.setError(null);
		if (this.networkIsConnected()) {
			long epoch = System.currentTimeMillis();
			try {
				maybeSetCookieManager();
				DriverEventOperationRequest driverEventOperationRequest = new DriverEventOperationRequest();
				driverEventOperationRequest.setDataSource("DriverLogDS");
				driverEventOperationRequest.setOperationType(operationType);
				// Only the first event of driverEventsIn is sent. An empty list throws
				// IndexOutOfBoundsException, which the catch below records as the error.
				driverEventOperationRequest.setData(driverEventsIn.get(0));
				driverEventOperationRequest.setOldValues(null);
				
				Uri.Builder uriBuilder = Uri.parse(UPDATE_DRIVER_EVENT_URI).buildUpon();
				uriBuilder.appendQueryParameter("companyLocationID", authenticateResponse.getCompanyLocationId().toString());
				uriBuilder.appendQueryParameter("authkey", authResponseToken.getKey());
				uriBuilder.appendQueryParameter("clientTimezone", authenticateResponse.getTimezoneId());
				// dataIsArray is false, so the reply's data must be a single JSON object.
				GWTServerResponse gwtServerResponse = super.internalGWTPostExecute(uriBuilder.build().toString(), false, driverEventOperationRequest);
				// I am not returning a row so can just ignore this response if it is valid.  If an exception is thrown i.e. 
				// I can't parse the response then I will assume it is an error 
				
				String stringJSON = gwtServerResponse.getResponseObject().toString();
				if ((stringJSON != null) && (!stringJSON.equals(""))) {
					ObjectMapper mapper = new ObjectMapper();
					try {
						// The parsed event is not used; a reply Jackson cannot map onto
						// DriverEvent becomes a FatalException, so the save counts as failed.
						DriverEvent returnedDriverEvent = mapper.readValue(stringJSON, DriverEvent.class);
					} catch (IOException ioe) {
						throw new FatalException(ioe);
					} 
				}
			} catch (Exception e) {
				this.setError(e);
			}
		} else {
			// Without a network no request is made, and the error callback fires with this
			// exception.
			this.setError(new NetworkNotConnectedException("Network not available"));
		}
		// Runs on every path, so exactly one callback fires per run, after any error has been
		// recorded.
		if (this.getError() == null) {
			remoteDataSyncService.driverEventSaved(authResponseToken, authenticateResponse, driverEventsIn, driverEventsOut, operationType);
		} else {
			remoteDataSyncService.driverEventSaveError(this.getError(), operationType);
		}
	}
}
