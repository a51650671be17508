/*
 * Runs the login sequence as five dependent server steps. DriverLogAuthenticateService gets a
 * token, DriverInfoService loads the driver with it, and CapabilitiesDataLoadService asks which
 * capabilities the driver's company has. AuthenticateService then authenticates for the company
 * location, and DriverLogCommentsLoadService loads the comments allowed for manual entry. Each
 * step receives the results of the steps before it and reports failure through its own getError(),
 * which is copied into this service. The first failing step stops the chain, and exactly one
 * RemoteDataSyncService callback is made at the end.
 */
package dorlaren.android.dlog.backend.services.authentication;

import android.content.Context;

import java.util.ArrayList;

import dorlaren.android.dlog.backend.model.AuthResponseToken;
import dorlaren.android.dlog.backend.model.AuthenticateResponse;
import dorlaren.android.dlog.backend.model.DriverInfo;
import dorlaren.android.dlog.backend.model.DriverLogComment;
import dorlaren.android.dlog.backend.model.LoginInfo;
import dorlaren.android.dlog.backend.model.portal.capability.CapabilityManager;
import dorlaren.android.dlog.backend.services.ExceptionHandlingRemoteDataService;
import dorlaren.android.dlog.backend.services.RemoteDataSyncService;
import dorlaren.android.dlog.backend.services.authentication.services.AuthenticateService;
import dorlaren.android.dlog.backend.services.authentication.services.CapabilitiesDataLoadService;
import dorlaren.android.dlog.backend.services.authentication.services.DriverInfoService;
import dorlaren.android.dlog.backend.services.authentication.services.DriverLogAuthenticateService;
import dorlaren.android.dlog.backend.services.authentication.services.DriverLogCommentsLoadService;

public class DriverLogAuthenticationService extends ExceptionHandlingRemoteDataService implements Runnable {

    private RemoteDataSyncService remoteDataSyncService;
    private LoginInfo loginInfo;

    public DriverLogAuthenticationService(Context context, LoginInfo loginInfo, RemoteDataSyncService remoteDataSyncService) {
        super(context);
        this.loginInfo = loginInfo;
        this.remoteDataSyncService = remoteDataSyncService;
    }

    @Override
    public void run() {
        // All results start as null; on success every step has run and set its result, while on
        // failure the nulls are never passed on.
        AuthResponseToken authResponseToken = null;
        DriverInfo driverInfo = null;
        CapabilityManager capabilityManager = null;
        AuthenticateResponse authenticateResponse = null;
        ArrayList<DriverLogComment> driverLogComments = null;

        DriverLogAuthenticateService driverLogAuthenticateService = new DriverLogAuthenticateService(getContext(), loginInfo);
        authResponseToken = driverLogAuthenticateService.call();
        // Copying the step's error overwrites any error from an earlier run of this service, so no
        // separate reset is needed before the chain starts.
        setError(driverLogAuthenticateService.getError());

        // A step can return null without an error, e.g. after an empty authentication reply. The
        // next step then dereferences that null inside its own try block, and that exception
        // becomes its recorded error.
        if(getError() == null) {
            /**
             * load driver info
             */
            DriverInfoService driverInfoService = new DriverInfoService(getContext(), loginInfo, authResponseToken);
            driverInfo = driverInfoService.call();
            setError(driverInfoService.getError());
            if(getError() == null) {

                /**
                 * Load capabilities
                 */
                CapabilitiesDataLoadService capabilitiesDataLoadService = new CapabilitiesDataLoadService(getContext(), loginInfo, authResponseToken, driverInfo);
                // The capability step needs the driver's company ID, so it can only run after
                // driver info has loaded without error.
                capabilityManager = capabilitiesDataLoadService.call();
                setError(capabilitiesDataLoadService.getError());
                if(getError() == null) {

                    /**
                     * Authenticate user
                     */
                    AuthenticateService authenticateService = new AuthenticateService(getContext(), loginInfo, authResponseToken, driverInfo, capabilityManager);
                    authenticateResponse = authenticateService.call();
                    setError(authenticateService.getError());
                    if(getError() == null) {

                        /**
                         * load driver log comments
                         */
                        DriverLogCommentsLoadService driverLogCommentsLoadService = new DriverLogCommentsLoadService(getContext(), loginInfo, authResponseToken, driverInfo, capabilityManager, authenticateResponse);
                        // The comments step is last because it uses results from every earlier
                        // step.
                        driverLogComments = driverLogCommentsLoadService.call();
                        setError(driverLogCommentsLoadService.getError());
                    }
                }
            }
        }

        // On failure the partial results gathered so far are discarded and only the error is
        // passed on.
        if(getError() == null) {
            remoteDataSyncService.driverLogAuthenticated(loginInfo, authResponseToken, driverInfo, capabilityManager, authenticateResponse, driverLogComments);
        }
        else {
            remoteDataSyncService.driverLogAuthenticationFailed(getError());
        }
    }
}
