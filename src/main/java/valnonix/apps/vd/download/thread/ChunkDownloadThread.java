/*
 * Downloads one part of a file, described by a DownloadInfo, as a task in a pool shared with the
 * other parts. download asks for the range that starts at the part's downloaded offset and updates
 * the part's resume flag and size from the answer. It then seeks the file to that offset and
 * writes either a bounded range, reconnecting when reads fail, or a plain stream. Progress is kept
 * in the DownloadInfo and saved to the file store through an UpdateThrottle, with a final save in
 * finally. A failure is stored, reported to the DownloadCallback, and shuts down the whole pool so
 * the other parts stop too.
 */
package valnonix.apps.vd.download.thread;

import android.app.DownloadManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.concurrent.ExecutorService;

import valnonix.apps.http.HttpResponse;
import valnonix.apps.logging.Logger;
import valnonix.apps.vd.db.DaoProvider;
import valnonix.apps.vd.db2.DownloadFileDb;
import valnonix.apps.vd.dm.error.DownloadException;
import valnonix.apps.vd.dm.model.DownloadInfo;
import valnonix.apps.vd.helpers.ConnectionChecker;
import valnonix.apps.vd.useragent.UserAgentRequest;

public class ChunkDownloadThread extends BaseDownloadThread {	
	private static final String logTag = "ChunkDownloadThread";
	private DownloadFileDb store = DaoProvider.getDownloadFileDao();
	/**
	 * Held weakly, so this part does not keep the pool reachable by itself.
	 */
	private WeakReference<ExecutorService> executorRef;
	private DownloadInfo download;	
	private long retryLimit;
	private DownloadCallback listener;		
	private UpdateThrottle monitor;
	
	public ChunkDownloadThread(ExecutorService executor, DownloadInfo download, int bufferSize, 
	        				   long retryLimit, ProgressTracker tracker, ThreadRegistry registry,
	        				   DownloadCallback listener) throws MalformedURLException {
		// The base class gets the part's URL, path and size, so getTotalSize is the part's size at
		// construction.
		super(download.getUrl(), download.getPath(), download.getSize(), bufferSize, tracker, registry);
		this.executorRef = new WeakReference<ExecutorService>(executor);
		this.download = download;
		this.retryLimit = retryLimit;
		this.listener = listener;		
		// Persists the part's downloaded size through the throttle, which skips the save while the
		// store reports that a flush is due.
		this.monitor = new UpdateThrottle(describe(), new ChunkControl() {	
			@Override
			public boolean isDbOverloaded() {
				return store.needsFlush();
			}
			
			@Override
			public void saveProgress() {
				store.setDownloaded(download);				
			}
		});
	}
			
    @Override	
	public void download() {
	    RandomAccessFile file = null;
	    
	    try {
    		// A part already marked finished is skipped without opening a connection.
    		if(!shouldContinue() || download.isFinished()) {
    			return;
    		}
            if(download.getDownloaded() > 0 && !isResumable()) {
                rejectResume();                
                return;
            }

            // Asks for the range that starts at the bytes already saved, e.g. 0 for a new part.
            HttpResponse response = connectWithRetry(download.getDownloaded());
            handleResponse(response);
            if(download.getDownloaded() > 0 && !isResumable()) {
                rejectResume();
                return;                 
            }
    
			// The parent folder is created first, since rw mode creates the file but not its
			// folders.
			new File(download.getPath()).getParentFile().mkdirs();
			file = new RandomAccessFile(download.getPath(), "rw");
            file.seek(download.getDownloaded());

            // Resume allowed together with a known size selects the bounded loop that can
            // reconnect; otherwise the stream is copied once until it ends.
            if(isResumable()) { 
                writeChunk(response.getInputStream(), file);
            } else {
                writeStream(response.getInputStream(), file);
            }
	    } catch(InterruptedIOException e) {
	        ;
		} catch (Exception e) {
			Logger.errorWithThrowable(logTag, e.getMessage(), e);
			fail(e);
		} finally {
			// Runs on every exit path, including stops and errors, so the last progress is handed
			// to the throttle even when the loop ended early.
			monitor.updateNow();			            
            if(file != null) {
                try {
                    file.close();
                } catch(IOException e) {
                    ;
                }            
            }
            // Closes the last response, kept through setResponse.
            disconnect();
		}
	}
    
