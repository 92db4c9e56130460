/*
 * Downloads a URL by one of three routes chosen in execute: a data URL written straight to a file,
 * an M3U8 media playlist whose segments one parallel thread fetches before they are joined into a
 * .ts file, or an ordinary HTTP file. For an HTTP file the first response picks a single-stream
 * thread (no length, at most 1 MiB, or no range support) or one resumable thread per chunk, with
 * chunk records loaded from the part store or freshly computed. Workers report bytes and errors
 * through a DownloadCallback, the driver joins them, and retryOrFinish turns their outcome into
 * the final state. Cancelled chunk threads can fall back to a single stream on the still-open
 * first connection.
 */
package valnonix.apps.vd.dm.download;

import android.app.DownloadManager;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import com.iheartradio.m3u8.data.MasterPlaylist;
import com.iheartradio.m3u8.data.MediaPlaylist;
import com.iheartradio.m3u8.data.TrackData;

import valnonix.apps.files2.FileConcatenator;
import valnonix.apps.files2.FileDeleter;
import valnonix.apps.files2.FileMover;
import valnonix.apps.files.FileTypeDetector;
import valnonix.apps.files.FileUtils;
import valnonix.apps.http.HttpResponse;
import valnonix.apps.logging.Logger;
import valnonix.apps.mimetype.MimeTypes;
import valnonix.apps.storage.StorageStats;
import valnonix.apps.a.uri.DataUrls;
import valnonix.apps.a.uri.UrlUtils;
import valnonix.apps.vd.db.DaoProvider;
import valnonix.apps.vd.db2.DownloadFileDb;
import valnonix.apps.vd.download.thread.BaseDownloadThread;
import valnonix.apps.vd.download.thread.DefaultTracker;
import valnonix.apps.vd.download.thread.ParallelDownloadThread;
import valnonix.apps.vd.download.thread.ProgressTracker;
import valnonix.apps.vd.download.thread.ResumableDownloadThread;
import valnonix.apps.vd.download.thread.SingleStreamDownloadThread;
import valnonix.apps.vd.download.thread.ThreadRegistry;
import valnonix.apps.vd.dm.error.DownloadException;
import valnonix.apps.vd.dm.model.DownloadInfo;
import valnonix.apps.vd.dm.model.DownloadItem;
import valnonix.apps.vd.dm.model.ProgressRecord;
import valnonix.apps.vd.helpers.FileNameSanitizer;
import valnonix.apps.vd.helpers.M3u8ErrorReporter;
import valnonix.apps.vd.useragent.UserAgentRequest;
import valnonix.apps.vd.playlist.M3u8Loader;

public class MultiPartDownload extends Download {

    private static final String LOG_TAG = "MultiPartDownload";

    /**
     * Upper bound on chunk threads, also passed as the parallelism of the playlist thread.
     */
    private int threadCount;
    /**
     * Holds only the current attempt's workers, because resetProgress clears it before each new
     * set; the error and cancellation scans below therefore see the latest attempt only.
     */
    private List<BaseDownloadThread> threads = new ArrayList<BaseDownloadThread>(32);

    public MultiPartDownload(long infoId, String url, String dstPath, int threadCount) {
        super(infoId, url, dstPath);
        this.threadCount = threadCount;
    }

    public MultiPartDownload(long infoId, String url, String dstPath, int threadCount, Observer o) {
        this(infoId, url, dstPath, threadCount);

        addObserver(o);
    }

    @Override
    public synchronized boolean isResumable() {
        if (threads.size() > 0) {
        	return threads.get(0).isComplete();
        } else {
			return DaoProvider.getDownloadPartDao().contains(getId()) || getDownloadedBytes() == 0;
        }
    }
    
    @Override
    public void execute() {
    	// Only a PENDING download runs; one whose state was already changed, e.g. by stop before
    	// the thread got here, just reports its current state.
    	if (getState() != DownloadManager.STATUS_PENDING) {
    		notifyProgress();
    		return;
    	}
        if (FileNameSanitizer.isDataUrl(getUrl())) {
        	downloadDataUrl();
        } else if (FileNameSanitizer.isM3u8File(getUrl())){
            downloadPlaylist();
        } else {
        	downloadSingleFile();	
        }
    }

