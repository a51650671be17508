/*
 * Runs the app's remote requests on a worker pool and reports each outcome as a broadcast. A
 * client binds, takes the Messenger from LocalBinder and sends a Message whose what is one of the
 * request codes and whose Bundle holds the arguments. IncomingHandler unpacks the Bundle and calls
 * the matching private method, which builds a task, passes it this service for its callbacks and
 * submits it to the shared executor. The public result methods turn each outcome into an Intent
 * limited to this app's package. Two flows chain: a header load feeds a daily-data load, and a
 * multi-event delete resubmits itself once per event. The executor exists only between onCreate
 * and onDestroy, so requests must arrive in that window.
 */
package dorlaren.android.dlog.backend.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import dorlaren.android.dlog.MyApp;
import dorlaren.android.dlog.R;
import dorlaren.android.dlog.backend.model.Asset;
import dorlaren.android.dlog.backend.model.AuthResponseToken;
import dorlaren.android.dlog.backend.model.AuthenticateResponse;
import dorlaren.android.dlog.backend.model.DriverEvent;
import dorlaren.android.dlog.backend.model.DriverInfo;
import dorlaren.android.dlog.backend.model.DriverLogComment;
import dorlaren.android.dlog.backend.model.DriverLogDailyData;
import dorlaren.android.dlog.backend.model.DriverLogSummaryModel;
import dorlaren.android.dlog.backend.model.DriverStatus;
import dorlaren.android.dlog.backend.model.HeaderData;
import dorlaren.android.dlog.backend.model.LoginInfo;
import dorlaren.android.dlog.backend.model.portal.capability.CapabilityManager;
import dorlaren.android.dlog.backend.remote.HTTPForbiddenAccessException;
import dorlaren.android.dlog.backend.remote.NetworkNotConnectedException;
import dorlaren.android.dlog.backend.services.authentication.DriverLogAuthenticationService;
import dorlaren.android.dlog.backend.services.dlogData.DriverLogDataDownloadService;
import dorlaren.android.dlog.backend.services.dlogData.dailydata.DriverLogDailyDataDownloadService;

public class RemoteDataSyncService extends Service {

    /**
     * Request codes carried in Message.what and matched by IncomingHandler; each code decides
     * which Bundle keys are read and which private method runs. REFRESH_DLOG_DATA and
     * RESIZE_DLOG_DATA reach the same download method and differ only in the DownloadAction
     * passed, which later picks the broadcast sent on completion.
     */
    public static final int AUTHENTICATE_USER = 1;
    public static final int USER_HINT = 2;
    public static final int DLOG_DATA_LOAD = 3;
    public static final int DLOG_SUMMARY_LOAD = 4;
    public static final int DLOG_ASSETS_LOAD = 5;
    public static final int ADD_DRIVER_LOG_EVENT = 6;
    public static final int REFRESH_DLOG_DATA = 7;
    public static final int DELETE_DRIVER_LOG_EVENTS = 8;
    public static final int DRIVER_LOG_PDF_DOWNLOAD = 9;
    public static final int EMAIL_DRIVER_LOG = 10;
    public static final int FAX_DRIVER_LOG = 11;
    public static final int LOG_USER_OFF = 12;
    public static final int RESIZE_DLOG_DATA = 13;
    public static final int DRIVER_LOG_FILE_ATTACHMENT_PDF_DOWNLOAD = 14;

    /**
     * Broadcast actions sent through broadcastToApp. Each request has a success action and one or
     * more failure actions, and receivers should match on these constants rather than on literal
     * strings.
     */
    public static final String USER_AUTHENTICATED = "dorlaren.android.dlog.backend.services.USER_AUTHENTICATED_INTENT";
    public static final String USER_AUTHENTICATION_FAILED = "dorlaren.android.dlog.backend.services.USER_AUTHENTICATION_FAILED_INTENT";
    public static final String USER_AUTHENTICATION_INVALID_CREDENTIALS =
            "dorlaren.android.dlog.backend.services.USER_AUTHENTICATION_INVALID_CREDENTIALS";

    /**
     * Load, refresh and resize of daily data each have their own success and failure action,
     * chosen by the DownloadAction that comes back in the callbacks.
     */
    public static final String DLOG_DATA_LOADED = "dorlaren.android.dlog.backend.services.DLOG_DATA_LOADED";
    public static final String DLOG_DATA_RESIZED = "dorlaren.android.dlog.backend.services.DLOG_DATA_RESIZED";
    public static final String DLOG_DATA_REFRESHED = "dorlaren.android.dlog.backend.services.DLOG_DATA_REFRESHED";
    public static final String DLOG_DATA_REFRESH_FAILED = "dorlaren.android.dlog.backend.services.DLOG_DATA_REFRESH_FAILED";
    public static final String DLOG_DATA_LOAD_FAILED = "dorlaren.android.dlog.backend.services.DLOG_DATA_LOAD_FAILED";
    public static final String DLOG_DATA_RESIZE_FAILED = "dorlaren.android.dlog.backend.services.DLOG_DATA_RESIZED_FAILED";

