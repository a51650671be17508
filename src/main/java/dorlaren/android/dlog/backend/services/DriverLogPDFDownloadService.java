/*
 * Downloads a driver's log for a start date as a PDF into a folder on external storage and reports
 * the result to the sync service. run clears the error, calls loadPdf, and then sends either the
 * saved path or the recorded error. loadPdf puts the driver id and start date in the URL path and
 * the options in the query, creates the folder and an empty file, and then streams the HTTP body
 * into the file. Every failure is stored through setError rather than thrown, so the returned path
 * is null whenever an error is set.
 */
package dorlaren.android.dlog.backend.services;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import dorlaren.android.dlog.backend.remote.NetworkNotConnectedException;
import dorlaren.android.dlog.backend.remote.ServerConnectionException;

public class DriverLogPDFDownloadService extends
        ExceptionHandlingRemoteDataService implements Runnable {

    protected String authkey;
    protected Long driverId;
    /**
     * Used as the last path segment exactly as given, without reformatting.
     */
    protected String startDate;
    protected boolean showEdits;
    /**
     * Sent as decimal text, so 7 becomes daysToShow=7.
     */
    protected int daysToShow;
    /**
     * When true, the request adds hideViolations=Y; when false, the parameter is left out.
     */
    protected boolean hideViolations;
    protected Long companyLocationID;
    protected RemoteDataSyncService remoteDataSyncService;
    /**
     * Folder created directly under the external storage root; both the file and the returned path
     * use it.
     */
    protected String folderName  = "dorlaren.dlog";
    /**
     * Name of the PDF inside folderName; a successful download overwrites a file of that name.
     */
    protected String fileName;
    /**
     * Copy buffer size: 1024 * 1024 = 1,048,576 bytes.
     */
    private static final int MEGABYTE = 1024 * 1024;


    public DriverLogPDFDownloadService(Context context, String authkey, Long driverId,
                                       String startDate, boolean showEdits, int daysToShow, boolean hideViolations,
                                       Long companyLocationID,
                                       String fileName,
                                       RemoteDataSyncService remoteDataSyncService) {
        super(context);
        this.authkey = authkey;
        this.driverId = driverId;
        this.startDate = startDate;
        this.showEdits = showEdits;
        this.daysToShow = daysToShow;
        this.hideViolations = hideViolations;
        this.companyLocationID = companyLocationID;
        this.remoteDataSyncService = remoteDataSyncService;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        // Clearing the error first means only this run's failure decides which callback fires.
        setError(null);

        // This local variable hides the field and holds the full path, or null on failure.
        String fileName = loadPdf();
        if (getError() == null) {
            // If no errors, send back a success response
            remoteDataSyncService.driverLogPdfDownloaded(fileName);
        } else {
            // If errors, send back an error response
            remoteDataSyncService.driverLogPdfDownloadFailed(getError());
        }
    }


    /**
     * Returns the full path only on HTTP 200, else null. A non-200 status or no network sets the
     * error, so run reports the failure.
     */
    protected String loadPdf() {
        boolean networkIsConnected = networkIsConnected();
        String downloadedFileName = null;
        try {
            if (networkIsConnected) {
                maybeSetCookieManager();
                // For example, driverId 42 gives the constant, then /42/, then startDate; a null
                // driverId or companyLocationID throws NullPointerException, which the outer catch
                // records.
                String urlString = DOWNLOAD_LOG_AS_PDF_URI + "/" + driverId.toString() + "/" + startDate;
                Uri.Builder uriBuilder = Uri.parse(urlString).buildUpon();
                uriBuilder.appendQueryParameter("authkey", authkey);
                // Always sent, as the text true or false.
                uriBuilder.appendQueryParameter("showEdits", this.showEdits ? "true" : "false");
                uriBuilder.appendQueryParameter("daysToShow", Integer.toString(this.daysToShow));
                if (hideViolations)
                    uriBuilder.appendQueryParameter("hideViolations", "Y");
                uriBuilder.appendQueryParameter("companyLocationID", companyLocationID.toString());

                //Create folder if it does not exist
                String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
                File folder = new File(extStorageDirectory, folderName);
                // The result is ignored, so a folder that already exists is accepted.
                folder.mkdir();

                //Create pdf file
                File pdfFile = new File(folder, fileName);
                // Returns false when the file already exists, which is not treated as an error;
                // the output stream below truncates the file anyway.
                pdfFile.createNewFile();

                //Create stream to download file to external storage
                InputStream inputStream;
                FileOutputStream fileOutputStream;

                try {
                    // Uri.Builder.toString gives the full URL with its encoded parameters.
                    URL url = new URL(uriBuilder.toString());
					/* Open a connection to that URL. */
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(SERVER_READ_TIMEOUT);
                    conn.setConnectTimeout(SERVER_CONNECT_TIMEOUT);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    conn.connect();
                    // Reading the status sends the request; only 200 is accepted, and any other
                    // code, even another 2xx, is stored as a ServerConnectionException.
                    int mResponseCode = conn.getResponseCode();

                    // 200 represents HTTP OK
                    if (mResponseCode == 200) {
                        inputStream = conn.getInputStream();
                        fileOutputStream = new FileOutputStream(pdfFile);
                        byte[] buffer = new byte[MEGABYTE];
                        int bufferLength = 0;
                        // Each pass copies up to one buffer and writes only the count actually
                        // read, until read reports no more bytes.
                        while ((bufferLength = inputStream.read(buffer)) > 0) {
                            fileOutputStream.write(buffer, 0, bufferLength);
                        }
                        fileOutputStream.close();
                        inputStream.close();

                        //Build the path of the downloaded pdf file
                        downloadedFileName = Environment.getExternalStorageDirectory() + "/" + folderName + "/" + fileName;
                    } else {
                        setError(new ServerConnectionException("Bad Status code returned from server, code = " + mResponseCode));
                    }
                    // Reached only when nothing inside the try threw.
                    conn.disconnect();
                }
                catch( FileNotFoundException e) {
                    e.printStackTrace();
                    setError(e);
                }catch( MalformedURLException e) {
                    e.printStackTrace();
                    setError(e);
                }catch (IOException e){
                    setError(e);
                    e.printStackTrace();
                }
            } else {
                setError(new NetworkNotConnectedException("No network connection available."));
            }
        }
        catch (Exception e){
            setError(e);
            e.printStackTrace();
        }
        return downloadedFileName;
    }

}