    @Override
    public boolean isComplete() {
        return isResumable() || download.getDownloaded() == 0;
    }
    
    @Override
    public int getErrorCode() {
        if(getError() instanceof DownloadException) {
            return ((DownloadException)getError()).getErrorCode();
        }
        
        if(getError() instanceof IOException) {
            return DownloadManager.ERROR_FILE_ERROR;
        }
        
        return DownloadManager.ERROR_CANNOT_RESUME;
    }
	
	@Override
	protected void fail(Exception error) {
	    super.fail(error);
	    listener.onChunkFailed(this);
	    executorRef.get().shutdownNow();
	}
    
    private void rejectResume() {
        Logger.warn(logTag, "Resume for already started download is not supported");
        fail(new DownloadException(DownloadManager.ERROR_CANNOT_RESUME));
    }
    
    /**
     * Copies a stream whose length or range support is unknown; if it ends while the download is
     * still running, the part is marked finished.
     */
    private void writeStream(InputStream connection, RandomAccessFile file) throws Exception {
        copyStream(connection, file, new ProgressListener() {
            @Override
            public void onProgress(int progress) {
                addProgress(progress);
            }
        });
        
        if(shouldContinue()) {
            markFinished(true);
            // The finished flag is already saved when this raises 2011, e.g. for a 200 answer with
            // an empty body.
            if(download.getDownloaded() == 0) {                
                throw new DownloadException(2011);
            }
        }
    }
    
    /**
     * Reads until the downloaded count reaches the size; e.g. size 1000 with 600 already saved
     * leaves 400 bytes. On an empty or failed read it reconnects from the current downloaded
     * offset until data arrives or a stop is requested, and it marks the part finished only when
     * the two counts are exactly equal.
     */
    private void writeChunk(InputStream connection, RandomAccessFile file) throws Exception {
        byte[] buffer = new byte[getBufferSize()];        

        while(true) {
            // Stops once the downloaded size reaches the size, which holds the content length set
            // by updateLength.
            if(!shouldContinue() || !(download.getDownloaded() < download.getSize())) {
                break;
            }
            
            int result = readChunk(connection, buffer);            
            while(result <= 0 && shouldContinue()) {
                Logger.info(logTag, describe() + " - lost connect, reconnecting");
                HttpResponse response = connectWithRetry(download.getDownloaded());
                // A 200 answer starts at byte 0, so it is not appended to a started part.
                handleResponse(response);
                if(download.getDownloaded() > 0 && !isResumable()) {
                    rejectResume();
                    return;
                }
                // Later reads use the new stream; openConnection already closed the old one.
                connection = response.getInputStream();
                
                result = readChunk(connection, buffer); 
            }
            
            // A stop during reconnecting lands here; continue goes back to the check at the top of
            // the loop, which then breaks.
            if(result <= 0 || !shouldContinue()) {
                continue;                 
            }
            
            file.write(buffer, 0, result);
            addProgress(result);
            // addProgress updates this part's count and its throttled save, while recordProgress
            // updates the shared tracker.
            recordProgress(result);
        }

        if(download.getDownloaded() == download.getSize()) {
            markFinished(true);
        }
    }
    
	/**
	 * Requests from fileSize to the end of the resource, waits on awaitConnection, and stores the
	 * response before returning it so interrupt can close it.
	 */
	private HttpResponse openConnection(long fileSize) throws Exception {
	    // Closes the previous response, so a reconnect holds one connection.
	    disconnect();
	    HttpResponse response = new UserAgentRequest().setUrl(getUrl())
                                                      .setAcceptEncoding(getAcceptEncoding())
	                                                  .setRangeStart(fileSize)
	                                                  .connectAsync();
	    response.awaitConnection();
	    setResponse(response);
	    return response;
	}
	