    public static final String DLOG_SUMMARY_LOADED = "dorlaren.android.dlog.backend.services.DLOG_SUMMARY_LOADED";
    public static final String DLOG_SUMMARY_LOAD_FAILED = "dorlaren.android.dlog.backend.services.DLOG_SUMMARY_LOAD_FAILED";

    public static final String DLOG_ASSETS_LOADED = "dorlaren.android.dlog.backend.services.DLOG_ASSETS_LOADED";
    public static final String DLOG_ASSETS_LOAD_FAILED = "dorlaren.android.dlog.backend.services.DLOG_ASSETS_LOAD_FAILED";

    public static final String USER_HINT_LOADED = "dorlaren.android.dlog.backend.services.USER_HINT_LOADED";
    public static final String USER_HINT_LOAD_FAILED = "dorlaren.android.dlog.backend.services.USER_HINT_LOAD_FAILED";
    public static final String USER_HINT_INVALID = "dorlaren.android.dlog.backend.services.USER_HINT_INVALID";

    /**
     * An add failure carries a localized message extra, while a delete failure carries no extras.
     */
    public static final String DRIVER_LOG_EVENT_ADDED = "dorlaren.android.dlog.backend.services.DRIVER_LOG_EVENT_ADDED";
    public static final String DRIVER_LOG_EVENT_ADD_FAILED = "dorlaren.android.dlog.backend.services.DRIVER_LOG_EVENT_ADD_FAILED";

    public static final String DRIVER_LOG_EVENTS_DELETED = "dorlaren.android.dlog.backend.services.DRIVER_LOG_EVENTS_DELETED";
    public static final String DRIVER_LOG_EVENTS_DELETE_FAILED = "dorlaren.android.dlog.backend.services.DRIVER_LOG_EVENTS_DELETE_FAILED";

    /**
     * Both PDF success actions carry the produced name in the fileName extra; their failures carry
     * nothing.
     */
    public static final String DRIVER_LOG_PDF_DOWNLOADED = "dorlaren.android.dlog.backend.services.DRIVER_LOG_PDF_DOWNLOADED";
    public static final String DRIVER_LOG_PDF_DOWNLOAD_FAILED = "dorlaren.android.dlog.backend.services.DRIVER_LOG_PDF_DOWNLOAD_FAILED";

    public static final String DRIVER_LOG_FILE_ATTACHMENT_PDF_DOWNLOADED =
            "dorlaren.android.dlog.backend.services.DRIVER_LOG_FILE_ATTACHMENT_PDF_DOWNLOADED";
    public static final String DRIVER_LOG_FILE_ATTACHMENT_PDF_DOWNLOAD_FAILED =
            "dorlaren.android.dlog.backend.services.DRIVER_LOG_FILE_ATTACHMENT_PDF_DOWNLOAD_FAILED";


    public static final String EMAIL_DRIVER_LOG_COMPLETED = "dorlaren.android.dlog.backend.services.EMAIL_DRIVER_LOG_COMPLETED";
    public static final String EMAIL_DRIVER_LOG_FAILED = "dorlaren.android.dlog.backend.services.EMAIL_DRIVER_LOG_FAILED";

    public static final String FAX_DRIVER_LOG_COMPLETED = "dorlaren.android.dlog.backend.services.FAX_DRIVER_LOG_COMPLETED";
    public static final String FAX_DRIVER_LOG_FAILED = "dorlaren.android.dlog.backend.services.FAX_DRIVER_LOG_FAILED";

    public static final String LOG_USER_OFF_COMPLETED = "dorlaren.android.dlog.backend.services.LOG_USER_OFF_COMPLETED";
    public static final String LOG_USER_OFF_FAILED = "dorlaren.android.dlog.backend.services.LOG_USER_OFF_FAILED";

    /**
     * Static so isRunning can answer without a service instance. It is set only in onStartCommand
     * and cleared in onDestroy, so a service that is only bound reports false.
     */
    private static boolean running = false;


    /**
     * Worker pool for all requests, created in onCreate and shut down in onDestroy. Each request
     * method submits at most one task here and returns at once; addDriverLogEvent submits none
     * when it rejects the event locally.
     */
    private ScheduledThreadPoolExecutor executor;
    private int startId;

    // Handler for incoming messages
    private final Messenger mMessenger = new Messenger(new IncomingHandler(this));
    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    /**
     * Returned from onBind; a client in the same process can cast the IBinder to LocalBinder and
     * take the Messenger to send request Messages.
     */
    public class LocalBinder extends Binder {
        public Messenger getMessenger() {
            return mMessenger;
        }
    }

    // Static inner class dispatching messages to the service
    private static class IncomingHandler extends Handler {

