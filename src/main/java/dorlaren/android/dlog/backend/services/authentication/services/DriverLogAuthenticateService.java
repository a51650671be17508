/*
 * Performs the first login step: sends the dot, driver ID and password from LoginInfo to the
 * driver log authentication endpoint and maps the JSON reply to an AuthResponseToken. call()
 * clears the error and delegates to authenticateUserFromServer(). Failures are stored through
 * setError() and yield a null token.
 */
package dorlaren.android.dlog.backend.services.authentication.services;

import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.concurrent.Callable;

import dorlaren.android.dlog.backend.model.AuthResponseToken;
import dorlaren.android.dlog.backend.model.LoginInfo;
import dorlaren.android.dlog.backend.remote.FatalException;
import dorlaren.android.dlog.backend.remote.NetworkNotConnectedException;
import dorlaren.android.dlog.backend.services.ExceptionHandlingRemoteDataService;
import dorlaren.android.dlog.backend.services.RemoteDataSyncService;

public class DriverLogAuthenticateService extends ExceptionHandlingRemoteDataService implements Callable<Object> {


    protected LoginInfo loginInfo;
    protected RemoteDataSyncService remoteDataSyncService;

    public DriverLogAuthenticateService(Context context, LoginInfo loginInfo) {
        super(context);
        this.loginInfo = loginInfo;
    }

    @Override
    public AuthResponseToken call() {
        // Resetting the error lets the orchestrating service copy getError() straight after call()
        // as the result of this attempt alone.
        setError(null);
        return authenticateUserFromServer();
    }


    protected AuthResponseToken authenticateUserFromServer() {

        AuthResponseToken authResponseToken = null;
        if(networkIsConnected()) {

            try {

                maybeSetCookieManager();

                Uri.Builder uriBuilder = Uri.parse(DRIVER_LOG_AUTHENTICATE_URI).buildUpon();
                uriBuilder.appendQueryParameter("dot", loginInfo.getDot());
                // The driver ID from LoginInfo is sent under the pin parameter name.
                uriBuilder.appendQueryParameter("pin", loginInfo.getDriverId());
                uriBuilder.appendQueryParameter("pass", loginInfo.getPassword());
                String uri = uriBuilder.build().toString();

                // Uses internalExecute rather than the GWT request helper, so the body comes back
                // directly as a JSON string.
                String stringJSON = internalExecute(uri);

                // A null or empty body yields a null token with no error set.
                if(stringJSON != null && ! stringJSON.equals("")) {
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        authResponseToken = mapper.readValue(stringJSON, AuthResponseToken.class);
                    }
                    catch(IOException ioe) {
                        throw new FatalException(ioe);
                    }
                }
            }
            catch(Exception e) {
                // Any exception, including the wrapped parse failure, is recorded here and the
                // token stays null.
                setError(e);
            }
        }
        else {
            setError(new NetworkNotConnectedException("No network connection available."));
        }

        return authResponseToken;

    }

}
