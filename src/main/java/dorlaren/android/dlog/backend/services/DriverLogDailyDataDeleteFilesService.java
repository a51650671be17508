/*
 * Deletes the app's private files whose names start with the driver log data prefix, stopping at
 * the first file that can't be deleted. It then passes itself to the sync service, which reads the
 * outcome through getError.
 */
package dorlaren.android.dlog.backend.services;

import android.content.Context;

import java.io.File;

import dorlaren.android.dlog.backend.remote.ServerConnectionException;

public class DriverLogDailyDataDeleteFilesService extends
        ExceptionHandlingRemoteDataService implements Runnable {

    private static String DRIVER_LOG_DATA_FILE_PREFIX = "driver_log_data";

    private RemoteDataSyncService remoteDataSyncService;

    public DriverLogDailyDataDeleteFilesService(Context context, RemoteDataSyncService remoteDataSyncService) {
        super(context);
        this.remoteDataSyncService = remoteDataSyncService;
    }

    @Override
    public void run() {
        String [] filesList = getContext().fileList();
        // The loop runs only while no error is recorded; run doesn't clear the error first, so an
        // error already set stops any deletion.
        for (int i = 0; i < filesList.length && this.getError() == null; i++) {
            if (filesList[i].startsWith(DRIVER_LOG_DATA_FILE_PREFIX)) {
                File file = getContext().getFileStreamPath(filesList[i]);
                if (!file.delete()) {
                    this.setError(new ServerConnectionException("Error deleting file"));
                }
            }
        }
        remoteDataSyncService.driverLogFilesDeleted(this);
    }
}