        // Reference to outer class
        private RemoteDataSyncService remoteDataSyncService;

        /**
         * Holds a strong reference to the service, so each message is dispatched straight to its
         * private methods.
         */
        public IncomingHandler(RemoteDataSyncService remoteDataSyncService) {
            this.remoteDataSyncService = remoteDataSyncService;
        }

        @Override
        public void handleMessage(Message msg) {
            // A Handler built without a Looper runs on the thread that constructed it, so each
            // case only unpacks the Bundle and hands off, leaving the network work to the
            // executor. Bundle getters give null, 0 or false for a missing key, and several
            // targets dereference their arguments at once, so senders must use these exact keys.
            switch (msg.what) {

                case AUTHENTICATE_USER:
                    remoteDataSyncService.driverLogAuthenticate((LoginInfo) msg.getData().getParcelable("loginInfo"));
                    break;
                case USER_HINT:
                    // dot and pin pass through unchanged; the result comes back through
                    // userHintLoaded or userHintLoadFailed.
                    remoteDataSyncService.getUserHint(msg.getData().getString("dot"), msg.getData().getString("pin"));
                    break;
                case DLOG_DATA_LOAD:
                    // A daysToShow of -1 leaves the range to the header returned by the server;
                    // see headerDataLoaded. A missing key reads as 0, not -1.
                    remoteDataSyncService.getHeaderData((AuthResponseToken) msg.getData().getParcelable("authResponseToken"),
                            (AuthenticateResponse) msg.getData().getParcelable("authenticateResponse"),
                            (DriverInfo) msg.getData().getParcelable("driverInfo"),
                            msg.getData().getInt("daysToShow"));
                    break;
                case DLOG_SUMMARY_LOAD:
                    remoteDataSyncService.getDriverLogSummaryData((AuthResponseToken) msg.getData().getParcelable("authResponseToken"),
                            (AuthenticateResponse) msg.getData().getParcelable("authenticateResponse"),
                            (HeaderData) msg.getData().getParcelable("headerData"));
                    break;
                case DLOG_ASSETS_LOAD:
                    remoteDataSyncService.getDriverLogAssets((AuthResponseToken) msg.getData().getParcelable("authResponseToken"),
                            (AuthenticateResponse) msg.getData().getParcelable("authenticateResponse"));
                    break;
                case ADD_DRIVER_LOG_EVENT:
                    // The daily-data list is searched in addDriverLogEvent to find the day the
                    // event belongs to before anything is sent.
                    remoteDataSyncService.addDriverLogEvent((AuthResponseToken) msg.getData().getParcelable("authResponseToken"),
                            (AuthenticateResponse) msg.getData().getParcelable("authenticateResponse"),
                            (DriverEvent) msg.getData().getParcelable("driverEvent"),
                            msg.getData().getParcelableArrayList("driverLogDailyData"));
                    break;
                case REFRESH_DLOG_DATA:
                    remoteDataSyncService.getDriverLogDailyData((AuthResponseToken) msg.getData().getParcelable("authResponseToken"),
                            (AuthenticateResponse) msg.getData().getParcelable("authenticateResponse"),
                            (HeaderData) msg.getData().getParcelable("headerData"),
                            msg.getData().getInt("daysToLoad"), DriverLogDailyDataDownloadService.DownloadAction.REFRESH);
                    break;
                case DELETE_DRIVER_LOG_EVENTS:
                    // A fresh empty list collects the events as each single delete succeeds;
                    // driverEventSaved moves them over one at a time.
                    remoteDataSyncService.deleteDriverLogEvent((AuthResponseToken) msg.getData().getParcelable("authResponseToken"),
                            (AuthenticateResponse) msg.getData().getParcelable("authenticateResponse"),
                            msg.getData().getParcelableArrayList("driverEvents"),
                            new ArrayList<DriverEvent>());
                    break;
                case DRIVER_LOG_PDF_DOWNLOAD:
                    remoteDataSyncService.getDriverLogPdfFile((AuthResponseToken) msg.getData().getParcelable("authResponseToken"),
                            (AuthenticateResponse) msg.getData().getParcelable("authenticateResponse"),
                            (HeaderData) msg.getData().getParcelable("headerData"),
                            msg.getData().getInt("daysToShow"), msg.getData().getBoolean("hideViolations"));
                    break;
                // Email and fax take only the token from the Bundle; the authentication response
                // is not read for them.
                case EMAIL_DRIVER_LOG:
                    remoteDataSyncService.emailDriverLog((AuthResponseToken) msg.getData().getParcelable("authResponseToken"),
                            msg.getData().getString("emailAddress"));
                    break;
                case FAX_DRIVER_LOG:
                    remoteDataSyncService.faxDriverLog((AuthResponseToken) msg.getData().getParcelable("authResponseToken"),
                            msg.getData().getString("faxNumber"));
                    break;
                case LOG_USER_OFF:
                    // Runs the file-delete task; its outcome comes back through
                    // driverLogFilesDeleted as LOG_USER_OFF_COMPLETED or LOG_USER_OFF_FAILED.
                    remoteDataSyncService.deleteUserFiles();
                    break;
                case RESIZE_DLOG_DATA:
                    remoteDataSyncService.getDriverLogDailyData((AuthResponseToken) msg.getData().getParcelable("authResponseToken"),
                            (AuthenticateResponse) msg.getData().getParcelable("authenticateResponse"),
                            (HeaderData) msg.getData().getParcelable("headerData"),
                            msg.getData().getInt("daysToLoad"), DriverLogDailyDataDownloadService.DownloadAction.RESIZE);
                    break;
                case DRIVER_LOG_FILE_ATTACHMENT_PDF_DOWNLOAD:
                    // getLong and getBoolean return primitives that are boxed to match the Long
                    // and Boolean parameters; a missing key gives 0 and false.
                    remoteDataSyncService.getDriverLogManualPdfFile((AuthResponseToken) msg.getData().getParcelable("authResponseToken"),
                            (AuthenticateResponse) msg.getData().getParcelable("authenticateResponse"),
                            msg.getData().getLong("fileAttachmentId"),
                            msg.getData().getBoolean("asAttachment"));
                default:
                    // The base Handler ignores any message it is given, so unknown codes have no
                    // effect.
                    super.handleMessage(msg);

            }
        }
    }

