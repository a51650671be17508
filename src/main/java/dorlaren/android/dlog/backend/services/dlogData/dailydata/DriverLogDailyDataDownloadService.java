/*
 * Fetches or restores one day of driver log data and reports back to the
 * DriverLogDataDownloadService that created it. With LOAD, run() first tries a JSON cache file
 * named by the work date, which only counts if it was modified within the last four hours. Any
 * other action deletes that file. Without cached data, five remote services are called in a fixed
 * order on the same parameters, and the chain stops at the first error. A fully successful
 * download is written back to the cache file, and dailyLoadFinished is then called on the parent.
 */
package dorlaren.android.dlog.backend.services.dlogData.dailydata;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import dorlaren.android.dlog.MyApp;
import dorlaren.android.dlog.backend.model.DriverApprovedAllEdits;
import dorlaren.android.dlog.backend.model.DriverEvent;
import dorlaren.android.dlog.backend.model.DriverLogDailyData;
import dorlaren.android.dlog.backend.model.DriverLogData;
import dorlaren.android.dlog.backend.model.InitialDriverState;
import dorlaren.android.dlog.backend.model.Mileage;
import dorlaren.android.dlog.backend.services.ExceptionHandlingRemoteDataService;
import dorlaren.android.dlog.backend.services.dlogData.DriverLogDataDownloadService;
import dorlaren.android.dlog.backend.services.dlogData.dailydata.services.DriverApprovedAllEditsService;
import dorlaren.android.dlog.backend.services.dlogData.dailydata.services.DriverLogDataService;
import dorlaren.android.dlog.backend.services.dlogData.dailydata.services.DriverLogService;
import dorlaren.android.dlog.backend.services.dlogData.dailydata.services.DriverMileageService;
import dorlaren.android.dlog.backend.services.dlogData.dailydata.services.InitialDriverStateService;

public class DriverLogDailyDataDownloadService extends ExceptionHandlingRemoteDataService implements Runnable {
    private HashMap<String, String> serviceParameters;
    private DriverLogDataDownloadService driverLogDataDownloadService;
    private int offset;
    private DriverLogDailyData driverLogDailyData;
    private Long contactId;
    private Date workDate;
    private DownloadAction downloadAction;
    /**
     * Each day's cache file is this prefix, an underscore, and the work date formatted as
     * yyyy-MM-dd_HH:mm in GMT.
     */
    private static String DRIVER_LOG_DATA_FILE_PREFIX = "driver_log_data";

    public DriverLogDailyDataDownloadService(Context context, HashMap<String, String> serviceParameters,
                                             DriverLogDataDownloadService driverLogDataDownloadService, int offset,
                                             Long contactId, Date workDate, DownloadAction downloadAction) {
        super(context);
        this.serviceParameters = serviceParameters;
        this.driverLogDataDownloadService = driverLogDataDownloadService;
        this.offset = offset;
        this.contactId = contactId;
        this.workDate = workDate;
        this.downloadAction = downloadAction;
    }

