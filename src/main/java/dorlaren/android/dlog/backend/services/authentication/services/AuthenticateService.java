/*
 * Sends the authenticate request for the driver's company location and turns the JSON reply into
 * an AuthenticateResponse. call() resets the error and delegates to authenticateUserFromServer().
 * That method records any failure through setError() and returns null in that case.
 */
package dorlaren.android.dlog.backend.services.authentication.services;

import android.content.Context;
import android.net.Uri;

import java.util.concurrent.Callable;

import org.json.JSONObject;

import dorlaren.android.dlog.backend.model.AuthResponseToken;
import dorlaren.android.dlog.backend.model.AuthenticateResponse;
import dorlaren.android.dlog.backend.model.DriverInfo;
import dorlaren.android.dlog.backend.model.GWTServerResponse;
import dorlaren.android.dlog.backend.model.LoginInfo;
import dorlaren.android.dlog.backend.model.portal.capability.CapabilityManager;
import dorlaren.android.dlog.backend.remote.NetworkNotConnectedException;
import dorlaren.android.dlog.backend.services.ExceptionHandlingRemoteDataService;

public class AuthenticateService extends ExceptionHandlingRemoteDataService implements Callable<Object> {

    protected LoginInfo loginInfo;
    protected AuthResponseToken authResponseToken;
    protected DriverInfo driverInfo;
    protected CapabilityManager capabilityManager = null;

    public AuthenticateService(Context context, LoginInfo loginInfo, AuthResponseToken authResponseToken, DriverInfo driverInfo, CapabilityManager capabilityManager) {
        super(context);
        this.loginInfo = loginInfo;
        this.authResponseToken = authResponseToken;
        this.driverInfo = driverInfo;
        this.capabilityManager = capabilityManager;
    }

    @Override
    public AuthenticateResponse call() {
        // Resetting the error lets the caller treat getError() == null as success for this call
        // only.
        setError(null);
        return authenticateUserFromServer();
    }

    protected AuthenticateResponse authenticateUserFromServer() {

        AuthenticateResponse authenticateResponse = null;
        if(networkIsConnected()) {

            try {

                maybeSetCookieManager();

                Uri.Builder uriBuilder = Uri.parse(AUTHENTICATE_URI).buildUpon();
                // driverInfo must be non-null; a null here throws inside the try and is recorded
                // as the error.
                uriBuilder.appendQueryParameter("companyLocationID", driverInfo.getCompanyID().toString());
                String uri = uriBuilder.build().toString();

                GWTServerResponse gwtServerResponse = internalGWTGetExecute(uri, false);
                // The response object is cast to an org.json JSONObject; any other type throws
                // ClassCastException, which the catch below records as the error.
                JSONObject jsonObject = (JSONObject) gwtServerResponse.getResponseObject();
                // A null response object leaves the result null without setting an error.
                if(jsonObject != null) {
                    authenticateResponse = AuthenticateResponse.createFromJSONObject(jsonObject);
                }
            }
            catch(Exception e) {
                // Any exception is stored instead of thrown, so the result is null and getError()
                // holds the cause.
                setError(e);
            }
        }
        else {
            setError(new NetworkNotConnectedException("No network connection available."));
        }

        return authenticateResponse;

    }

}