    private void getUserHint(String dot, String pin) {

        this.executor.submit(new UserHintService(getApplicationContext(), dot, pin, this));
    }

    /**
     * Both outcomes put the token key under the extra hint; isValid alone chooses USER_HINT_LOADED
     * or USER_HINT_INVALID, so receivers tell them apart by action, not payload.
     */
    public void userHintLoaded(AuthResponseToken authResponseToken) {

        if (authResponseToken.isValid()) {
            Intent intent = new Intent(USER_HINT_LOADED);
            intent.putExtra("hint", authResponseToken.getKey());
            broadcastToApp(intent);
        } else {
            Intent intent = new Intent(USER_HINT_INVALID);
            intent.putExtra("hint", authResponseToken.getKey());
            broadcastToApp(intent);
        }
    }

    /**
     * An analytics hit is sent and USER_HINT_LOAD_FAILED is broadcast, so the sign-in screen takes
     * its loading view down.
     */
    public void userHintLoadFailed(Throwable error){

        // Analytics
        Tracker t = ((MyApp) getApplication()).getTracker();
        // The cast requires the Application to be MyApp; the description names the failing
        // callback, and setFatal(false) records it as a non-fatal exception.
        t.send(new HitBuilders.ExceptionBuilder()
                .setDescription("RemoteDataSyncService:userHintLoadFailed")
                .setFatal(false)
                .build());

        Intent intent = new Intent(USER_HINT_LOAD_FAILED);
        broadcastToApp(intent);
    }


    private void driverLogAuthenticate(LoginInfo loginInfo) {

        // Authentication reports back through driverLogAuthenticated or
        // driverLogAuthenticationFailed.
        this.executor.submit(new DriverLogAuthenticationService(getApplicationContext(), loginInfo, this));
    }

    /**
     * Packs the whole sign-in result into one broadcast so the receiver gets the token, account
     * response, driver, capabilities and comments together. Each value must be Parcelable or
     * Serializable for these putExtra overloads to accept it.
     */
    public void driverLogAuthenticated(LoginInfo loginInfo, AuthResponseToken authResponseToken,
                                       DriverInfo driverInfo, CapabilityManager capabilityManager,
                                       AuthenticateResponse authenticateResponse, ArrayList<DriverLogComment> driverLogComments) {

        Intent intent = new Intent(USER_AUTHENTICATED);

        intent.putExtra("loginInfo", loginInfo);
        intent.putExtra("capabilityManager", capabilityManager);
        intent.putParcelableArrayListExtra("driverLogComments", driverLogComments);
        intent.putExtra("driverInfo", driverInfo);
        intent.putExtra("authenticateResponse", authenticateResponse);
        intent.putExtra("authResponseToken", authResponseToken);

        broadcastToApp(intent);
    }

    public void driverLogAuthenticationFailed(Throwable error) {

        Intent intent;

        // A forbidden response is treated as bad credentials. Every other error becomes the
        // general authentication failure, whose errorCode tells no network from a server failure.
        if (error instanceof HTTPForbiddenAccessException) {
            intent = new Intent(USER_AUTHENTICATION_INVALID_CREDENTIALS);
            broadcastToApp(intent);
        } else {
            intent = new Intent(USER_AUTHENTICATION_FAILED);
            intent.putExtra("errorCode", errorCode(error));
            broadcastToApp(intent);
        }
    }

    private void deleteUserFiles() {

        this.executor.submit(new DriverLogDailyDataDeleteFilesService(getApplicationContext(), this));
    }

