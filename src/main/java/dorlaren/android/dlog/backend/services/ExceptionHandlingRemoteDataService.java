/*
 * Base class for background jobs that call the dlog portal's web service over HttpURLConnection
 * and record the outcome instead of throwing it. Subclasses build a URL from the endpoint
 * constants below. They call internalExecute for a raw body, or internalGWTGetExecute or
 * internalGWTPostExecute for the portal's {"response":...} envelope, and store any caught
 * exception with setError. Callers then read getError or the has...Exception checks. Each instance
 * keeps its own error and Context, while the cookie manager is static and shared by every instance
 * in the process.
 */
package dorlaren.android.dlog.backend.services;

import android.app.Service;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import dorlaren.android.dlog.MyApp;
import dorlaren.android.dlog.backend.model.GWTServerResponse;
import dorlaren.android.dlog.backend.remote.FatalException;
import dorlaren.android.dlog.backend.remote.HTTPForbiddenAccessException;
import dorlaren.android.dlog.backend.remote.NetworkNotConnectedException;
import dorlaren.android.dlog.backend.remote.PasswordExpiredException;
import dorlaren.android.dlog.backend.remote.ServerConnectionException;

public abstract class ExceptionHandlingRemoteDataService {
	
	/**
	 * Process-wide cookie store, created at most once by maybeSetCookieManager.
	 */
	private static CookieManager cookieManager;
	
	/**
	 * Root of every endpoint below; read from the dlog.portal system property, falling back to the
	 * given URL when the property is unset.
	 */
	protected static final String WEBSERVICE_BASE_URL = System.getProperty("dlog.portal", "https://portal.example/dlog");
	protected static final String AUTHENTICATE_URI = WEBSERVICE_BASE_URL + "/gwt-portal/authenticate";
	protected static final String DRIVER_INFO_URI = WEBSERVICE_BASE_URL + "/gwt-portal/driverInfo";
	protected static final String INITIAL_DRIVER_STATE_URI = WEBSERVICE_BASE_URL + "/gwt-portal/initialDriverState";
	protected static final String HAS_CAPABILITIES_URI = WEBSERVICE_BASE_URL + "/gwt-portal/hasCapabilities";
	protected static final String DRIVER_LOG_URI = WEBSERVICE_BASE_URL + "/gwt-portal/driverLog";
	/**
	 * Resolves to the same path as DRIVER_LOG_URI; SaveDriverLogEventService POSTs an operation
	 * request to it.
	 */
	protected static final String UPDATE_DRIVER_EVENT_URI = WEBSERVICE_BASE_URL + "/gwt-portal/driverLog";
	protected static final String DRIVER_LOG_DATA_URI = WEBSERVICE_BASE_URL + "/gwt-portal/driverLogData";
	protected static final String DRIVER_LOG_HEADER_URI = WEBSERVICE_BASE_URL + "/gwt-portal/driverLogHeader";
	protected static final String DRIVER_APPROVED_ALL_EDITS_URI = WEBSERVICE_BASE_URL + "/gwt-portal/driverApprovedAllEdits";
	protected static final String DRIVER_LOG_SUMMARY_URI = WEBSERVICE_BASE_URL + "/gwt-portal/driverLogSummary";
	protected static final String DRIVER_LOG_COMMENTS_URI = WEBSERVICE_BASE_URL + "/gwt-portal/driverLogComments";
	protected static final String DRIVER_LOG_ASSETS_URI = WEBSERVICE_BASE_URL + "/gwt-portal/driverLogAssets";
	protected static final String DOWNLOAD_FILE_ATTACHMENT_AS_PDF_URI = WEBSERVICE_BASE_URL + "/gwt-portal/fileattachments/";
	protected static final String DOWNLOAD_LOG_AS_PDF_URI = WEBSERVICE_BASE_URL + "/gwt-portal/driverLogPdf";
	protected static final String DRIVER_STATUS_URI = WEBSERVICE_BASE_URL + "/gwt-portal/getDriverStatus";
	protected static final String DRIVER_MILEAGE_URI = WEBSERVICE_BASE_URL + "/gwt-portal/mileage";
	protected static final String FAX_DRIVER_LOG = WEBSERVICE_BASE_URL + "/faxLog.dws";
	protected static final String EMAIL_DRIVER_LOG = WEBSERVICE_BASE_URL + "/emailLog.dws";
	protected static final String DRIVER_LOG_AUTHENTICATE_URI = WEBSERVICE_BASE_URL + "/auth.dws";
	protected static final String USER_HINT_URI = WEBSERVICE_BASE_URL + "/hint.ws";

	/**
	 * Installs one CookieManager as the JVM-wide default CookieHandler on the first call, and
	 * later calls do nothing. HttpURLConnection consults the default handler, so cookies returned
	 * by the portal are stored and sent on later requests from any service instance.
	 */
	public static void maybeSetCookieManager() {
		if (cookieManager == null) {
			cookieManager  = new CookieManager();
			CookieHandler.setDefault(cookieManager);
		}
	}

