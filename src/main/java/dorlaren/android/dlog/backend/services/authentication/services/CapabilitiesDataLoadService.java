/*
 * Asks the server which capabilities the driver's company has and collects the granted ones into a
 * CapabilityManager. The request names every Capability constant. The JSON array reply is read
 * into CapabilityModel objects, and only those whose hasCapability flag is set are kept. call()
 * clears the error first, and failures are stored via setError() rather than thrown.
 */
package dorlaren.android.dlog.backend.services.authentication.services;

import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.concurrent.Callable;

import dorlaren.android.dlog.backend.model.AuthResponseToken;
import dorlaren.android.dlog.backend.model.CapabilityModel;
import dorlaren.android.dlog.backend.model.DriverInfo;
import dorlaren.android.dlog.backend.model.GWTServerResponse;
import dorlaren.android.dlog.backend.model.LoginInfo;
import dorlaren.android.dlog.backend.model.portal.capability.Capability;
import dorlaren.android.dlog.backend.model.portal.capability.CapabilityManager;
import dorlaren.android.dlog.backend.remote.FatalException;
import dorlaren.android.dlog.backend.remote.NetworkNotConnectedException;
import dorlaren.android.dlog.backend.services.ExceptionHandlingRemoteDataService;

public class CapabilitiesDataLoadService extends ExceptionHandlingRemoteDataService implements Callable<Object> {

    protected LoginInfo loginInfo;
    protected AuthResponseToken authResponseToken;
    protected DriverInfo driverInfo;
    protected CapabilityManager capabilityManager = null;

    public CapabilitiesDataLoadService(Context context, LoginInfo loginInfo, AuthResponseToken authResponseToken, DriverInfo driverInfo) {
        super(context);
        this.loginInfo = loginInfo;
        this.authResponseToken = authResponseToken;
        this.driverInfo = driverInfo;
    }

    @Override
    public CapabilityManager call() {
        setError(null);
        return loadCapabilitiesFromServer();
    }

    protected CapabilityManager loadCapabilitiesFromServer() {
        if(networkIsConnected()) {
            // The field is replaced by a fresh empty manager before the request, so a failed
            // request or an empty reply returns that empty manager rather than null.
            capabilityManager = new CapabilityManager();
            System.currentTimeMillis();
            try {

                maybeSetCookieManager();

                Uri.Builder uriBuilder = Uri.parse(HAS_CAPABILITIES_URI).buildUpon();
                uriBuilder.appendQueryParameter("companyLocationID", driverInfo.getCompanyID().toString());
                // authResponseToken and driverInfo must be non-null; otherwise the exception
                // thrown here is caught below and becomes the error.
                uriBuilder.appendQueryParameter("authkey", authResponseToken.getKey());

                // ask the server about every known capability
                for(Capability c : Capability.values()) {
                    // The same parameter name is appended once per constant, e.g. with two
                    // constants whose values are A and B the query ends
                    // capabilities=A&capabilities=B.
                    uriBuilder.appendQueryParameter("capabilities", c.getValue());
                }

                String uri = uriBuilder.build().toString();

                GWTServerResponse gwtServerResponse = internalGWTGetExecute(uri, true);
                // toString() on the response object gives the JSON text to parse; a null response
                // object throws here and is recorded as the error.
                String stringJSON = gwtServerResponse.getResponseObject().toString();

                if(stringJSON != null && ! stringJSON.equals("")) {

                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        CapabilityModel[] capabilityModels = mapper.readValue(stringJSON, CapabilityModel[].class);
                        // A second fresh manager replaces the one made before the request, so only
                        // capabilities from this reply are present.
                        capabilityManager = new CapabilityManager();
                        for(CapabilityModel capabilityModel : capabilityModels) {
                            // Models with hasCapability false are dropped, e.g. a reply of X true
                            // and Y false yields a manager holding only X's capability.
                            if(capabilityModel.getHasCapability()) {
                                capabilityManager.getCapabilities().add(capabilityModel.getCapability());
                            }
                        }
                    }
                    catch(IOException ioe) {
                        // IOException covers Jackson's mapping and parse failures, which are
                        // wrapped and left to the outer catch.
                        throw new FatalException(ioe);
                    }

                }
            }
            catch(Exception e) {
                setError(e);
            }
        }
        else {
            // Without a network the field is returned as it stands, which is null unless an
            // earlier load on this instance set it.
            setError(new NetworkNotConnectedException("No network connection available."));
        }

        return capabilityManager;

    }

}