    public void driverLogFilesDeleted(DriverLogDailyDataDeleteFilesService driverLogDailyDataDeleteFilesService) {

        // A null error from the finished delete task means success; any recorded error yields
        // LOG_USER_OFF_FAILED with no details.
        if (driverLogDailyDataDeleteFilesService.getError() == null) {
            Intent intent = new Intent(LOG_USER_OFF_COMPLETED);
            broadcastToApp(intent);
        } else {
            Intent intent = new Intent(LOG_USER_OFF_FAILED);
            broadcastToApp(intent);
        }
    }

    /**
     * Reads the static flag, so it answers for the current process only and says nothing about
     * whether a client is bound.
     */
    public static boolean isRunning() {
        return running;
    }

    /**
     * First step of a chained load. Once the header arrives, headerDataLoaded starts the
     * daily-data download with action LOAD, which broadcasts DLOG_DATA_LOADED or
     * DLOG_DATA_LOAD_FAILED; a header failure broadcasts DLOG_DATA_LOAD_FAILED itself.
     */
    private void getHeaderData(AuthResponseToken authResponseToken,
                               AuthenticateResponse authenticateResponse,
                               DriverInfo driverInfo,
                               int daysToShow) {

        this.executor.submit(new HeaderDataService(getApplicationContext(), authResponseToken,
                authenticateResponse, driverInfo, daysToShow, this));
    }

    /**
     * Second step of the chain started in getHeaderData; -1 is the marker for using the header's
     * own day count. Example: daysToShow -1 with a header of 14 loads 14 days, while a request of
     * 7 loads 7 whatever the header says. The action is fixed to LOAD, so success goes out as
     * DLOG_DATA_LOADED with the header attached.
     */
    public void headerDataLoaded(AuthResponseToken authResponseToken,
                                 AuthenticateResponse authenticateResponse,
                                 HeaderData headerData,
                                 int daysToShow) {

        // Load
        getDriverLogDailyData(authResponseToken, authenticateResponse, headerData,
                daysToShow == -1 ? headerData.getDaysToShow() : daysToShow,
                DriverLogDailyDataDownloadService.DownloadAction.LOAD);
    }

    /**
     * A header failure is recorded as a non-fatal analytics exception and ends the load like a
     * failed daily-data load.
     */
    public void headerDataLoadFailed(Throwable error){

        // Analytics
        Tracker t = ((MyApp) getApplication()).getTracker();
        t.send(new HitBuilders.ExceptionBuilder()
                .setDescription("RemoteDataSyncService:headerDataLoadFailed")
                .setFatal(false)
                .build());
        // Reuses the LOAD failure path, so the receiver gets the same DLOG_DATA_LOAD_FAILED with
        // an errorCode whether the header or the daily data failed.
        driverLogDailyDataLoadFailed(error, DriverLogDailyDataDownloadService.DownloadAction.LOAD);
    }

    private void getDriverLogDailyData(AuthResponseToken authResponseToken,
                                       AuthenticateResponse authenticateResponse, HeaderData headerData,
                                       int daysToShow, DriverLogDailyDataDownloadService.DownloadAction downloadAction) {

        // One download task serves load, refresh and resize; downloadAction travels with it and
        // comes back in the callbacks to pick the broadcast.
        this.executor.submit(new DriverLogDataDownloadService(getApplicationContext(),
                authResponseToken, authenticateResponse, headerData, daysToShow, true, downloadAction, this));
    }

    public void driverLogDailyDataLoaded(HeaderData headerData, DriverStatus driverStatus,
                                         DriverLogDailyData[] driverLogDailyData,
                                         DriverLogDailyDataDownloadService.DownloadAction downloadAction) {

        Intent intent;
        // putParcelableArrayListExtra needs an ArrayList, so the array is copied into one;
        // Arrays.asList alone returns a fixed-size list of another type.
        ArrayList<DriverLogDailyData> driverLogDailyDataList = new ArrayList<>(Arrays.asList(driverLogDailyData));

        // REFRESH sends only the days and the status; LOAD and every other action, which from the
        // handler can only be RESIZE, also attach headerData.
        if (downloadAction == DriverLogDailyDataDownloadService.DownloadAction.REFRESH) {

            intent = new Intent(DLOG_DATA_REFRESHED);
            intent.putParcelableArrayListExtra("driverLogDailyData", driverLogDailyDataList);
            intent.putExtra("driverStatus", driverStatus);
            broadcastToApp(intent);
        } else {
            if (downloadAction == DriverLogDailyDataDownloadService.DownloadAction.LOAD) {

                intent = new Intent(DLOG_DATA_LOADED);
                intent.putParcelableArrayListExtra("driverLogDailyData", driverLogDailyDataList);
                intent.putExtra("headerData", headerData);
                intent.putExtra("driverStatus", driverStatus);
                broadcastToApp(intent);
            } else {

                intent = new Intent(DLOG_DATA_RESIZED);
                intent.putParcelableArrayListExtra("driverLogDailyData", driverLogDailyDataList);
                intent.putExtra("headerData", headerData);
                intent.putExtra("driverStatus", driverStatus);
                broadcastToApp(intent);
            }
        }
    }