	public Context getContext() {
		return context;
	}
	
	/**
	 * Outcome of the last operation, where null means success. The Runnable subclasses reset it at
	 * the start of run() and set it from caught exceptions.
	 */
	private Throwable error = null;
	private Context context;
	
	public static final int NO_NETWORK_EXCEPTION = 56;
	public static final int SERVER_CONNECTION_EXCEPTION = 57;

	public ExceptionHandlingRemoteDataService(Context context) {
		this.context = context;
	}
	
	public boolean hasFatalException() {
		
		// Any recorded error that is not a ServerConnectionException (or a subclass of it) counts
		// as fatal; a null error never does.
		return (error != null) && !(error instanceof ServerConnectionException);
	}
	
	public boolean hasAuthorizationException() {
		return (error != null) && (error instanceof HTTPForbiddenAccessException);
	}

	public boolean hasNetworkNotConnectedException() {
		return (error != null) && (error instanceof NetworkNotConnectedException);
	}

	public boolean hasPasswordExpiredException() {
		return (error != null) && (error instanceof PasswordExpiredException);
	}

	public Throwable getError() {
		return error;
	}

	public void setError(Throwable error) {
		this.error = error;
	}
	
	protected boolean networkIsConnected() {
		// No active network (null) counts as not connected, and so does one that exists but is not
		// yet connected.
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}

	/**
	 * Both values are in milliseconds: 10 s to wait for data once connected, and 15 s to establish
	 * the connection.
	 */
	protected static final int SERVER_READ_TIMEOUT = 10000;
	protected static final int SERVER_CONNECT_TIMEOUT = 15000;