    /**
     * Writes to the stored item's path, not getPath. On failure, a string DataUrls does not accept
     * as a data URL gets 2010 (the code errorCodeOf uses for MalformedURLException); otherwise it
     * gets ERROR_FILE_ERROR.
     */
    private void downloadDataUrl() {
        DownloadItem info = DaoProvider.getDownloadDao().getById(getId());
        setState(DownloadManager.STATUS_RUNNING);
        if (!DataUrls.saveDataUrlToFile(getUrl(), info.getPath())) {
            if (!DataUrls.isDataUrl(getUrl())) {
            	setStateAndError(DownloadManager.STATUS_FAILED, 2010);
            } else {
            	setStateAndError(DownloadManager.STATUS_FAILED, DownloadManager.ERROR_FILE_ERROR);
            }
        } else {
            setState(DownloadManager.STATUS_SUCCESSFUL);
        }
        notifyProgress();
    }
    
    /**
     * The first response stays open while the workers run, because single-stream and fallback
     * threads read from it; the finally block closes it on every outcome.
     */
    private void downloadSingleFile() {
        HttpResponse response = null;
        try {
            response = new UserAgentRequest().setUrl(getUrl())
            								 .setAcceptEncoding("identity")
            								 .connectAsync();
            response.awaitConnection();
            DownloadItem info = DaoProvider.getDownloadDao().getById(getId());
            setState(DownloadManager.STATUS_RUNNING);
            startDownload(info, response);
            joinThreads();
            // A cancelled worker leads to a single-stream retry on the original connection if it
            // is still open; otherwise the download fails with the first failing worker's code, or
            // 1000 if none reports an error.
            if (hasCancelledThread()) {
            	fallbackOrError(response, getThreadErrorCode());
            } else {
            	retryOrFinish();
            }
        } catch (Exception e) {
            // Any exception, including an InterruptedException from joining after stop, goes to
            // fail, which stops the workers and records an error unless paused.
            fail(e);
        } finally {
        	if (response != null) {
        		response.disconnect();
        	}
        }
        notifyProgress();		
	}
    
    private void downloadPlaylist() {
    	final DownloadFileDb fileStorage = DaoProvider.getDownloadFileDao();
        final DownloadItem info = DaoProvider.getDownloadDao().getById(getId());
        setState(DownloadManager.STATUS_RUNNING);
        // Stored segment records for this download id mean a resume: they are reused, the playlist
        // is not fetched again, and playlist validation is skipped because no playlist is passed.
        if (fileStorage.contains(info.getDownloadId())) {
        	List<DownloadInfo> segments = fileStorage.getByDownload(info.getDownloadId());
            downloadSegments(info, segments);
            notifyProgress();
        } else {
            M3u8Loader m3u8Loader = new M3u8Loader();
            m3u8Loader.loadSync(getUrl(), new M3u8Loader.LoadCallback() {
                @Override
                public void onMasterPlaylist(String url, MasterPlaylist pl, Object context) {
                    Logger.info(LOG_TAG, "Master M3U8 playlist resolved (expected Media playlist). Url: " + url);
                    setError(2007);
                    notifyProgress();
                }

                @Override
                public void onMediaPlaylist(String url, MediaPlaylist pl, Object context) {
                	List<DownloadInfo> segments = buildSegments(info, pl);
                    downloadSegments(info, segments, pl);
                    notifyProgress();
                }

                @Override
                public void onError(String url, M3u8Loader.M3u8ErrorType errorType, Object context) {
                    M3u8ErrorReporter.logParseError(LOG_TAG, url, errorType);
                    setError(M3u8ErrorReporter.getErrorCode(errorType));
                    notifyProgress();
                }
            });
        }
	}
    