    public void driverLogDailyDataLoadFailed(Throwable error,
                                             DriverLogDailyDataDownloadService.DownloadAction downloadAction) {

        Intent intent;
        // Only a LOAD failure carries errorCode, so only that receiver can tell no network from a
        // server failure; refresh and resize failures send the bare action.
        if (downloadAction == DriverLogDailyDataDownloadService.DownloadAction.REFRESH) {

            intent = new Intent(DLOG_DATA_REFRESH_FAILED);
            broadcastToApp(intent);
        } else {
            if (downloadAction == DriverLogDailyDataDownloadService.DownloadAction.LOAD) {

                intent = new Intent(DLOG_DATA_LOAD_FAILED);
                intent.putExtra("errorCode", errorCode(error));
                broadcastToApp(intent);
            } else {
                intent = new Intent(DLOG_DATA_RESIZE_FAILED);
                broadcastToApp(intent);
            }
        }
    }

    /**
     * Builds the full parameter map here from the token, account response and header; the summary
     * task receives only the map.
     */
    private void getDriverLogSummaryData(AuthResponseToken authResponseToken,
                                         AuthenticateResponse authenticateResponse, HeaderData headerData) {

        // Both dates are sent in GMT with milliseconds; Locale.US keeps the digits ASCII whatever
        // the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        Map<String, String> parameters = new HashMap<>();
        parameters.put("authkey", authResponseToken.getKey());
        // getCompanyLocationId and getDriverId are objects sent through toString, so a null value
        // throws here before any task is submitted.
        parameters.put("companyLocationID", authenticateResponse.getCompanyLocationId().toString());
        parameters.put("driverId", headerData.getDriverId().toString());
        parameters.put("cdl", headerData.getCdl());

        // Start Date (End Date - Days to Show)
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(headerData.getDate());
        // Calendar.add on DAY_OF_MONTH carries across month and year ends. Example: with
        // daysToShow 7, startDate falls seven calendar days before endDate at the same local time
        // of day.
        cal.add(Calendar.DAY_OF_MONTH, 0 - headerData.getDaysToShow());
        parameters.put("startDate", sdf.format(cal.getTime()));
        parameters.put("endDate", sdf.format(headerData.getDate()));
        // The zone id comes from the authentication response, independent of the device zone and
        // of the GMT formatting above.
        parameters.put("clientTimezone", authenticateResponse.getTimezoneId());

        this.executor.submit(new DriverLogSummaryService(getApplicationContext(), parameters, this));
    }

    public void driverSummaryLoaded(ArrayList<DriverLogSummaryModel> driverLogSummary) {

        Intent intent;
        intent = new Intent(DLOG_SUMMARY_LOADED);
        intent.putParcelableArrayListExtra("driverLogSummary", driverLogSummary);
        broadcastToApp(intent);
    }

    public void driverSummaryLoadFailed(Throwable error) {

        // The error is dropped; receivers learn only that the summary failed.
        Intent intent = new Intent(DLOG_SUMMARY_LOAD_FAILED);
        broadcastToApp(intent);
    }

    private void getDriverLogAssets(AuthResponseToken authResponseToken,
                                    AuthenticateResponse authenticateResponse) {

        // Assets need only the session key and company location; no driver or date range is sent.
        Map<String, String> parameters = new HashMap<>();
        parameters.put("authkey", authResponseToken.getKey());
        parameters.put("companyLocationID", authenticateResponse.getCompanyLocationId().toString());

        this.executor.submit(new DriverLogAssetsService(getApplicationContext(), parameters, this));
    }

    public void driverLogAssetsLoaded(ArrayList<Asset> assets) {

        Intent intent;
        intent = new Intent(DLOG_ASSETS_LOADED);
        intent.putParcelableArrayListExtra("assets", assets);
        broadcastToApp(intent);
    }

    public void driverLogAssetsLoadFailed(Throwable error) {

        Intent intent = new Intent(DLOG_ASSETS_LOAD_FAILED);
        broadcastToApp(intent);
    }

