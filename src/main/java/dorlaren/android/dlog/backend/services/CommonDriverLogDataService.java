/*
 * Base for services that fetch portal data with a GET request. A subclass supplies the base URI,
 * the query parameter keys and the Jackson target class. Each of the two load methods then builds
 * the URL, runs the request and maps the response payload. Failures are never thrown out; each one
 * is stored with setError, so callers must check getError after loading, because the returned
 * value alone does not show failure.
 */
package dorlaren.android.dlog.backend.services;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import dorlaren.android.dlog.backend.model.GWTServerResponse;
import dorlaren.android.dlog.backend.remote.FatalException;
import dorlaren.android.dlog.backend.remote.NetworkNotConnectedException;

public abstract class CommonDriverLogDataService extends ExceptionHandlingRemoteDataService {

    /**
     * Values for the query parameters, looked up by each key from getTokens; a key missing from
     * the map passes a null value to appendQueryParameter.
     */
    protected Map<String, String> parms;

    public CommonDriverLogDataService(Context context, Map<String, String> parms) {
        super(context);
        this.parms = parms;
    }

    /**
     * The target class should be defined for the service. This is what will be return from the portal.
     */
    protected Object loadDataFromServer() {
        Log.i(this.getClass().getName(), "Loading Data From Server - " + getTargetClass().getName());
        Object driverData = null;
        String responseStr = null;
        boolean networkIsConnected = networkIsConnected();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        // Network state is checked once before any work; when offline, no request is made and a
        // NetworkNotConnectedException is recorded.
        if (networkIsConnected) {
            try {
                maybeSetCookieManager();
                Uri.Builder uriBuilder = Uri.parse(getBaseURI()).buildUpon();
                // Parameters follow the order of getTokens; for example, keys authkey and
                // companyLocationID with values abc and 7 give
                // BASE?authkey=abc&companyLocationID=7, and Uri.Builder encodes the values.
                for (String token : getTokens()) {
                    uriBuilder.appendQueryParameter(token, parms.get(token));
                }

                // The response comes in the GWTServerResponse format; its payload is mapped onto the target class.
                GWTServerResponse gwtServerResponse = this.internalGWTGetExecute(uriBuilder.build().toString(), false);

                // The payload must be a JSONObject here; any other type throws ClassCastException,
                // which the outer catch records as the error.
                responseStr = ((JSONObject)gwtServerResponse.getResponseObject()).toString();

                // An empty payload skips mapping and leaves the result null without setting an
                // error.
                if (responseStr != null && !responseStr.equals("")) {
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        // Jackson maps the JSON text onto getTargetClass, so that class must match
                        // the object shape the portal sends.
                        driverData = mapper.readValue(responseStr, getTargetClass());
                    } catch (JsonMappingException jme) {
                        // Each Jackson or I/O failure is wrapped in FatalException, then caught
                        // below and stored, so getError returns the wrapper with the parser error
                        // as its cause.
                        throw new FatalException(jme);
                    } catch (JsonParseException jpe) {
                        throw new FatalException(jpe);
                    } catch (IOException ioe) {
                        throw new FatalException(ioe);
                    }
                }

            } catch (Exception e) {
                // Every failure in the block ends up here and is stored instead of thrown, and the
                // result stays null.
                setError(e);
            }
        } else {
            setError(new NetworkNotConnectedException("No network connection available."));
        }

        // Null on any failure or on an empty payload; otherwise an instance of the target class,
        // which the caller casts.
        return driverData;
    }

    protected ArrayList<?> loadDataArrayFromServer() {
        ArrayList<?> driverData = null;
        String responseStr = null;
        boolean networkIsConnected = networkIsConnected();

        if (networkIsConnected) {
            // The list is created before the request, so when the network is up a failed load
            // still returns an empty list, not null; only getError tells the two cases apart.
            driverData = new ArrayList<Object>();
            try {
                maybeSetCookieManager();
                Uri.Builder uriBuilder = Uri.parse(getBaseURI()).buildUpon();
                for (String token : getTokens()) {
                    uriBuilder.appendQueryParameter(token, parms.get(token));
                }
                // The response comes in the GWTServerResponse format; its payload is mapped onto the target class.
                GWTServerResponse gwtServerResponse = this.internalGWTGetExecute(uriBuilder.build().toString(), true);

                // The payload must be a JSONArray here; any other type throws ClassCastException,
                // which is stored as the error.
                responseStr = ((JSONArray)gwtServerResponse.getResponseObject()).toString();

                // An empty array "[]" skips mapping and returns the empty list created above.
                if (responseStr != null && !responseStr.equals("[]")) {
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        // The target class must be an array type such as Asset[].class, because
                        // the result is cast to Object[]; the array is then copied into a
                        // modifiable ArrayList.
                        Object[] objects = (Object[]) mapper.readValue(responseStr, getTargetClass());
                        driverData = new ArrayList<Object>(Arrays.asList(objects));
                    } catch (JsonMappingException jme) {
                        throw new FatalException(jme);
                    } catch (JsonParseException jpe) {
                        throw new FatalException(jpe);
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

        // Null only when the network is down; otherwise an empty list on failure or when there are
        // no rows, or else the mapped items.
        return driverData;
    }


    /**
     * Keys read from parms and added as query parameters, in this order.
     */
    protected abstract String[] getTokens();

    /**
     * URL that the query parameters are appended to.
     */
    protected abstract String getBaseURI();

    /**
     * Jackson target: an object class for loadDataFromServer, an array class for
     * loadDataArrayFromServer.
     */
    protected abstract Class getTargetClass();


}
