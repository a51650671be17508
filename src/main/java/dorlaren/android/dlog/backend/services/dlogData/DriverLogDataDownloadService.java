/*
 * Downloads a driver's log for a run of consecutive days and reports the outcome through
 * RemoteDataSyncService. run() first loads the driver status synchronously. It then submits one
 * DriverLogDailyDataDownloadService per day to the sync service's executor, starting at the header
 * date and stepping one day back each time. Each daily job calls dailyLoadFinished, which files
 * its result into the array by offset or records the first error. run() blocks on this object's
 * monitor until pendingLoads drops to zero, then logs timing and calls either
 * driverLogDailyDataLoaded or driverLogDailyDataLoadFailed.
 */
package dorlaren.android.dlog.backend.services.dlogData;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import dorlaren.android.dlog.backend.model.AuthResponseToken;
import dorlaren.android.dlog.backend.model.AuthenticateResponse;
import dorlaren.android.dlog.backend.model.DriverLogDailyData;
import dorlaren.android.dlog.backend.model.DriverStatus;
import dorlaren.android.dlog.backend.model.HeaderData;
import dorlaren.android.dlog.backend.services.ExceptionHandlingRemoteDataService;
import dorlaren.android.dlog.backend.services.RemoteDataSyncService;
import dorlaren.android.dlog.backend.services.dlogData.dailydata.DriverLogDailyDataDownloadService;
import dorlaren.android.dlog.backend.services.dlogData.dailydata.services.DriverStatusService;

public class DriverLogDataDownloadService extends ExceptionHandlingRemoteDataService implements Runnable {
    protected AuthResponseToken authResponseToken;
    protected AuthenticateResponse authenticateResponse;
    protected HeaderData headerData;
    protected int numberOfDays;
    protected boolean showEdits;
    protected DriverLogDailyDataDownloadService.DownloadAction downloadAction;
    protected RemoteDataSyncService remoteDataSyncService;

    /**
     * One slot per requested day, indexed by offset: slot 0 is the header date and slot n is n
     * days earlier. A slot stays null if its day failed or was never submitted.
     */
    protected DriverLogDailyData[] driverLogDailyData = null;
    /**
     * Count of submitted daily jobs that have not yet called dailyLoadFinished. It is read and
     * changed only while holding this object's monitor.
     */
    private int pendingLoads = 0;

    public DriverLogDataDownloadService(Context context, AuthResponseToken authResponseToken, AuthenticateResponse authenticateResponse,
                                        HeaderData headerData, int numberOfDays, boolean showEdits,
                                        DriverLogDailyDataDownloadService.DownloadAction downLoadAction,
                                        RemoteDataSyncService remoteDataSyncService) {
        super(context);
        this.authResponseToken = authResponseToken;
        this.authenticateResponse = authenticateResponse;
        this.headerData = headerData;
        this.numberOfDays = numberOfDays;
        this.showEdits = showEdits;
        this.downloadAction = downLoadAction;
        this.remoteDataSyncService = remoteDataSyncService;
    }

