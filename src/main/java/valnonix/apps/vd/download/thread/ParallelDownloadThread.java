/*
 * Splits one download across a fixed pool of ChunkDownloadThread tasks, one for each DownloadInfo,
 * and waits for them on its own thread, which the constructor starts. Parts are sorted with
 * SizeComparator, saved to the file store and submitted in that order while the thread should
 * continue. The shared chunkCallback remembers the first part that fails, and hasError and
 * getErrorCode report it ahead of this thread's own error. Shutting down the pool, whether after
 * success or failure, ends both submitting and waiting, since shouldContinue checks the pool.
 */
package valnonix.apps.vd.download.thread;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import valnonix.apps.logging.Logger;
import valnonix.apps.vd.db.DaoProvider;
import valnonix.apps.vd.db2.DownloadFileDb;
import valnonix.apps.vd.dm.model.DownloadInfo;
import valnonix.apps.vd.dm.model.DownloadItem;
import valnonix.apps.vd.dm.model.comparators.SizeComparator;

public class ParallelDownloadThread extends BaseDownloadThread {	
    private static final String logTag = "ParallelDownloadThread";
    /**
     * One static instance shared by every object of this class and passed as the registry, both to
     * this thread and to each part.
     */
    private static final DefaultTracker defaultTracker = new DefaultTracker();    
    private DownloadFileDb store = DaoProvider.getDownloadFileDao();    
    private ExecutorService pool;
    private ChunkDownloadThread failedChunk;
    
	private ProgressTracker progressTracker;
	private long retryLimit;
	private List<DownloadInfo> downloads;
	private List<ChunkDownloadThread> chunks = new ArrayList<ChunkDownloadThread>();
	private DownloadCallback chunkCallback;
	
	public ParallelDownloadThread(DownloadItem request, List<DownloadInfo> downloads, int threadsNumber, 
	                              int bufferSize, long retryLimit, ProgressTracker tracker) throws MalformedURLException {
		super(request.getUrl(), request.getPath(), request.getSize(), bufferSize, tracker, defaultTracker);
		this.pool = Executors.newFixedThreadPool(threadsNumber);
		this.downloads = downloads;		
		this.progressTracker = tracker;
		this.retryLimit = retryLimit; 
		this.chunkCallback = new DownloadCallback() {	
			@Override
			synchronized public void onChunkFailed(ChunkDownloadThread chunk) {
				if(ParallelDownloadThread.this.failedChunk == null) {
					ParallelDownloadThread.this.failedChunk = chunk;
				}
			}
		};
		
		// The thread starts at the end of the constructor, so download can begin before the caller
		// receives the object.
		start();
	}
	    
    @Override
	public void download() {
        try {
    		List<Future<?>> tasks = new ArrayList<Future<?>>(downloads.size());
    		sortDownloads();
    		
    		for(int i = 0; i < downloads.size() && shouldContinue(); ++i) {
    		    DownloadInfo download = downloads.get(i);
    			// Each part is added to the store before its task is submitted.
    			store.addFile(download);
    			
    			ChunkDownloadThread chunk = new ChunkDownloadThread(pool, download, getBufferSize(),
    			                                                    retryLimit, progressTracker, defaultTracker, chunkCallback);
    			chunks.add(chunk);
    			tasks.add(pool.submit(chunk));
    		}

    		awaitFutures(tasks);
    		// shutdown lets running tasks finish and accepts no new ones; from then on
    		// shouldContinue reports false.
    		pool.shutdown();
        } catch (Exception e) {
            fail(e);
        }
	}
    
    @Override
    public boolean isComplete() {
        for(ChunkDownloadThread chunk : chunks) {
            if(!chunk.isComplete()) {
                return false;
            }
        }
        
        return true;
    }
	
	@Override
	public boolean hasError() {
	    // A failed part counts as an error even when this thread stored none.
	    return super.hasError() || failedChunk != null;
	}
	
    @Override
    public int getErrorCode() {
        if(failedChunk != null) {
            return failedChunk.getErrorCode();
        }
        
        if(getError() != null) {
            // A malformed part URL gives 2010; any other error stored here gives 1000.
            return getError() instanceof MalformedURLException 
                ? 2010
                : 1000; 
        }
        
        return 1000;        
    }

	@Override
	protected void fail(Exception error) {
	    super.fail(error);
	    pool.shutdownNow();
	}
	
	@Override
	protected boolean shouldContinue() {
	    return super.shouldContinue() && !pool.isShutdown() && !pool.isTerminated();
	}
	
	private void sortDownloads() {
		Collections.sort(downloads, new SizeComparator());
	}
	
	/**
	 * Waits on the first task in 100 ms slices so that a stop or a pool shutdown is noticed
	 * between waits; a finished task is removed and the next one moves to the front. Other
	 * exceptions from get, such as ExecutionException, call fail.
	 */
	private void awaitFutures(List<Future<?>> tasks) {
		try {
		    while(tasks.size() > 0 && shouldContinue()) {
		        try {
                    tasks.get(0).get(100, TimeUnit.MILLISECONDS);
                    tasks.remove(0);
                } catch (TimeoutException e) {
                    ; //Doesn't matter
                }
			}
		} catch (InterruptedException e) {			
			Logger.info(logTag, logTag + " received InterruptedException - shutting down");
			pool.shutdownNow();
		} catch (Exception e) {
			Logger.errorWithThrowable(logTag, e.getMessage(), e);
			fail(e);
		}
	}    
}
