/*
 * Supplies the shared machinery for background download threads: run lowers the thread priority
 * and calls the subclass's download, which reads the body through readChunk or copyStream into a
 * RandomAccessFile. Each read loop polls shouldContinue, which combines the thread's interrupt
 * flag with the tracker's stop flag and status, so a stop or an interrupt ends the loops between
 * reads. Progress goes to the tracker, and on the first recorded chunk the thread id goes to the
 * registry. Failures are stored through fail, and getResultCode turns them into a code, giving
 * 1000 when no error is set.
 */
package valnonix.apps.vd.download.thread;

import android.app.DownloadManager;
import android.os.Process;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import valnonix.apps.files.FileTypeDetector;
import valnonix.apps.http.HttpResponse;
import valnonix.apps.logging.Logger;
import valnonix.apps.vd.dm.error.DownloadException;
import valnonix.apps.vd.helpers.FileNameSanitizer;

/**
 * Subclasses supply download, isComplete and getErrorCode; the constructor throws
 * MalformedURLException before any thread starts if the URL string cannot be parsed.
 */
public abstract class BaseDownloadThread extends Thread {
	protected static interface ProgressListener {
		public void onProgress(int progress);
	}
	
	private static final String logTag = "BaseDownloadThread";
	/**
	 * Shared listener that ignores progress, for callers of copyStream that keep no per-part
	 * count.
	 */
	protected static ProgressListener NO_OP_LISTENER = new ProgressListener() {		
		@Override
		public void onProgress(int progress) {
			//Dummy listener			
		}
	};	
	private URL url;
	private String filePath;
	private long totalSize;
    /**
     * Set by fail; whether it is present alone decides hasError, and subclasses map its type to a
     * code.
     */
    private Exception error;
    /**
     * Latched by checkInterrupted on the thread that runs the download.
     */
    private boolean interrupted = false;
    /**
     * registerThread does nothing once cancelled, and markCancelled does nothing once registered,
     * so at most one of these two flags becomes true.
     */
    private boolean registered = false;
    private boolean cancelled = false;
	
	private int bufferSize;
	private boolean gzipEnabled;
	private ProgressTracker tracker;
	private ThreadRegistry registry;
	private HttpResponse response;
	
	public BaseDownloadThread(String url, String filePath, long totalSize, int bufferSize, 
	                          ProgressTracker tracker, ThreadRegistry registry) throws MalformedURLException {
	    this.url = new URL(url);
	    this.filePath = filePath;
	    this.totalSize = totalSize;
	    this.bufferSize = bufferSize;
	    // Decided once from the URL string's extension; media and archive types ask for identity
	    // encoding only.
	    this.gzipEnabled = isCompressible(url);
	    this.tracker = tracker;
	    this.registry = registry;
	}
	
	public abstract void download();	
	public abstract boolean isComplete();
	protected abstract int getErrorCode();
	