	/**
	 * Tries up to retryLimit times while running and while downloads are allowed. A code of -1 or
	 * an IOException retries at once; 500, 503 and 504 retry after a 5-second sleep; 200 and 206
	 * are returned; any other code fails at once with ERROR_UNHANDLED_HTTP_CODE. E.g. with
	 * retryLimit 3 and three 503 answers, it sleeps three times and then raises 2004.
	 */
	private HttpResponse connectWithRetry(long fileSize) throws Exception {
	    HttpResponse response;	    
	    	    
	    int i = 0;
	    for(; i < retryLimit && shouldContinue() && ConnectionChecker.isDownloadAllowed(); ++i) {
	        try {
    
    	        response = openConnection(fileSize);
    	        int rc = response.getResponseCode();
    	        
    		    if(rc == -1) {
    		        String message = describe() + " - code == - 1" + (i + 1 < retryLimit ? ", retrying" : "");
    		        Logger.error(logTag, message);
    			} else if(!isRetryableCode(rc)) {                
    	            if(rc != HttpURLConnection.HTTP_PARTIAL && rc != HttpURLConnection.HTTP_OK) {
    	                String message = "Invalid code received: " + rc + ", URL: " + getUrl();
    	                throw new DownloadException(message, DownloadManager.ERROR_UNHANDLED_HTTP_CODE);
    	            }                
    	            
    	            return response;
    			} else {    		                 
                    String message = describe() + " - code == " + rc + (i + 1 < retryLimit ? ", retrying" : "");
                    Logger.info(logTag, message);
                    // An interrupt during the sleep throws InterruptedException, which is not
                    // caught here and reaches the generic handler in download.
                    Thread.sleep(5000L);
    			}
		            
	        } catch(IOException e) {
	            Logger.info(logTag, describe() + " - unable to connect" + (i + 1 < retryLimit ? ", retrying" : ""));
	        }
		}
	    
	    // Running out of attempts while running or timed out is an error (2004); otherwise it is a
	    // stop, signalled as InterruptedIOException.
	    if(shouldContinue() || isTimedOut()) {
	        throw new DownloadException("Unable to connect to: " + getUrl(), 2004);		            
	    }
    
        throw new InterruptedIOException();
	}
	
	/**
	 * The resume flag is updated before the length, and each is saved to the store only when it is
	 * updated.
	 */
	private void handleResponse(HttpResponse response) throws IOException {
        updatePartialFlag(response);        
        updateLength(response);
	}
	
	private void updateLength(HttpResponse response) {
	    // The length is taken only when the part's size is still unknown and the server sends one.
	    if(download.isSizeUnknown() && response.hasContentLength()) {
	        download.setSize(response.getContentLength());
	        store.setSize(download);
	    }
	}
	
    private void updatePartialFlag(HttpResponse response) throws IOException {
        boolean isPartialSupported = response.getResponseCode() == HttpURLConnection.HTTP_PARTIAL; 
        // The XOR saves only when the stored flag differs from the answer; e.g. a stored true and
        // a 200 answer set it to false.
        if(download.isResumeAllowed() ^ isPartialSupported) {
            download.setResumeAllowed(isPartialSupported);
            store.setResumeAllowed(download);            
        }
    }
    
    private void addProgress(long progress) {
        download.setDownloaded(download.getDownloaded() + progress); 
        monitor.update();
    }
    
    private void markFinished(boolean finished) {
        download.setFinished(finished);
        store.setFinished(download);
    }
    
    /**
     * Both conditions are needed, because the bounded loop relies on the size to know where to
     * stop.
     */
    private boolean isResumable() {
	    return download.isResumeAllowed() && download.isSizeKnown();
	}
    
	private String describe() {
		return "Download: " + download.describe();
	}	
}
