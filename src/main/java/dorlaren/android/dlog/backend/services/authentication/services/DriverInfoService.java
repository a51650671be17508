/*
 * Loads the logged-in driver's details from the server, using the token from the authentication
 * step, and maps the JSON reply onto a DriverInfo. call() clears the error and delegates to
 * loadDriverInfoFromServer(). That method returns null on any failure and records the cause
 * through setError().
 */
package dorlaren.android.dlog.backend.services.authentication.services;

import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.concurrent.Callable;

import dorlaren.android.dlog.backend.model.AuthResponseToken;
import dorlaren.android.dlog.backend.model.DriverInfo;
import dorlaren.android.dlog.backend.model.GWTServerResponse;
import dorlaren.android.dlog.backend.model.LoginInfo;
import dorlaren.android.dlog.backend.remote.FatalException;
import dorlaren.android.dlog.backend.remote.NetworkNotConnectedException;
import dorlaren.android.dlog.backend.services.ExceptionHandlingRemoteDataService;

public class DriverInfoService extends ExceptionHandlingRemoteDataService implements Callable<Object> {

    protected LoginInfo loginInfo;
    protected AuthResponseToken authResponseToken;

    public DriverInfoService(Context context, LoginInfo loginInfo, AuthResponseToken authResponseToken) {
        super(context);
        this.loginInfo = loginInfo;
        this.authResponseToken = authResponseToken;
    }

    @Override
    public DriverInfo call() {
        setError(null);
        // The caller reads getError() straight after this returns to decide whether the driver
        // info can be used.
        return loadDriverInfoFromServer();
    }

    protected DriverInfo loadDriverInfoFromServer() {
        // Stays null when the network is down, when any exception occurs, or when the reply body
        // is empty.
        DriverInfo driverInfo = null;
        if(networkIsConnected()) {
            try {
                maybeSetCookieManager();
                Uri.Builder uriBuilder = Uri.parse(DRIVER_INFO_URI).buildUpon();
                uriBuilder.appendQueryParameter("encrytedUserid", null);
                uriBuilder.appendQueryParameter("companyLocationID", "0");
                // authResponseToken must be non-null; otherwise getKey() throws inside the try and
                // that exception becomes the error.
                uriBuilder.appendQueryParameter("authkey", authResponseToken.getKey());
                String uri = uriBuilder.build().toString();
                GWTServerResponse gwtServerResponse = internalGWTGetExecute(uri, false);
                // The GWT response object is turned into its string form for Jackson; a null
                // object throws here and is recorded.
                String stringJSON = gwtServerResponse.getResponseObject().toString();

                if(stringJSON != null && ! stringJSON.equals("")) {
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        driverInfo = mapper.readValue(stringJSON, DriverInfo.class);
                    }
                    catch(IOException ioe) {
                        // Jackson's mapping and parse failures are IOExceptions. Wrapping them in
                        // FatalException sends them to the outer catch, which stores them as the
                        // error.
                        throw new FatalException(ioe);
                    }
                }
            }
            catch(Exception e) {
                setError(e);
            }
        }
        else {
            setError(new NetworkNotConnectedException("No network connection available."));
        }


        return driverInfo;

    }

}
