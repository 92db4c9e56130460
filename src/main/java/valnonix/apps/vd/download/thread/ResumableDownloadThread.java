/*
 * Downloads the file as a series of bounded ranges described by one ProgressRecord, writing each
 * range at its own offset in the file. For each range it opens a request from the record's
 * position to rangeEnd, reconnects on empty or failed reads, and advances the position and
 * downloaded count after each write. When a range is done, syncProgress moves start forward by the
 * next chunk offset, and the loop ends once start reaches the total size. Progress is saved to the
 * part store through an UpdateThrottle, once more in finally, and the constructor starts the
 * thread.
 */
package valnonix.apps.vd.download.thread;

import android.app.DownloadManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

import valnonix.apps.http.HttpResponse;
import valnonix.apps.logging.Logger;
import valnonix.apps.vd.db.DaoProvider;
import valnonix.apps.vd.db2.DownloadPartDb;
import valnonix.apps.vd.dm.error.DownloadException;
import valnonix.apps.vd.dm.model.ProgressRecord;
import valnonix.apps.vd.helpers.ConnectionChecker;
import valnonix.apps.vd.useragent.UserAgentRequest;

public class ResumableDownloadThread extends BaseDownloadThread {	
	private static final String logTag = "ResumableDownloadThread";
	private DownloadPartDb store = DaoProvider.getDownloadPartDao();	
	private ProgressRecord info;	
	private long retryLimit;	
	private UpdateThrottle monitor;
		
	public ResumableDownloadThread(String url, String filePath, long totalSize, int bufferSize, long retryLimit, 
	        						  ProgressTracker tracker, ProgressRecord info, ThreadRegistry registry) 
	        		throws MalformedURLException {		
		super(url, filePath, totalSize, bufferSize, tracker, registry);		
		this.info = info;
		this.retryLimit = retryLimit;
		// The throttled save calls updatePart on the store.
		this.monitor = new UpdateThrottle(describe(), new ChunkControl() {			
			@Override
			public void saveProgress() {
				store.updatePart(info);				
			}
			
			@Override
			public boolean isDbOverloaded() {
				return store.needsFlush();
			}
		});
		
		start();
	}
	
	@Override		
	public void download() {
	    RandomAccessFile file = null;
	    
	    try {
			// The part is added to the store before any bytes are requested.
			store.addPart(info);
			byte[] buffer = new byte[getBufferSize()];
			file = new RandomAccessFile(getFilePath(), "rw");				
				
			while(!isFinished() && shouldContinue()) {
				// start is a local cursor for this range that moves with each write, while the
				// record's position is advanced separately in advanceProgress.
				long start = info.getPosition();
				// The range ends one byte before start plus size, or before totalSize, whichever
				// is smaller; e.g. start 0, size 1000, total 600 gives 599.
				long end = rangeEnd();

				file.seek(start);
				InputStream connection = openStream(start, end);
				// The end is inclusive, so a range is read while start is still at or below end.
				while(shouldContinue() && start <= end) {
				    int result = readChunk(connection, buffer);
				    while(result <= 0 && shouldContinue()) {
				        Logger.info(logTag, describe() + " - lost connect, reconnecting");				    			    
				        // Reopens from the local start, which has already moved past the bytes
				        // written, so a reconnect does not fetch them again.
				        connection = openStream(start, end);
				        
				        result = readChunk(connection, buffer);				        
				    }
				    
				    if(result <= 0 || !shouldContinue()) {
                        continue;
				    }
	
					file.write(buffer, 0, result);					

					start += result;
					advanceProgress(result);
					recordProgress(result);
				}
						
				// The loop above ends with the download still running only when start passed end,
				// so a stopped range is not advanced and resumes from its position on the next
				// run.
				if(shouldContinue()) {
					syncProgress();
				}
			}
	    } catch(InterruptedIOException e) {
	    } catch (Exception e) {
			Logger.errorWithThrowable(logTag, e.getMessage(), e);
			fail(e);
		} finally {
			monitor.updateNow();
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
        
        return DownloadManager.ERROR_CANNOT_RESUME;
    }
	
	@Override
	public boolean isComplete() {
	    // Always true, whatever happened to the ranges.
	    return true;
	}
	
	/**
	 * Sends both range ends, e.g. start 2000 and end 2999 for a 1000-byte range.
	 */
	private HttpResponse openRange(long start, long end) throws Exception {
	    disconnect();
	    HttpResponse response = new UserAgentRequest().setUrl(getUrl())
                                                      .setAcceptEncoding(getAcceptEncoding())
	                                                  .setRangeStart(start)
	                                                  .setRangeEnd(end)
	                                                  .connectAsync();
	    response.awaitConnection();
	    setResponse(response);
	    return response;
	}
	
	/**
	 * Uses the same retry rules as a part's connect, except that only 206 is accepted. Any other
	 * code that is not retried marks the thread cancelled, if it has not registered yet, and then
	 * fails with ERROR_UNHANDLED_HTTP_CODE.
	 */
	private InputStream openStream(long start, long end) throws Exception {	
		for(int i = 0; i < retryLimit && shouldContinue() && ConnectionChecker.isDownloadAllowed(); ++i) {
		    try {
		        
		        HttpResponse response = openRange(start, end);
		        int rc = response.getResponseCode();        
    		    		    
    		    if(rc == -1) {
    			    String message = describe() + " - code == - 1" + (i + 1 < retryLimit ? ", retrying" : "");
    			    Logger.error(logTag, message);
    			} else if(!isRetryableCode(rc)) {
    			    if(rc != HttpURLConnection.HTTP_PARTIAL) {
    			        markCancelled();                        
                        String message = "Invalid code received: " + rc + ", URL: " + getUrl();
                        throw new DownloadException(message, DownloadManager.ERROR_UNHANDLED_HTTP_CODE);
    			    }
				    
				    return response.getInputStream();
    			} else {
    				String message = describe() + " - code == " + rc + (i + 1 < retryLimit ? ", retrying" : "");
    				Logger.info(logTag, message);
    				Thread.sleep(5000L);
    			}
		        
		    } catch(IOException e) {
		        Logger.info(logTag, describe() + " - unable to connect" + (i + 1 < retryLimit ? ", retrying" : ""));
		    }
		}
		
		if(shouldContinue() || isTimedOut()) {
		    throw new DownloadException("Unable to connect to: " + getUrl(), 2004);                      
		}
		
		throw new InterruptedIOException();
	}	
	
    private long rangeEnd() {
        long switchPos = info.getStart() + info.getSize();
        return (switchPos >= getTotalSize() ? getTotalSize() : switchPos) - 1;
    }
	
	private void advanceProgress(long progress) {
		info.setPosition(info.getPosition() + progress);		
		// The written byte count is also added to the downloaded count, along with the position.
		info.setDownloaded(info.getDownloaded() + progress);
		monitor.update();
	}
	
	private void syncProgress() {
		// The new start is the old start plus the next chunk offset, and position is reset to it.
		long newStart = info.getStart() + info.getNextChunkOffset();
		// E.g. start 0 with a next chunk offset of 4000 gives 4000, where the loop in download
		// opens the next range.
		info.setStart(newStart);
		info.setPosition(newStart);
		monitor.update();
	}
	
	private boolean isFinished() {
		// Finished once start reaches or passes the total, e.g. start 4000 with a total of 3500.
		return info.getStart() >= getTotalSize();
	}
	
	private String describe() {
		return "Download: " + info.describe();
	}
}