    /**
     * An interrupt is the stop path, so it is logged as info; either way the workers are
     * interrupted and joined before the error is recorded.
     */
    private void fail(Exception e) {
    	if (e instanceof InterruptedException) {
	        Logger.info(LOG_TAG, "Interrupting download id: " + getId() + ", path: " + getPath());
        } else {
	        Logger.errorWithThrowable(LOG_TAG, e.getMessage(), e);
        }
		interruptThreads();
		setErrorIfNotPaused(errorCodeOf(e));
    }
    
    /**
     * Order matters: applyMimeExtension may rename the file before the storage check and the
     * worker threads use getPath. A response without Content-Length, or one of at most 1 MiB, goes
     * to a single stream; otherwise the size is stored and a range probe decides.
     */
    private void startDownload(DownloadItem info, HttpResponse response) throws Exception {
        applyMimeExtension(response);
        if (isUnsizedResponse(response) || isSmallFile(response)) {
            startSingleStream(response);
        } else {
            prepareSizedDownload(response);
            if (isRangeSupported()) {
                downloadMultiPart(info, response);
            } else {
                startSingleStream(response);
            }
		}
	}

	/**
	 * When chunks already hold bytes, the local file must exist, the stored size must match, and
	 * the first connection is closed since each chunk makes its own request. A fresh download
	 * keeps it open, so createTracker returns a FallbackTracker.
	 */
	private void downloadMultiPart(DownloadItem info, HttpResponse connection) throws DownloadException,
			MalformedURLException {
		List<ProgressRecord> chunks = createChunks();
		long downloadedSize = totalSize(chunks);
		checkLocalFile(downloadedSize);
		checkRemoteChange(info);
		disconnectIfKnownSize(connection, downloadedSize);
		ThreadRegistry tracker = createTracker(connection, chunks.size());
		startChunkThreads(chunks, downloadedSize, tracker);
	}

	private void downloadSegments(final DownloadItem info, List<DownloadInfo> segments) {
		downloadSegments(info, segments, null);
	}

	private void downloadSegments(DownloadItem info, List<DownloadInfo> segments,
			MediaPlaylist pl) {
		try {
			// Only a freshly parsed playlist is validated; failure throws 2008 into fail.
			if (pl != null && !isPlaylistValid(pl, segments)) {
				throw new DownloadException(2008);
			}
			startParallelDownload(info, segments);
			joinThreads();
			mergeSegments(info, segments);
			retryOrFinish();
		} catch (Exception e) {
			fail(e);
		}
	}

	private void startParallelDownload(DownloadItem info, List<DownloadInfo> segments)
			throws MalformedURLException {
		addParallelThread(info, segments);
	}

	/**
	 * If any worker failed, nothing is joined and the segment files stay. Otherwise the segments
	 * are concatenated, the item's path (the segment directory in buildSegments) is deleted, and
	 * the joined file becomes the path. Any exception gives 2009 unless paused.
	 */
	private void mergeSegments(DownloadItem info, List<DownloadInfo> segments) {
		try {
			if (hasErrorThread()) {
				return;
			}
	        File newFile = getJoinedFile(info);
	        List<File> segmentFiles = toFiles(segments);
	        new FileConcatenator(segmentFiles, newFile, true, true, true).run();
	        new FileDeleter(info.getPath()).run();
			setPath(newFile.getAbsolutePath());
		} catch (Exception e) {
			setErrorIfNotPaused(2009);
		}
	}

	/**
	 * The joined file sits in the same parent directory; a leading dot is stripped, so a base name
	 * ".clip" becomes "clip" before the ts extension is added.
	 */
	private File getJoinedFile(DownloadItem info) {
		String oldFilePath = info.getPath();
		String baseName = FileUtils.getBaseName(oldFilePath);
		baseName = baseName.startsWith(".") ? baseName.substring(1) : baseName;
		String fileName = FileUtils.addExtension(baseName, "ts");
		return new File(FileUtils.getParentPath(oldFilePath), fileName);
	}