    /**
     * Checks the event against the caller's daily data before any server call, and submits the
     * save only when the check passes or no matching day exists.
     */
    private void addDriverLogEvent(AuthResponseToken authResponseToken,
                                   AuthenticateResponse authenticateResponse,
                                   DriverEvent driverEvent, ArrayList<DriverLogDailyData> driverLogDailyDataList) {

        // Stays null until a day is found; the loop condition stops at the first match.
        DriverLogDailyData driverLogDailyData = null;

        // Find the Correct Driver Log Daily Data
        Iterator<DriverLogDailyData> driverLogDailyDataIterator = driverLogDailyDataList.iterator();

        // Scans in list order and takes the first day whose work date is strictly earlier than the
        // event time, so the result depends on how the caller ordered the list. Example: with days
        // ordered newest first and work dates at day start, an event during yesterday fails the
        // check against today and matches yesterday.
        while (driverLogDailyDataIterator.hasNext() && driverLogDailyData == null) {

            DriverLogDailyData temp = driverLogDailyDataIterator.next();
            if (temp.getWorkDate().before(driverEvent.getEventTime())) {
                driverLogDailyData = temp;
            }
        }

        if (driverLogDailyData != null) {

            // The event is added first so isDrivingTimeReduced judges the day as it would be with
            // the event; this changes the object from the caller's list, not a copy made here.
            driverLogDailyData.getDriverEvents().add(driverEvent);

            if (driverLogDailyData.isDrivingTimeReduced()) {

                // On rejection the event is taken back out so the day is left as it was, and no
                // save is submitted; the localized message gives the reason.
                driverLogDailyData.getDriverEvents().remove(driverEvent);
                Intent intent = new Intent(DRIVER_LOG_EVENT_ADD_FAILED);
                intent.putExtra("message", getApplicationContext().getString(R.string.cannot_reduce_driving_time));
                broadcastToApp(intent);
            } else {
                // An accepted event stays in the day object and is sent as a one-element list with
                // an empty out list, the same shape the delete chain uses.
                ArrayList<DriverEvent> driverEventsIn = new ArrayList<>();
                driverEventsIn.add(driverEvent);
                this.executor.submit(new SaveDriverLogEventService(getApplicationContext(), authResponseToken, authenticateResponse,
                        driverEventsIn, new ArrayList<DriverEvent>(), "add", this));
            }
        } else {
            // No day precedes the event, so the driving-time check is skipped and the event is
            // sent as is.
            ArrayList<DriverEvent> driverEventsIn = new ArrayList<>();
            driverEventsIn.add(driverEvent);
            this.executor.submit(new SaveDriverLogEventService(getApplicationContext(), authResponseToken, authenticateResponse,
                    driverEventsIn, new ArrayList<DriverEvent>(), "add", this));
        }
    }

    /**
     * Each pass hands the task all remaining events; the callback moves one to driverEventsOut and
     * resubmits until none remain, so deletes run strictly one after another.
     */
    private void deleteDriverLogEvent(AuthResponseToken authResponseToken,
                                      AuthenticateResponse authenticateResponse,
                                      ArrayList<DriverEvent> driverEventsIn,
                                      ArrayList<DriverEvent> driverEventsOut) {

        this.executor.submit(new SaveDriverLogEventService(getApplicationContext(), authResponseToken, authenticateResponse,
                driverEventsIn, driverEventsOut, "remove", this));
    }

    public void driverEventSaved(AuthResponseToken authResponseToken,
                                 AuthenticateResponse authenticateResponse,
                                 ArrayList<DriverEvent> driverEventsIn,
                                 ArrayList<DriverEvent> driverEventsOut, String operationType) {

        Intent intent;
        // An add always carries a single event, so index 0 is the saved one.
        if (operationType.equals("add")) {

            intent = new Intent(DRIVER_LOG_EVENT_ADDED);
            intent.putExtra("driverEvent", driverEventsIn.get(0));
            broadcastToApp(intent);
        } else {
            if (operationType.equals("remove")) {

                // Add the driver event to the output ArrayList and remove from the input ArrayList
                driverEventsOut.add(driverEventsIn.remove(0));

                if (!driverEventsIn.isEmpty()) {
                    deleteDriverLogEvent(authResponseToken, authenticateResponse, driverEventsIn, driverEventsOut);
                } else {
                    intent = new Intent(DRIVER_LOG_EVENTS_DELETED);
                    intent.putParcelableArrayListExtra("driverEvents", driverEventsOut);
                    broadcastToApp(intent);
                }
            }
        }
    }

    /**
     * Any operation other than add is reported as a delete failure. A failure partway through a
     * delete chain broadcasts only the bare action, so events already moved to the out list are
     * not reported.
     */
    public void driverEventSaveError(Throwable error, String operationType) {

        Intent intent;

        if (operationType.equals("add")) {

            intent = new Intent(DRIVER_LOG_EVENT_ADD_FAILED);
            intent.putExtra("message", getApplicationContext().getString(R.string.driver_event_not_saved));
            broadcastToApp(intent);
        } else {

            intent = new Intent(DRIVER_LOG_EVENTS_DELETE_FAILED);
            broadcastToApp(intent);
        }
    }