    /**
     * Runs on a background thread and blocks until every submitted daily job has reported back.
     * Only then does it fire exactly one of the two sync-service callbacks.
     */
    public void run() {
        setError(null);
        long start = System.currentTimeMillis();
        // Request dates go out as GMT timestamps with milliseconds and no zone suffix.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        // This map is shared across the loop, and its date keys are overwritten for each day, so
        // submitJob hands each job its own copy.
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("showEdits", Boolean.toString(showEdits));
        parameters.put("cdl", headerData.getCdl());
        parameters.put("authkey", authResponseToken.getKey());
        parameters.put("companyLocationID", authenticateResponse.getCompanyLocationId().toString());
        parameters.put("companyLocationId", authenticateResponse.getCompanyLocationId().toString());
        parameters.put("locationId", authenticateResponse.getCompanyLocationId().toString());
        parameters.put("companyID", authenticateResponse.getCompanyLocationId().toString());
        parameters.put("driverId", headerData.getDriverId().toString());
        parameters.put("clientTimezone", authenticateResponse.getTimezoneId());

        DriverStatusService driverStatusService = new DriverStatusService(getContext(), authResponseToken.getKey(),
                authenticateResponse.getCompanyLocationId(), headerData.getCdl(), authenticateResponse.getTimezoneId(), remoteDataSyncService);
        // A failed status load sets the error, so no daily jobs are submitted and the failure
        // callback fires after the wait.
        DriverStatus driverStatus = driverStatusService.loadDriverStatusFromServer();
        setError(driverStatusService.getError());
        if(getError() == null) {
            driverLogDailyData = new DriverLogDailyData[numberOfDays];
            Calendar cal = GregorianCalendar.getInstance();
            cal.setTime(headerData.getDate());
            // Submission stops as soon as any error is set, including one posted by an already
            // finished daily job. The remaining slots then stay null.
            for (int offset = 0; offset < numberOfDays && getError() == null; offset++) {
                Date workDate = cal.getTime();
                cal.add(Calendar.DATE, 1);
                Date endDate = cal.getTime();
                parameters.put("startDate", sdf.format(workDate));
                parameters.put("workDate", sdf.format(workDate));
                parameters.put("endDate", sdf.format(endDate));

                submitJob(parameters, offset, workDate, downloadAction);
                // The net step is one day back. For a header date D, offset 0 requests D to D+1;
                // the calendar then moves to D-1, so offset 1 requests D-1 to D.
                cal.add(Calendar.DATE, -2); // Step back to the day before this loop's work date
            }
        }
        // With no jobs submitted, pendingLoads is already zero and the loop falls straight
        // through. The while loop also absorbs a notify sent between two submissions, when the
        // count briefly reached zero.
        synchronized (this) {
            try {
                // Wait until every submitted daily load has reported back
                while (pendingLoads > 0) {
                    this.wait();
                }
            } catch (Exception e) {
            }
        }
        // The reported time covers the status load, every daily job and the wait.
        trackerTiming(remoteDataSyncService, "driverLogData", authenticateResponse.getCompanyLocationId().toString(), headerData.getDriverId().toString(),
                System.currentTimeMillis() - start);
        if (getError() == null) {
            remoteDataSyncService.driverLogDailyDataLoaded(headerData, driverStatus, driverLogDailyData, downloadAction);
        } else {
            Log.e("DriverLogDataDownload", "Error downloading data", getError());
            remoteDataSyncService.driverLogDailyDataLoadFailed(getError(), downloadAction);
        }


    }

    /**
     * Being synchronized, this holds the monitor across submit and increment. A job that finishes
     * at once blocks in dailyLoadFinished until the count has been raised, so the count never goes
     * negative or reaches zero early.
     */
    private synchronized void submitJob(HashMap<String, String> parameters, int offset, Date workDate,
                                        DriverLogDailyDataDownloadService.DownloadAction downloadAction){
        // A shallow copy is enough, because all values are Strings and only the map itself is
        // later changed.
        HashMap<String, String> serviceParameters = (HashMap)parameters.clone();
        DriverLogDailyDataDownloadService driverLogDailyDataDownloadService =
                new DriverLogDailyDataDownloadService(getContext(), serviceParameters,
                        this, offset, authenticateResponse.getContactId(), workDate, downloadAction);
        remoteDataSyncService.getExecutor().submit(driverLogDailyDataDownloadService);
        pendingLoads ++;
    }

    /**
     * Called by each daily job from an executor thread. Only the first reported error is kept. A
     * successful job stores its data at its own offset, so completion order does not matter.
     */
    public synchronized void dailyLoadFinished(DriverLogDailyDataDownloadService driverLogDailyDataDownloadService){
        pendingLoads --;
        if(driverLogDailyDataDownloadService.getError() != null){
            if(getError() == null){
                setError(driverLogDailyDataDownloadService.getError());
            }
        } else {
            this.driverLogDailyData[driverLogDailyDataDownloadService.getOffset()] = driverLogDailyDataDownloadService.getDriverLogDailyData();
        }
        // Wakes run() once the last outstanding job has reported.
        if(pendingLoads == 0){
            notify();
        }
    }

    public RemoteDataSyncService getRemoteDataSyncService() {
        return remoteDataSyncService;
    }
}