	private List<File> toFiles(List<DownloadInfo> segments) {
		// Joined in playlist order: the list may have been sorted by size, and stored segments
		// come back in any order.
		List<DownloadInfo> ordered = new ArrayList<DownloadInfo>(segments);
		Collections.sort(ordered, new Comparator<DownloadInfo>() {
			@Override
			public int compare(DownloadInfo left, DownloadInfo right) {
				return Long.compare(left.getFileId(), right.getFileId());
			}
		});
		List<File> files = new ArrayList<File>(segments.size());
		for (DownloadInfo segment : ordered) {
			files.add(new File(segment.getPath()));
		}
		return files;
	}

	/**
	 * Bytes already downloaded mean a resume, and only then is the first connection closed here.
	 */
	private void disconnectIfKnownSize(HttpResponse connection, long downloadedSize) {
		if (downloadedSize > 0) {
			connection.disconnect();
		}
	}

	/**
	 * A live connection gets a FallbackTracker that closes it once every expected chunk thread has
	 * registered; a closed one gets the shared NO_FALLBACK.
	 */
	ThreadRegistry createTracker(HttpResponse connection, int expectedThreadCount) {
		if (connection.isConnected()) {
			return new FallbackTracker(connection, expectedThreadCount);
		} else {
			return NO_FALLBACK;
		}
	}

	private void startSingleStream(HttpResponse connection) throws MalformedURLException {
		Logger.info(LOG_TAG, "Making single part download thread");
		addSingleStreamThread(connection);
	}

	private void fallbackOrError(HttpResponse connection, int errorCode) {
		if (!tryFallback(connection)) {
			setError(errorCode);
		}
	}

	/**
	 * Returns false only when the connection is already closed or the retry throws. True means the
	 * retry ran, even if it ended in error, since retryOrFinish sets the final state.
	 * addSingleStreamThread first drops the chunk workers and resets the byte count to 0.
	 */
	private boolean tryFallback(HttpResponse connection) {
		try {
			if (!connection.isConnected()) {
				return false;
			}
			Logger.info(LOG_TAG, "Staring fallback download");
			setState(DownloadManager.STATUS_RUNNING);
			addSingleStreamThread(connection);
			joinThreads();
			retryOrFinish();
			Logger.info(LOG_TAG, "Fallback download ending with state: " +
				getState() + ", errorCode: " + getErrorCode());
			return true;
		} catch (Exception e) {
			Logger.error(LOG_TAG, "Fallback download failed: " + e.getMessage());
			return false;
		}
	}
    
    private boolean hasCancelledThread() {
    	for (BaseDownloadThread thread : threads) {
			if (thread.isCancelled()) {
				return true;
			}
		}
    	return false;
	}
    
    private boolean hasErrorThread() {
    	for (BaseDownloadThread thread : threads) {
			if (thread.hasError()) {
				return true;
			}
		}
    	return false;
    }

    /**
     * Returns the first failing worker's code in list order, or 1000 when none failed.
     */
    private int getThreadErrorCode() {
    	for (BaseDownloadThread thread : threads) {
			if (thread.hasError()) {
				return thread.getResultCode();
			}
		}
    	return 1000;
    }

	/**
	 * Success needs the state still RUNNING and the bytes equal to the size, or an unknown size; a
	 * download paused or stopped meanwhile keeps its state.
	 */
	private void retryOrFinish() {
		if (hasErrorThread()) {
			setErrorIfNotPaused(getThreadErrorCode());
		} else if (getState() == DownloadManager.STATUS_RUNNING &&
	            	(getDownloadedBytes() == getFileSize() || isSizeUnknown())) {
			setState(DownloadManager.STATUS_SUCCESSFUL);
		}
	}
    