	/**
	 * Reads the whole body through a 4 KB buffer and joins the lines with no separator, because
	 * readLine strips line endings; for JSON this only drops whitespace. An empty body yields an
	 * empty string, and closing the reader in finally also closes the connection's input stream.
	 */
	private String getConnectionResponseBodyAsString(HttpURLConnection conn) throws IllegalStateException, IOException {
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			InputStream is = conn.getInputStream();
			InputStreamReader reader = new InputStreamReader(is);
			br = new BufferedReader(reader, 1024*4);
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} finally {
			if (br != null) {
				br.close();
			}
		}
		return sb.toString();
	}

	/**
	 * Plain GET that returns the raw body on HTTP 200. A 403 becomes HTTPForbiddenAccessException.
	 * Any other status, and any other failure such as a malformed URL, a timeout or an I/O error,
	 * is wrapped in ServerConnectionException.
	 */
	protected String internalExecute(String urlString) throws HTTPForbiddenAccessException, FatalException, ServerConnectionException { 
		String jsonData;
		try {
			URL url = new URL(urlString);
			HttpURLConnection conn = null;

			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(SERVER_READ_TIMEOUT /* milliseconds */);
			conn.setConnectTimeout(SERVER_CONNECT_TIMEOUT /* milliseconds */);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			// Starts the query
			conn.connect();
			int responseCode = conn.getResponseCode();
			if (responseCode == 200) {
				jsonData = this.getConnectionResponseBodyAsString(conn);
			} else if (responseCode == 403) {
				throw new HTTPForbiddenAccessException();
			} else {
				throw new ServerConnectionException(new RuntimeException("Bad Status code returned from server, code = "+responseCode));
			}
		} catch (HTTPForbiddenAccessException hae) {
			throw hae;
		} catch (ServerConnectionException sce) {
			throw sce;
		} catch (Throwable e) {
			e.printStackTrace();
			throw new ServerConnectionException(e);
		}

		return jsonData;
	}

	/**
	 * GET against an endpoint whose body looks like
	 * {"response":{"status":..,"message":..,"data":..}}. dataIsArray decides whether data is read
	 * as a JSONArray or a JSONObject, and that value becomes the response object. A response is
	 * returned only when status is 0; every other path throws.
	 */
	protected GWTServerResponse internalGWTGetExecute(String urlString, boolean dataIsArray) throws HTTPForbiddenAccessException, FatalException, ServerConnectionException { 
		GWTServerResponse gwtServerResponse = null;
		int status;
		String message;

		HttpURLConnection conn = null;
		try {
			URL url = new URL(urlString);

			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(SERVER_READ_TIMEOUT /* milliseconds */);
			conn.setConnectTimeout(SERVER_CONNECT_TIMEOUT /* milliseconds */);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			// Starts the query
			conn.connect();
			int responseCode = conn.getResponseCode();
			if (responseCode == 200) {
				String jsonString = this.getConnectionResponseBodyAsString(conn);
				// An empty 200 body cannot hold the envelope, so it is reported as a
				// FatalException that names the service URL.
				if (jsonString.equals("")) {
					throw new FatalException(new RuntimeException("Empty response web service. Service = "+urlString));
				} else {
					try {
						// Parsing response from servlet
						JSONObject json = new JSONObject(jsonString).getJSONObject("response");

						status = json.getInt("status");
						if (status == 0) {
							gwtServerResponse = new GWTServerResponse();
							gwtServerResponse.setStatus(status);
							message = json.getString("message");
							gwtServerResponse.setMessage(message);
							// org.json's getString turns a JSON null into the text "null", so that
							// text is mapped back to a Java null message; a missing message key
							// instead throws JSONException.
							if (gwtServerResponse.getMessage().equals("null")) {
								gwtServerResponse.setMessage(null);
							}
							if (dataIsArray) {
								gwtServerResponse.setResponseObject(json.getJSONArray("data"));	
							} else {
								gwtServerResponse.setResponseObject(json.getJSONObject("data"));
							}
						} else if (status == -401) {
							throw new HTTPForbiddenAccessException();
						} else {
							throw new FatalException(new RuntimeException("Bad Status from web service. Status = "+status));
						}
					} catch (JSONException e) {
						throw new FatalException(e);
					} 
				}
			} else {
				// A non-200 HTTP code is treated as a server connection problem, unlike a bad
				// envelope status, which is fatal.
				throw new ServerConnectionException("Bad Status code returned from server, code = "+responseCode);
			}
		} catch (MalformedURLException mue) {
			mue.printStackTrace();
			throw new FatalException(mue);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw new ServerConnectionException(ioe);
		} finally {
			// Runs on every path, including each throw above.
			if (conn != null) {
				conn.disconnect();
			}
		}

		return gwtServerResponse;
	}

	/**
	 * Same envelope handling as internalGWTGetExecute, but first sends postData, serialized to
	 * JSON by Jackson, as the POST body with Content-Type application/json.
	 */
	protected GWTServerResponse internalGWTPostExecute(String urlString, boolean dataIsArray, Object postData) throws HTTPForbiddenAccessException, FatalException, ServerConnectionException { 
		GWTServerResponse gwtServerResponse = null;
		int status;
		String message;

		HttpURLConnection conn = null;

		OutputStream os = null;
		try {
			URL url = new URL(urlString);

			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(SERVER_READ_TIMEOUT /* milliseconds */);
			conn.setConnectTimeout(SERVER_CONNECT_TIMEOUT /* milliseconds */);
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			// Must be set before getOutputStream, which opens the connection for writing.
			conn.setDoOutput(true);

			//Send request
			os = conn.getOutputStream();
			ObjectMapper mapper = new ObjectMapper();
			mapper.writeValue(os, postData);             
			os.flush();
			os.close();
			// Nulling the stream after it is closed means the finally block closes it only if
			// serialization failed partway.
			os = null;

			// Reading the response code completes the request, so no explicit connect() call is
			// needed after the body is written.
			int responseCode = conn.getResponseCode();
			if (responseCode == 200) {
				String jsonString = this.getConnectionResponseBodyAsString(conn);
				if (jsonString.equals("")) {
					throw new FatalException(new RuntimeException("Empty response web service. Service = "+urlString));
				} else {
					try {
						// Parsing response from servlet
						JSONObject json = new JSONObject(jsonString).getJSONObject("response");

						status = json.getInt("status");
						if (status == 0) {
							gwtServerResponse = new GWTServerResponse();
							gwtServerResponse.setStatus(status);
							message = json.getString("message");
							gwtServerResponse.setMessage(message);
							if (gwtServerResponse.getMessage().equals("null")) {
								gwtServerResponse.setMessage(null);
							}
							if (dataIsArray) {
								gwtServerResponse.setResponseObject(json.getJSONArray("data"));	
							} else {
								gwtServerResponse.setResponseObject(json.getJSONObject("data"));
							}
						} else if (status == -401) {
							throw new HTTPForbiddenAccessException();
						} else {
							throw new FatalException(new RuntimeException("Bad Status from web service. Status = "+status));
						}
					} catch (JSONException e) {
						throw new FatalException(e);
					} 
				}
			} else {
				throw new ServerConnectionException("Bad Status code returned from server, code = "+responseCode);
			}
		} catch (MalformedURLException mue) {
			mue.printStackTrace();
			throw new FatalException(mue);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw new ServerConnectionException(ioe);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			// Close errors here are ignored so they cannot replace the exception already
			// propagating.
			if (os != null) {
				try {
					os.close();
				} catch (IOException ioe) {

				}
			}
		}

		return gwtServerResponse;
	}
	
	/**
	 * Sends a Google Analytics timing hit through the Tracker held by the MyApp application
	 * object; the Service argument is used only to reach that object. A null label is left off the
	 * hit.
	 */
	protected void trackerTiming(Service context, String category, String variable, String label, long value ) {
		Tracker t = ((MyApp)context.getApplication()).getTracker();
	    HitBuilders.TimingBuilder timing = new HitBuilders.TimingBuilder().setCategory(category).setValue(value).setVariable(variable);
		if (label != null) {
			timing.setLabel(label);
		}
	    t.send(timing.build());
	}
}
