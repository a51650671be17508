/*
 * Fetches an authentication token for a dot and pin pair from the server on a worker thread and
 * hands the outcome to a RemoteDataSyncService. run() clears the inherited error and calls
 * getUserHintFromServer(). It then picks the success or failure callback only by whether an error
 * was recorded, so the token itself may be null even on success.
 */
package dorlaren.android.dlog.backend.services;

import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import dorlaren.android.dlog.backend.model.AuthResponseToken;
import dorlaren.android.dlog.backend.remote.FatalException;
import dorlaren.android.dlog.backend.remote.NetworkNotConnectedException;

public class UserHintService extends ExceptionHandlingRemoteDataService implements Runnable {

    protected String dot;
    protected String pin;
    protected RemoteDataSyncService remoteDataSyncService;

    public UserHintService(Context context, String dot, String pin, RemoteDataSyncService remoteDataSyncService) {
        super(context);

        this.dot = dot;
        this.pin = pin;
        this.remoteDataSyncService = remoteDataSyncService;

    }

    @Override
    public void run() {
        // Clears any error left from an earlier run so a reused instance reports only this
        // attempt.
        setError(null);
        AuthResponseToken authResponseToken = getUserHintFromServer();
        if(getError() == null) {
            // An empty server reply sets no error, so this callback can receive a null token.
            remoteDataSyncService.userHintLoaded(authResponseToken);
        }
        else {
            remoteDataSyncService.userHintLoadFailed(getError());
        }
    }

    protected AuthResponseToken getUserHintFromServer() {
        AuthResponseToken authResponseToken = null;
        if(networkIsConnected()) {
            try {
                maybeSetCookieManager();

                // Each appendQueryParameter call encodes its value and appends it, e.g. dot 123
                // and pin 45 give a query of dot=123&pin=45 on the USER_HINT_URI base.
                Uri.Builder uriBuilder = Uri.parse(USER_HINT_URI).buildUpon();
                uriBuilder.appendQueryParameter("dot", dot);
                uriBuilder.appendQueryParameter("pin", pin);
                String uri = uriBuilder.build().toString();
                String stringJSON = internalExecute(uri);

                // A null or empty body is not treated as an error here, and the token stays null.
                if(stringJSON != null && ! stringJSON.equals("")) {
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        authResponseToken = mapper.readValue(stringJSON, AuthResponseToken.class);
                    }
                    catch(JsonMappingException jme) {
                        throw new FatalException(jme);
                    }
                    catch(JsonParseException jpe) {
                        throw new FatalException(jpe);
                    }
                    catch(IOException ioe) {
                        throw new FatalException(ioe);
                    }
                }
            }
            catch(Exception e) {
                // Exceptions from the request or the parsing are stored rather than thrown, so the
                // caller learns of them only through getError().
                setError(e);
            }
        }
        else {
            setError(new NetworkNotConnectedException("No network connection available."));
        }

        return authResponseToken;

    }

}