    /**
     * Only reached with a Content-Length above 1 MiB. Example: 41943040 bytes and threadCount 8
     * give count = 40, capped to 8, blockSize 16777216 and chunkSize 2097152, so chunks start at
     * 0, 2097152 and so on. For 16777216 bytes and threadCount 3, chunkSize is 5592405 and
     * blockSize is rounded down to 16777215. Stored records are returned unchanged, whatever
     * threadCount is.
     */
    private List<ProgressRecord> createChunks() {
    	List<ProgressRecord> chunks = new ArrayList<ProgressRecord>(threadCount);
		List<ProgressRecord> oldChunks = DaoProvider.getDownloadPartDao().getByDownload(getId());
    	if (oldChunks.size() == 0) {
    		Logger.info(LOG_TAG, "Making multi part download part");
            long count = (getFileSize() + 1048576L - 1) / 1048576L; // number of started MBs (rounded up)
            count = Math.min(count, threadCount);
            long blockSize = Math.min(16777216L, getFileSize());
            long chunkSize = blockSize / count;
            blockSize = chunkSize * count;
            long start, end;
            start = 0;
            end = chunkSize - 1;
            for (long i = 0; i < count; ++i) {
                ProgressRecord progress = new ProgressRecord(getId(), i, start, start, chunkSize, blockSize, 0);
                chunks.add(progress);
                start = end + 1;
                end += chunkSize;
            }
		} else {
			chunks.addAll(oldChunks);
		}
    	return chunks;
    }

    private List<DownloadInfo> buildSegments(final DownloadItem info, MediaPlaylist pl) {
    	List<TrackData> segmentList = pl.getTracks();
        List<DownloadInfo> segments = new ArrayList<DownloadInfo>(segmentList.size());
        for (int i = 0; i < segmentList.size(); ++i) {
            // Relative segment URIs are resolved against the item's URL.
            String url = UrlUtils.resolveUrlIfRelative(info.getUrl(), segmentList.get(i).getUri());
            // Segments are named by position from 1, e.g. "3.ts", inside the directory given by
            // the item's path.
            String fileName = String.format("%d.%s", i + 1, UrlUtils.getFileExtension(url));
            fileName = new File(info.getPath(), fileName).getAbsolutePath();
            DownloadInfo segmentInfo = new DownloadInfo(info.getDownloadId(), i, url, fileName);
            segments.add(segmentInfo);
        }
		return segments;
	}
    
    /**
     * Only the first segment's extension is checked, and an empty list passes that check; any
     * encrypted track makes the playlist invalid.
     */
    private boolean isPlaylistValid(MediaPlaylist pl, List<DownloadInfo> segments) {
    	boolean validFormat = true;
    	if (!segments.isEmpty()) {
    		String ext = FileUtils.getExtension(segments.get(0).getFileName());
            validFormat = FileTypeDetector.isTs(ext);
    	}
        return validFormat && !hasEncryptedSegment(pl);
	}

    private boolean hasEncryptedSegment(MediaPlaylist pl) {
        for (TrackData segment : pl.getTracks()) {
            if (segment.isEncrypted()) {
                return true;
            }
        }
        return false;
    }

	private long totalSize(List<ProgressRecord> chunks) {
		long downloadedSize = 0;
		for (ProgressRecord chunk : chunks) {
		    downloadedSize += chunk.getDownloaded();
		}
		return downloadedSize;
	}

	private void prepareSizedDownload(HttpResponse response) throws Exception {
		long fileSize = getResponseSize(response);
		checkStorage(fileSize);
		setFileSize(fileSize);
	}

	/**
	 * The required free space is the size minus the bytes already in the file, e.g. 100 MB needed
	 * with 60 MB on disk requires 40 MB. setError runs before the throw, so the later
	 * setErrorIfNotPaused in fail leaves this code in place.
	 */
	private void checkStorage(long fileSize) throws Exception {
		BigInteger availableSpace = StorageStats.getAvailableBytes(FileUtils.getParentPath(getPath()));
		if (availableSpace == null) {
			setError(DownloadManager.ERROR_DEVICE_NOT_FOUND);
		    throw new Exception("Storage device missing or not mounted");
		}
		if (availableSpace.compareTo(BigInteger.valueOf(fileSize - FileUtils.fileLength(getPath()))) < 0) {
			setError(DownloadManager.ERROR_INSUFFICIENT_SPACE);
		    throw new Exception("No enough space to store file, filesize: " + fileSize +
		    		", space: " + availableSpace);
		}
	}

	private void checkLocalFile(long downloadedSize) throws DownloadException {
		if (downloadedSize > 0 && !FileUtils.exists(getPath())) {
		    throw new DownloadException("Local file deleted for an already started download",
		    		2001);
		}
	}

