/*
 * Runs one download on its own background thread and keeps its state, error code, size and byte
 * progress, writing each change through to the download store from DaoProvider. start launches the
 * inner thread, which checks whether downloading is allowed and then calls the subclass's execute.
 * stop records a state and interrupts that thread, and waitForCompletion joins it. Subclasses
 * report bytes through addDownloaded, which persists counts and a speed, and call notifyProgress
 * to inform Observable observers. The field accessors are synchronized on the instance.
 */
package valnonix.apps.vd.dm.download;

import android.app.DownloadManager;
import android.os.Process;
import android.os.SystemClock;

import java.util.Observable;

import valnonix.apps.logging.Logger;
import valnonix.apps.vd.db.DaoProvider;
import valnonix.apps.vd.db2.DownloadDb;
import valnonix.apps.vd.helpers.ConnectionChecker;

public abstract class Download extends Observable {

	private static final String LOG_TAG = "Download";
	
    private long id;
    private String url;
    private String path;
    /**
     * -1 means the size is unknown; isSizeUnknown tests exactly this value, and addDownloaded does
     * no clamping while it holds.
     */
    private long fileSize = -1;
    private long downloadedBytes = 0;
    /**
     * Byte count at the last save point; computeSpeed measures the bytes added since then.
     */
    private long savedBytes = 0;
    private int state = DownloadManager.STATUS_PENDING;
    private int errorCode = 1000;
    /**
     * elapsedRealtime gives monotonic milliseconds, so the intervals below are unaffected by
     * wall-clock changes.
     */
    private long lastSpeedTime = now();
    private long lastSaveTime = now();
	private DownloadDb storage = DaoProvider.getDownloadDao();
    /**
     * A Java Thread can be started only once, so a second call to start throws
     * IllegalThreadStateException.
     */
    private Thread thread = new DownloadThread();
    
    private class DownloadThread extends Thread {
        @Override
        public void run() {
            // If downloading is not allowed, the download fails with 2004, the code isTimeout
            // checks, and execute never runs.
            if (!ConnectionChecker.isDownloadAllowed()) {
                setError(2004);
                notifyProgress();
                return;
            }
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            execute();
        }
    }

    public Download(long infoId, String url, String dstPath) {
        super();

        this.id = infoId;
        this.url = url;
        this.path = dstPath;
    }

    public synchronized void start() {
    	 thread.start();
    }
    
    public synchronized void stop(int state) throws InterruptedException {
    	stop(state, 0);
    }
    
    /**
     * The state is stored before the interrupt, so code in execute that reacts to the interrupt
     * already sees the new state.
     */
    public synchronized void stop(int state, int errorCode) throws InterruptedException {
    	setStateAndError(state, errorCode);
    	thread.interrupt();
    }
    
    /**
     * Not synchronized, so stop can still be called while another thread waits here; join returns
     * at once if the thread was never started.
     */
    public void waitForCompletion() throws InterruptedException {
    	thread.join();
    }
    
    public abstract boolean isResumable();
    
    public abstract void execute();

    public synchronized long getId() {
        return id;
    }

    public synchronized String getUrl() {
        return url;
    }

    public synchronized String getPath() {
        return path;
    }

    public synchronized void setPath(String path) {
        this.path = path;
        storage.setPath(id, path);
    }

    public synchronized boolean isSizeUnknown() {
        return fileSize == -1;
    }

    public synchronized boolean isSizeKnown() {
        return !isSizeUnknown();
    }
    
    public synchronized long getFileSize() {
        return fileSize;
    }

    public synchronized void setFileSize(long fileSize) {
        this.fileSize = fileSize;
        storage.setSize(id, fileSize);
    }

    public synchronized long getDownloadedBytes() {
        return downloadedBytes;
    }

    /**
     * Also moves the speed baseline (save point and both timestamps) to this value, so speed is
     * measured afresh from here.
     */
    public synchronized void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
        this.savedBytes = downloadedBytes;
        this.lastSpeedTime = now();
        this.lastSaveTime = now();
        storage.setDownloaded(id, downloadedBytes);
    }
    
    public synchronized int getState() {
        return state;
    }

    public synchronized int getErrorCode() {
        return errorCode;
    }
    
    public synchronized boolean isTimeout() {
    	return (state == DownloadManager.STATUS_FAILED) && 
    		   (errorCode == 2004);
    }
	
	protected synchronized void setState(int state) {
    	setStateAndError(state, 1000);
	}
	
	protected synchronized void setStateAndError(int state, int error) {
		this.state = state;
		this.errorCode = error;
		storage.updateStatus(id, state, error);
	}
	
	/**
	 * Only the first error sticks: once the state is FAILED, later calls keep the original code.
	 */
	protected synchronized void setError(int error) {
		if (state != DownloadManager.STATUS_FAILED) {
			setStateAndError(DownloadManager.STATUS_FAILED, error);
		}
	}
	
	/**
	 * A PAUSED download stays paused instead of being turned into a failure when its workers stop
	 * with an error.
	 */
	protected synchronized void setErrorIfNotPaused(int error) {
	    if (getState() != DownloadManager.STATUS_PAUSED) {
	        setError(error);
	    }
	}

    /**
     * Example: fileSize 1000, downloadedBytes 990, length 20 gives 1010, which is clamped to 1000;
     * because that equals fileSize, the full save below runs even within the second. With size -1
     * there is no clamp and only elapsed time chooses the branch.
     */
    protected synchronized void addDownloaded(long length) {
        downloadedBytes += length;
        if (downloadedBytes > fileSize && isSizeKnown()) {
            Logger.error(LOG_TAG, "!!!!! downloaded is greater then file size !!!!! "
                    + downloadedBytes + " > " + fileSize);
            downloadedBytes = fileSize;
        }
        long now = now();
        if (downloadedBytes != fileSize && now - lastSpeedTime < 1000) {
            storage.setDownloadedInCache(id, downloadedBytes); // within a second of the last save only the cache is updated
            storage.setSpeed(id, computeSpeed(now));
        } else {
            storage.setDownloaded(id, downloadedBytes); // saved at most once a second and on completion
            storage.setSpeed(id, computeSpeed(now));
            lastSpeedTime = now;
            updateSavePoint(now);
        }
    }

    /**
     * Observable delivers nothing unless setChanged was called first, so the two calls go
     * together.
     */
    protected synchronized void notifyProgress() {
		Logger.debug(LOG_TAG, "Notifying observers for download: " + getId() + ", file: " + getPath());
        setChanged();
        notifyObservers();
    }

	/**
	 * Average bytes per second since the save point, e.g. 500000 bytes over 2500 ms gives 500000 /
	 * 2500 * 1000 = 200000. Zero elapsed time returns 0 rather than dividing by zero.
	 */
	private long computeSpeed(long now) {
        long dlSize = downloadedBytes - savedBytes;
        long time = now - lastSaveTime;
        long speed = 0;
        if (time > 0) {
            speed = (long) (dlSize / (double)time * 1000);
        }
        return speed;
    }

    /**
     * Called only from the full-save branch, so the speed window keeps growing until ten seconds
     * have passed since the last save point, and then it restarts from the current count.
     */
    private void updateSavePoint(long now) {
        if (now - lastSaveTime >= 10000) { // update save point every 10 sec
            savedBytes = downloadedBytes;
            lastSaveTime = now;
        }
    }
    
    private long now() {
    	return SystemClock.elapsedRealtime();
    }
}
