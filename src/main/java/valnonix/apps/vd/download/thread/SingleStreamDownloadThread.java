/*
 * Writes the body of an already opened response to a file, on a thread that the constructor
 * starts. Only a 200 answer is read; the stream is copied once from the start of the file with no
 * reconnects, using the base copyStream and its no-op listener, and any failure is stored for
 * getResultCode.
 */
package valnonix.apps.vd.download.thread;

import android.app.DownloadManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

import valnonix.apps.http.HttpResponse;
import valnonix.apps.logging.Logger;
import valnonix.apps.vd.dm.error.DownloadException;

public class SingleStreamDownloadThread extends BaseDownloadThread {    
    private static final String logTag = "SingleStreamDownloadThread";
    private static final DefaultTracker defaultTracker = new DefaultTracker();
        
    public SingleStreamDownloadThread(HttpResponse response, String filePath, long totalSize, int bufferSize, 
                                      ProgressTracker tracker) throws MalformedURLException {
        // The URL comes from the response, which is stored so that interrupt and the finally block
        // can close it.
        super(response.getUrl().toExternalForm(), filePath, totalSize, bufferSize, tracker, defaultTracker);
        setResponse(response);
        start();
    }

    @Override
    public void download() {
        RandomAccessFile file = null;
        
        try {
            // Opened at position 0; rw mode does not truncate an existing file.
            file = new RandomAccessFile(getFilePath(), "rw");
            InputStream connection = openStream();
            copyStream(connection, file, NO_OP_LISTENER);
        } catch (Exception e) {
            Logger.errorWithThrowable(logTag, e.getMessage(), e);
            fail(e);
        } finally {
            if(file != null) {
                try {
                    file.close();
                } catch(IOException e) {
                    ;
                }
            }
            
            disconnect();
        }
    }
    
    @Override
    public int getErrorCode() {
        if(getError() instanceof DownloadException) {
            return ((DownloadException)getError()).getErrorCode();
        }
        
        if(getError() instanceof IOException) {
            return DownloadManager.ERROR_FILE_ERROR;
        }
        
        // Errors other than DownloadException and IOException map to ERROR_HTTP_DATA_ERROR.
        return DownloadManager.ERROR_HTTP_DATA_ERROR;
    }
    
    @Override
    public boolean isComplete() {
        // Always false for a single stream.
        return false;
    }
    
    private InputStream openStream() throws DownloadException {
        try {
            HttpResponse response = getResponse();
            if(response.getResponseCode() != HttpURLConnection.HTTP_OK) {
                String message = "Invalid code received for URL: " + getUrl() + ", code: " + response.getResponseCode();
                throw new DownloadException(message, DownloadManager.ERROR_UNHANDLED_HTTP_CODE);
            }
            
            return response.getInputStream();
        } catch (IOException e) {
            // A failure while reading the code or opening the stream maps to 2000, the same code
            // as a lost connection.
            throw new DownloadException("Unable to connect to: " + getUrl(), 2000);
        }
    }    
}