	private void checkRemoteChange(DownloadItem info) throws DownloadException {
		// The stored size is compared with the new size; a positive mismatch means the
		// remote file changed and the resume is refused.
		if (info.getSize() > 0 && info.getSize() != getFileSize()) {
		    throw new DownloadException("Remote file changed, URL: " + getUrl(),
		    		2003);
		}
	}

    /**
     * Asks for the first byte only; only a 206 reply counts as support, since a 200 means the
     * server ignored the range.
     */
    private boolean isRangeSupported() throws Exception {
        HttpResponse response = null;
        try {
            response = new UserAgentRequest().setUrl(getUrl())
            								 .setRange(0, 0)
            								 .connectAsync();
            response.awaitConnection();
            return response.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
        } finally {
            if (response != null) {
                response.disconnect();
            }
        }
    }
    
    /**
     * Applies only to a 200 response whose file name has no extension and whose MIME type maps to
     * one; if the target path already exists, the file is not moved and keeps its path.
     */
    private void applyMimeExtension(HttpResponse response) throws IOException {
        if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
            String oldPath = getPath();
            if (!FileUtils.hasExtension(FileUtils.getFileName(oldPath))) {
                String mimeType = response.getMimeType();
                String ext = mimeType != null ? MimeTypes.getExtension(mimeType) : null;
                if (ext != null) {
                    String newPath = getPath() + "." + ext;
                    File newFile = FileUtils.uniqueFile(FileUtils.getParentPath(newPath),
                    									FileUtils.getFileName(newPath));
                    newPath = newFile.getAbsolutePath();
                    if (FileUtils.exists(newPath)) {
                        return;
                    }
                    new FileMover(new File(getPath()), new File(newPath)).run();
                    setPath(newPath);
                }
            }
        }
    }

    private boolean isUnsizedResponse(HttpResponse response) throws IOException {
        return response.getResponseCode() == HttpURLConnection.HTTP_OK &&
		  	   !response.hasContentLength();
	}
    
    private boolean isSmallFile(HttpResponse response) throws IOException {
        return response.getResponseCode() == HttpURLConnection.HTTP_OK && 
        	   response.hasContentLength() && 
        	   response.getContentLength() <= 1048576L;
	}
    
    /**
     * Checks run in order: a 404 gives 2002, any other non-200 gives ERROR_UNHANDLED_HTTP_CODE,
     * and a missing length gives ERROR_HTTP_DATA_ERROR.
     */
    private long getResponseSize(HttpResponse response) throws Exception {
    	if (response.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
    		String errorMsg = "Remote file not found from URL: " + getUrl();
    		throw new DownloadException(errorMsg, 2002);
    	}
        if (response.getResponseCode() != HttpURLConnection.HTTP_OK) {
            String errorMsg = "Bad status code received for URL: " + getUrl() + ", code: " + response.getResponseCode();
    		throw new DownloadException(errorMsg, DownloadManager.ERROR_UNHANDLED_HTTP_CODE);
        }
        if (!response.hasContentLength()) {
            String errorMsg = "Can't get ContentLength from URL: " + getUrl();
    		throw new DownloadException(errorMsg, DownloadManager.ERROR_HTTP_DATA_ERROR);
        }
        return response.getContentLength();
    }

    /**
     * The filesystem block size if it is above 8192, otherwise 8192.
     */
    private int getBufferSize() {
    	Long blockSize = StorageStats.getBlockSize(FileUtils.getParentPath(getPath()));
		return blockSize != null && blockSize > 8192 ? 
			blockSize.intValue() : 8192;
	}
    
    private void interruptThreads() {
    	try {
	            for (Thread t : threads) {
	                t.interrupt();
	            }
	            joinThreads();
        } catch (InterruptedException e) {
            Logger.errorWithThrowable(LOG_TAG, e.getMessage(), e);
        }
    }
    
    private void joinThreads() throws InterruptedException {
        for (Thread t : threads) {
            t.join();
        }
    }

    private void clearThreads() {
        resetProgress(0);
    }
    
    /**
     * Maps known exception types to codes; other exceptions get 1000.
     */
    private int errorCodeOf(Exception e) {
    	int code = 1000;
    	if (e instanceof DownloadException) {
    		code = ((DownloadException) e).getErrorCode();
    	} else if (e instanceof MalformedURLException) {
    		code = 2010;
    	} else if (e instanceof SocketTimeoutException) {
    		code = 2004;
    	}
    	return code;
    }
    
    private void addSingleStreamThread(HttpResponse response) throws MalformedURLException {
    	clearThreads();
        threads.add(new SingleStreamDownloadThread(response, getPath(),
	        getFileSize(), getBufferSize(), new DownloadCallback()));
    }
    
    private void addParallelThread(DownloadItem info, List<DownloadInfo> segments)
            throws MalformedURLException {
    	clearThreads();
        threads.add(new ParallelDownloadThread(info, segments, threadCount, getBufferSize(), 
            5, new DownloadCallback()));
	}
    
    /**
     * All chunk threads share one callback, so if any of them calls onError, isStopped becomes
     * true for all of them.
     */
    private void startChunkThreads(List<ProgressRecord> chunks, long downloadedSize, ThreadRegistry tracker) throws MalformedURLException {
        // Progress starts from the sum of the chunks' downloaded values, not zero.
        resetProgress(downloadedSize);
        DownloadCallback dlCallback = new DownloadCallback();
		for (ProgressRecord chunk : chunks) {
		    Logger.info(LOG_TAG, "Making thread for chunk: " + chunk.getStart() + ", pos: "+ chunk.getPosition());
		    threads.add(new ResumableDownloadThread(getUrl(),
			    getPath(), getFileSize(), getBufferSize(), 5,
			    dlCallback, chunk, tracker));
		}
	}
    
    /**
     * Shared tracker for the case where no connection needs closing.
     */
    private static final DefaultTracker NO_FALLBACK = new DefaultTracker();

	// Closes the initial connection once every part's thread has registered
	private static class FallbackTracker extends DefaultTracker {
		
		private HttpResponse connection;
		private int expectedCount;
		/**
		 * A set, so a thread reported twice counts once; the connection closes when the count of
		 * distinct threads equals the chunk count.
		 */
		private Set<Long> threadIds;

		public FallbackTracker(HttpResponse connection, int expectedCount) {
			this.connection = connection;
			this.expectedCount = expectedCount;
			threadIds = new HashSet<Long>(expectedCount);
		}
		
		/**
		 * Synchronized because chunk threads register concurrently; the connection is closed only
		 * while it is still connected, so a late extra registration does nothing.
		 */
		@Override
		public synchronized void register(long threadId) {
			addThreadId(threadId);
			closeIfDone();
		}

		private void closeIfDone() {
			if (isAllReceived() && connection.isConnected()) {
				Logger.info(LOG_TAG, "Closing fallback connection");
				connection.disconnect();
			}
		}

		private void addThreadId(long threadId) {
			threadIds.add(threadId);
		}

		private boolean isAllReceived() {
			return threadIds.size() == expectedCount;
		}
	}
	
	/**
	 * Links the workers to this download: status and timeout reads, byte reports through
	 * addDownloaded, and a cancellation flag that is atomic because workers set and read it on
	 * different threads.
	 */
	private class DownloadCallback implements ProgressTracker {

		private AtomicBoolean cancelled = new AtomicBoolean(false);
		
		@Override
		public int getStatus() {
			return MultiPartDownload.this.getState();
		}

		@Override
		public void addProgress(long bytes) {
			addDownloaded(bytes);
		}

		@Override
		public boolean isTimedOut() {
			return MultiPartDownload.this.isTimeout();
		}

		@Override
		public void onError() {
			cancelled.set(true);
		}

		@Override
		public boolean isStopped() {
			return cancelled.get();
		}
	}
    
    /**
     * setDownloadedBytes also persists the count and resets the speed baseline. The old workers
     * are dropped without being joined; callers add the new set.
     */
    private void resetProgress(long size) {
        setDownloadedBytes(size);
        threads.clear();
    }
}