    private void getDriverLogPdfFile(AuthResponseToken authResponseToken,
                                     AuthenticateResponse authenticateResponse,
                                     HeaderData headerData, int daysToShow, boolean hideViolations) {

        // Only the date part of the header date is sent, formatted in GMT.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        // The output name is the constant dlog.pdf, while the attachment download uses
        // dlog_manual.pdf, so the two never share a name.
        this.executor.submit(new DriverLogPDFDownloadService(getApplicationContext(),
                authResponseToken.getKey(), headerData.getDriverId(), sdf.format(headerData.getDate()), true,
                daysToShow, hideViolations, authenticateResponse.getCompanyLocationId(), "dlog.pdf", this));
    }

    public void driverLogPdfDownloaded(String fileName) {

        Intent intent = new Intent(DRIVER_LOG_PDF_DOWNLOADED);
        intent.putExtra("fileName", fileName);
        broadcastToApp(intent);
    }

    public void driverLogPdfDownloadFailed(Throwable error) {

        // The error is dropped; the failure broadcast has no extras.
        Intent intent = new Intent(DRIVER_LOG_PDF_DOWNLOAD_FAILED);
        broadcastToApp(intent);
    }


    private void getDriverLogManualPdfFile(AuthResponseToken authResponseToken,
                                     AuthenticateResponse authenticateResponse,
                                     Long fileAttachmentId, Boolean asAttachment) {
        // Fetches one attachment by its id; asAttachment and the company location pass through
        // unchanged.
        this.executor.submit(new DriverLogFileAttachmentPDFDownloadService(getApplicationContext(),
                authResponseToken.getKey(), fileAttachmentId, asAttachment,
                authenticateResponse.getCompanyLocationId(), "dlog_manual.pdf", this));
    }

    public void driverLogAttachmentPdfDownloaded(String fileName) {

        Intent intent = new Intent(DRIVER_LOG_FILE_ATTACHMENT_PDF_DOWNLOADED);
        intent.putExtra("fileName", fileName);
        broadcastToApp(intent);
    }

    public void driverLogAttachmentPdfDownloadFailed(Throwable error) {

        Intent intent = new Intent(DRIVER_LOG_FILE_ATTACHMENT_PDF_DOWNLOAD_FAILED);
        broadcastToApp(intent);
    }


    /**
     * Reached through EMAIL_DRIVER_LOG; only the session key and the address go to the task, with
     * no driver or date range.
     */
    public void emailDriverLog(AuthResponseToken authResponseToken, String emailAddress) {

        this.executor.submit(new EmailLogService(getApplicationContext(), authResponseToken.getKey(), emailAddress, this));
    }

    public void driverLogEmailed() {

        Intent intent = new Intent(EMAIL_DRIVER_LOG_COMPLETED);
        broadcastToApp(intent);
    }

    public void driverLogEmailFailed(Throwable error) {

        Intent intent = new Intent(EMAIL_DRIVER_LOG_FAILED);
        broadcastToApp(intent);
    }

    public void faxDriverLog(AuthResponseToken authResponseToken, String faxNumber) {
        // Same shape as emailDriverLog, with the fax number in place of the address.
        this.executor.submit(new FaxLogService(getApplicationContext(), authResponseToken.getKey(), faxNumber, this));
    }

    public void driverLogFaxed() {

        Intent intent = new Intent(FAX_DRIVER_LOG_COMPLETED);
        broadcastToApp(intent);
    }

    public void driverLogFaxFailed(Throwable error) {

        Intent intent = new Intent(FAX_DRIVER_LOG_FAILED);
        broadcastToApp(intent);
    }

    /**
     * The errorCode of a failure broadcast: no network, or any other server connection failure.
     */
    private static int errorCode(Throwable error) {
        return error instanceof NetworkNotConnectedException ? ExceptionHandlingRemoteDataService.NO_NETWORK_EXCEPTION
                : ExceptionHandlingRemoteDataService.SERVER_CONNECTION_EXCEPTION;
    }

    /**
     * Exposes the pool so other code can schedule on the same workers; it is null before onCreate
     * and refuses new tasks after onDestroy.
     */
    public ScheduledThreadPoolExecutor getExecutor() {
        return this.executor;
    }

    private void broadcastToApp(Intent intent) {
        // Setting the package limits delivery to receivers in this app, so extras such as the auth
        // token are not delivered to other apps.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }


    @Override
    public void onCreate() {

        // Core and maximum size are both 10; a ScheduledThreadPoolExecutor uses an unbounded
        // queue, so at most 10 tasks run at once and the rest wait their turn.
        executor = new ScheduledThreadPoolExecutor(10);
        executor.setMaximumPoolSize(10);
    }

    @Override
    public void onDestroy() {

        // shutdown lets queued tasks finish but refuses new ones, so a callback that submits
        // afterwards, such as the next pass of a delete chain, gets a RejectedExecutionException.
        this.executor.shutdown();
        running = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Marks the service started; START_STICKY asks the system to recreate it after it is
        // killed and call this again, possibly with a null intent, which is fine because the
        // intent is not read.
        running = true;
        this.startId = startId;
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder, and so the same Messenger and Handler.
        return mBinder;
    }


}