	@Override
	public void interrupt() {
		super.interrupt();		
		disconnect();
	}
	
	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		download();
	}
	
	public URL getUrl() {
		return url;
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	public long getTotalSize() {
		return totalSize;
	}
	
	public boolean isCancelled() {
	    return cancelled;
	}
	
	public boolean hasError() {
	    return error != null;
	}
	
	public int getResultCode() {
	    // 1000 is the value whenever no error has been stored.
	    return hasError() ? getErrorCode() : 1000;
	}

	/**
	 * Synchronized because interrupt may call disconnect from another thread while the download
	 * thread swaps in a new response.
	 */
	protected synchronized void setResponse(HttpResponse response) {
	    this.response = response;
	}
	
	protected synchronized HttpResponse getResponse() {
	    return response;
	}
	
	protected synchronized void disconnect() {
	    if(response != null) {
	        response.disconnect();
	    }
	}
	
	protected void fail(Exception error) {
	    this.error = error;
	    reportError();
	}
	
	protected Exception getError() {
	    return error;
	}
	
    protected void reportError() {
        tracker.onError();          
    }
    
    protected boolean isStopRequested() {
        return tracker.isStopped();
    }
    
    protected int getStatus() {
        return tracker.getStatus();
    }
    
    protected boolean isTimedOut() {
        return tracker.isTimedOut();
    }
    
    protected int getBufferSize() {
        return bufferSize;
    }
	
    protected String getAcceptEncoding() {
        return gzipEnabled ? "gzip;q=1.0, identity;q=0.5" : "identity";
    }
    
    /**
     * Every recorded chunk also tries to register the thread, so registration happens on the first
     * successful write.
     */
    protected void recordProgress(long length) {
        tracker.addProgress(length);
        registerThread();
    }
    
    protected void registerThread() {
        if(registered || cancelled) {
            return;
        }

        // Registers the id of the calling thread, which is the download thread when this is
        // reached from the read loops.
        registry.register(Thread.currentThread().getId());
        registered = true;
    }
    
    /**
     * Once the thread has registered, cancellation is ignored, so a thread that has already
     * written data stays registered.
     */
    protected void markCancelled() {
        if(registered) {
            return;
        }
        
        cancelled = true;
    }
	
	protected boolean isRetryableCode(int code) {
        return code == HttpURLConnection.HTTP_INTERNAL_ERROR || 
               code == HttpURLConnection.HTTP_UNAVAILABLE ||
               code == HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
    }
	
	/**
	 * checkInterrupted runs first, and once it returns true the tracker is not consulted because
	 * of short-circuit evaluation.
	 */
	protected boolean shouldContinue() {
	    return !checkInterrupted() && !isStopRequested() && getStatus() == DownloadManager.STATUS_RUNNING;
	}
	
	/**
	 * Copies until a read returns nothing or a stop is requested; each chunk is written at the
	 * file's current position and then reported to the listener and the tracker. Leaving the loop
	 * goes through checkConnectionLost, so a failed read or a timeout ends in an exception.
	 */
	protected void copyStream(InputStream connection, RandomAccessFile file, ProgressListener listener) throws Exception {
		byte[] buffer = new byte[getBufferSize()];
		
		while(true) {
		    int result = readChunk(connection, buffer);
			
		    // A read of 0 bytes, as at the end of the stream, leaves without an exception unless
		    // the tracker reports a timeout.
		    if(result <= 0 || !shouldContinue()) {
		        checkConnectionLost(result);
		        break; 
		    }
		    
			file.write(buffer, 0, result);
			listener.onProgress(result);
			recordProgress(result);
		}		
	}
	
	/**
	 * Fills the buffer as far as it can, looping because one read may return fewer bytes; e.g.
	 * with an 8192-byte buffer and reads of 3000, 3000 and then end of stream, it returns 6000. It
	 * returns 0 when nothing was read and -1 when the read throws.
	 */
	protected int readChunk(InputStream connection, byte[] buffer) {
	    int readLength = 0;
	    
	    try {
            while(shouldContinue() && readLength < buffer.length) {
                int result = connection.read(buffer, readLength, buffer.length - readLength);
                if(result <= 0) {
                    break;
                }
                
                readLength += result;
            }
            
            return readLength;
	    } catch (SocketTimeoutException e) {
	        Logger.info(logTag, "Thread: " + Thread.currentThread().getId() + " - read timeout");                
        } catch (IOException e) {
            Logger.error(logTag, "Thread: " + Thread.currentThread().getId() + " - " + e.getMessage());
        }
	    
	    // -1 marks a failed read
	    return -1;
	}
	
	private boolean isCompressible(String url) {
	    String extension = FileNameSanitizer.getExtension(url);
	    return !FileTypeDetector.isMedia(extension) && !FileTypeDetector.isArchive(extension);
	}
	
	private void checkConnectionLost(int result) throws Exception {
        // A failed read (-1) and a timeout both raise 2000; a clean end of stream or a plain stop
        // returns normally.
        if(result == -1) {
            throw new DownloadException("Connection lost: " + getUrl(), 2000);
        }

        if(isTimedOut()) {
            throw new DownloadException("Connection lost: " + getUrl(), 2000);                      
        }		    	    
	}
	
	/**
	 * Thread.interrupted clears the thread's flag, so the result is kept in a field and later
	 * checks still see the interrupt.
	 */
	private boolean checkInterrupted() {
	    if(!interrupted) {
	        interrupted = Thread.interrupted();
	    }
	               
	    return interrupted;
	}
}
