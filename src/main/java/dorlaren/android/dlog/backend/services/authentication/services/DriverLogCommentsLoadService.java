/*
 * Loads the company's driver log comments and keeps only those allowed for manual entry.
 * loadDriverLogCommentsFromServer() builds the request from the driver's company ID and the auth
 * key. It reads the JSON array reply into DriverLogComment objects and returns them as a mutable
 * list. call() then removes every comment whose allowManual value is not exactly "y". Failures are
 * stored through setError() rather than thrown.
 */
package dorlaren.android.dlog.backend.services.authentication.services;

import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.Callable;

import dorlaren.android.dlog.backend.model.AuthResponseToken;
import dorlaren.android.dlog.backend.model.AuthenticateResponse;
import dorlaren.android.dlog.backend.model.DriverInfo;
import dorlaren.android.dlog.backend.model.DriverLogComment;
import dorlaren.android.dlog.backend.model.GWTServerResponse;
import dorlaren.android.dlog.backend.model.LoginInfo;
import dorlaren.android.dlog.backend.model.portal.capability.CapabilityManager;
import dorlaren.android.dlog.backend.remote.FatalException;
import dorlaren.android.dlog.backend.remote.NetworkNotConnectedException;
import dorlaren.android.dlog.backend.services.ExceptionHandlingRemoteDataService;

public class DriverLogCommentsLoadService extends ExceptionHandlingRemoteDataService implements Callable<Object> {

    protected LoginInfo loginInfo;
    protected AuthResponseToken authResponseToken;
    protected DriverInfo driverInfo;
    protected CapabilityManager capabilityManager = null;
    protected AuthenticateResponse authenticateResponse;

    public DriverLogCommentsLoadService(Context context, LoginInfo loginInfo, AuthResponseToken authResponseToken, DriverInfo driverInfo, CapabilityManager capabilityManager, AuthenticateResponse authenticateResponse) {
        super(context);
        this.loginInfo = loginInfo;
        this.authResponseToken = authResponseToken;
        this.driverInfo = driverInfo;
        this.capabilityManager = capabilityManager;
        this.authenticateResponse = authenticateResponse;
    }

    @Override
    public ArrayList<DriverLogComment> call() {
        setError(null);
        ArrayList<DriverLogComment> driverLogComments = loadDriverLogCommentsFromServer();
        // A null list occurs only when the network is down, and in that case the error is already
        // set.
        if(driverLogComments == null) {
            return null;
        }
        // keep only comments that may be entered manually
        Iterator<DriverLogComment> it;
        DriverLogComment d;
        // Removing through the iterator avoids the ConcurrentModificationException that calling
        // list.remove inside a for-each loop would raise.
        for(it = driverLogComments.iterator(); it.hasNext(); ) {
            d = it.next();
            // The match is exact and case-sensitive, e.g. comments with values "y", "n" and "Y"
            // leave only the first one.
            if(! d.getAllowManual().equals("y")) {
                it.remove();
            }
        }
        return driverLogComments;
    }

    protected ArrayList<DriverLogComment> loadDriverLogCommentsFromServer() {

        ArrayList<DriverLogComment> driverLogComments = null;

        if(networkIsConnected()) {

            // Starting with an empty list means a failed request or an empty reply returns an
            // empty list, not null, so call() still runs its filter over it.
            driverLogComments = new ArrayList<DriverLogComment>();


            try {

                maybeSetCookieManager();
                Uri.Builder uriBuilder = Uri.parse(DRIVER_LOG_COMMENTS_URI).buildUpon();
                uriBuilder.appendQueryParameter("companyLocationID", driverInfo.getCompanyID().toString());
                // The same company ID is sent as both companyLocationID and companyID.
                uriBuilder.appendQueryParameter("companyID", driverInfo.getCompanyID().toString());
                uriBuilder.appendQueryParameter("authkey", authResponseToken.getKey());
                String uri = uriBuilder.build().toString();

                GWTServerResponse gwtServerResponse = internalGWTGetExecute(uri, true);
                // A null response object throws here; the exception is recorded, and the empty
                // list made above is returned.
                String stringJSON = gwtServerResponse.getResponseObject().toString();

                if(stringJSON != null && ! stringJSON.equals("")) {
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        DriverLogComment[] driverLogCommentsArray = mapper.readValue(stringJSON, DriverLogComment[].class);
                        // Arrays.asList gives a fixed-size list whose iterator cannot remove
                        // elements, so copying into an ArrayList is what lets call() filter in
                        // place.
                        driverLogComments = new ArrayList<DriverLogComment>(Arrays.asList(driverLogCommentsArray));
                    }
                    catch(IOException ioe) {
                        throw new FatalException(ioe);
                    }
                }


            }
            catch(Exception e) {
                // The error is stored rather than thrown, and the list returned alongside it is
                // whatever was assigned before the failure.
                setError(e);
            }
        }
        else {
            setError(new NetworkNotConnectedException("No network connection available."));
        }

        return driverLogComments;

    }

}
