/*
 * Downloads a file attachment as a PDF from the portal into a folder on external storage and
 * reports the result to the sync service. run clears the error, calls loadPdf, and then sends
 * either the saved file's path or the recorded error. loadPdf builds the URL from the attachment
 * id and query parameters, creates the folder and an empty file, and then streams the HTTP body
 * into that file. Every failure is caught and stored through setError instead of being thrown.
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

public class DriverLogFileAttachmentPDFDownloadService extends
        ExceptionHandlingRemoteDataService implements Runnable {

    protected String authkey;
    protected RemoteDataSyncService remoteDataSyncService;
    /**
     * Folder created directly under the external storage root; both the file and the returned path
     * use it.
     */
    protected String folderName  = "dorlaren.dlog";
    protected Long fileAttachmentId;
    protected Boolean asAttachment;
    protected Long companyLocationID;
    /**
     * Name of the PDF inside folderName; a successful download overwrites a file of that name.
     */
    protected String fileName;
    /**
     * Copy buffer size: 1024 * 1024 = 1,048,576 bytes.
     */
    private static final int MEGABYTE = 1024 * 1024;

    public DriverLogFileAttachmentPDFDownloadService(Context context,
                                                     String authkey,
                                                     Long fileAttachmentId,
                                                     Boolean asAttachment,
                                                     Long companyLocationID,
                                                     String fileName,
                                                     RemoteDataSyncService remoteDataSyncService) {
        super(context);
        this.authkey = authkey;
        this.fileAttachmentId = fileAttachmentId;
        this.asAttachment = asAttachment;
        this.companyLocationID = companyLocationID;
        this.remoteDataSyncService = remoteDataSyncService;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        setError(null);
        // This local variable hides the field and holds the full path, or null on failure; the
        // error is cleared above, so only this run's failure is reported.
        String fileName = loadPdf();
        if (getError() == null) {
            // If no errors, send back a success response
            remoteDataSyncService.driverLogAttachmentPdfDownloaded(fileName);
        } else {
            // If errors, send back an error response
            remoteDataSyncService.driverLogAttachmentPdfDownloadFailed(getError());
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
                // The id is appended directly to the URI constant, so id 15 gives the constant
                // followed by 15; a null id, location or asAttachment throws NullPointerException,
                // which the outer catch records.
                String urlString = DOWNLOAD_FILE_ATTACHMENT_AS_PDF_URI + fileAttachmentId.toString();
                Uri.Builder uriBuilder = Uri.parse(urlString).buildUpon();
                uriBuilder.appendQueryParameter("companyLocationID", companyLocationID.toString());
                // Sent as the text true or false.
                uriBuilder.appendQueryParameter("asAttachment", this.asAttachment ? "true" : "false");
                uriBuilder.appendQueryParameter("authkey", authkey);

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
                catch( FileNotFoundException | MalformedURLException exception) {
                    exception.printStackTrace();
                    setError(exception);
                }catch (IOException exception){
                    setError(exception);
                    exception.printStackTrace();
                }
            } else {
                setError(new NetworkNotConnectedException("No network connection available."));
            }
        }
        catch (Exception exception){
            setError(exception);
            exception.printStackTrace();
        }
        return downloadedFileName;
    }

}