    /**
     * Runs on the parent's executor. After it finishes, the parent reads offset, error and data
     * through the getters.
     */
    @Override
    public void run() {
        if(downloadAction == DownloadAction.LOAD) {
            try {
                driverLogDailyData = loadDriverLogDailyData(workDate, contactId);
            } catch (FileNotFoundException e) {
                driverLogDailyData = null;
            } catch (IOException e) {
                e.printStackTrace();
                driverLogDailyData = null;
            }
        } else {
            // File.delete also returns false when no cache file exists, so a tracker report here
            // does not by itself mean a delete failed.
            boolean deletedFile = deleteFile();
            if(!deletedFile){
                Tracker t = ((MyApp) driverLogDataDownloadService.getRemoteDataSyncService().getApplication()).getTracker();
                t.send(new HitBuilders.ExceptionBuilder()
                                .setDescription(this.getClass().getName() + ":deleteFile:returned false?")
                                .setFatal(false)
                                .build()
                );
            }
        }
        // Reached for every non-LOAD action and whenever the cache gave nothing. Each step runs
        // only if all previous ones succeeded, and a failure leaves the partly filled object with
        // the error set.
        if(driverLogDailyData == null) {
            driverLogDailyData = new DriverLogDailyData();
            driverLogDailyData.setWorkDate(workDate);
            DriverApprovedAllEditsService driverApprovedAllEditsService =
                    new DriverApprovedAllEditsService(getContext(), serviceParameters);
            DriverApprovedAllEdits driverApprovedAllEdits = driverApprovedAllEditsService.run();
            setError(driverApprovedAllEditsService.getError());
            if (getError() == null) {
                driverLogDailyData.setDriverApprovedAllEdits(driverApprovedAllEdits);


                DriverLogDataService driverLogDataService = new DriverLogDataService(getContext(), serviceParameters);
                DriverLogData driverLogData = driverLogDataService.run();
                setError(driverLogDataService.getError());
                if (getError() == null) {
                    driverLogDailyData.setDriverLogData(driverLogData);


                    DriverMileageService mileageService = new DriverMileageService(getContext(), serviceParameters);
                    ArrayList<Mileage> mileage = mileageService.run();
                    setError(mileageService.getError());
                    if (getError() == null) {
                        driverLogDailyData.setMileage(mileage);


                        InitialDriverStateService initialDriverStateService = new InitialDriverStateService(getContext(), serviceParameters);
                        InitialDriverState initialDriverState = initialDriverStateService.run();
                        setError(initialDriverStateService.getError());
                        if (getError() == null) {
                            driverLogDailyData.setInitialDriverState(initialDriverState);



                            DriverLogService driverLogService = new DriverLogService(getContext(), serviceParameters);
                            ArrayList<DriverEvent> driverEvents = driverLogService.run();
                            setError(driverLogService.getError());
                            if (getError() == null) {
                                driverLogDailyData.setDriverEvents(driverEvents);

                                // Cached copies get the same finalizeInitialization call with the
                                // contact id in loadDriverLogDailyData, so both paths return
                                // objects in the same state.
                                driverLogDailyData.finalizeInitialization(contactId);

                            }
                        }
                    }
                }
            }
            // Only a complete download is cached. A failed save is reported to the tracker but
            // does not set an error, so the day still counts as loaded.
            if(getError() == null){
                try{
                    saveDriverLogDailyData(driverLogDailyData);
                } catch (IOException e){
                    e.printStackTrace();
                    Tracker t = ((MyApp) driverLogDataDownloadService.getRemoteDataSyncService().getApplication()).getTracker();
                    t.send(new HitBuilders.ExceptionBuilder()
                                    .setDescription(this.getClass().getName() + ":saveDriverLogDailyData:IOException")
                                    .setFatal(false)
                                    .build()
                    );
                }

            }
        }
        // This call must be reached on every path, because the parent's run() waits until each
        // submitted job has called it.
        driverLogDataDownloadService.dailyLoadFinished(this);
    }

    private boolean deleteFile(){
        // Must produce the same name as loadDriverLogDailyData and saveDriverLogDailyData, or the
        // wrong file would be deleted.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return getContext().getFileStreamPath(DRIVER_LOG_DATA_FILE_PREFIX + "_" + sdf.format(workDate)).delete();
    }

    public int getOffset() {
        return offset;
    }

    public DriverLogDailyData getDriverLogDailyData() {
        return driverLogDailyData;
    }

    /**
     * Returns null when the cache is stale or absent. It throws FileNotFoundException or another
     * IOException, including Jackson parse errors, which run() also treats as a miss.
     */
    private DriverLogDailyData loadDriverLogDailyData(Date workDate, Long contactId) throws IOException {
        FileInputStream fileInputStream;
        BufferedReader bufferedReader = null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String filename = DRIVER_LOG_DATA_FILE_PREFIX + "_" + simpleDateFormat.format(workDate);
        File file = getContext().getFileStreamPath(filename);

        DriverLogDailyData driverLogDailyData;
        // The limit is 14,400,000 ms, which is four hours. For a missing file, File.lastModified
        // returns 0, so the age is huge and the file is never opened.
        if (System.currentTimeMillis() - file.lastModified() > 1000 * 60 * 60 * 4) {
            driverLogDailyData = null;
        } else {
            try {
                fileInputStream = this.getContext().openFileInput(DRIVER_LOG_DATA_FILE_PREFIX + "_" + simpleDateFormat.format(workDate));
                bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream), 8192);
                ObjectMapper objectMapper = new ObjectMapper();
                driverLogDailyData = objectMapper.readValue(bufferedReader, DriverLogDailyData.class);
                // Deserialized data is finished with the caller's contact id, just as freshly
                // downloaded data is.
                driverLogDailyData.finalizeInitialization(contactId);
            } finally {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            }
        }
        return driverLogDailyData;
    }

    /**
     * MODE_PRIVATE replaces any existing file for the same work date. Closing the writer flushes
     * it and closes the underlying stream.
     */
    private void saveDriverLogDailyData(DriverLogDailyData driverLogDailyData) throws IOException{
        FileOutputStream outputStream;
        BufferedWriter bufferedWriter = null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        outputStream = this.getContext().openFileOutput(DRIVER_LOG_DATA_FILE_PREFIX + "_" + simpleDateFormat.format(workDate), Context.MODE_PRIVATE);
        try {
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream), 8192);
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.writeValue(bufferedWriter, driverLogDailyData);
        } finally {
            if (bufferedWriter != null) {
                bufferedWriter.close();
            }
        }
    }

    /**
     * LOAD allows the four-hour cache. Both REFRESH and RESIZE take the same non-LOAD path in
     * run(): delete the cached file, then download again.
     */
    public static enum DownloadAction{
        LOAD("load"),REFRESH("refresh"), RESIZE("resize");
        private String value;

        DownloadAction(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }


}
