/*
 * Caches the per-file rows of downloads, stored in "download_files" under the pair (download id,
 * file id), in a DownloadFileCache and mirrors each change into the shared write queue.
 * Construction loads every row and then removes each group whose download id has no item in the
 * download store, which it fetches through DaoProvider. Each setter ignores mappings that are not
 * cached; otherwise it updates the cache and queues a one-column update. Every public method
 * synchronizes on LockHolder.lock, the monitor the download and part stores also use.
 */
package valnonix.apps.vd.db2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import valnonix.apps.vd.db.DaoProvider;
import valnonix.apps.vd.db.DbHelper;
import valnonix.apps.vd.cache2.DownloadFileCache;
import valnonix.apps.vd.db.lock.LockHolder;
import valnonix.apps.vd.db.mapper.DbWriteQueue;
import valnonix.apps.vd.db.mapper.DownloadFileMapper;
import valnonix.apps.vd.db.operation.DeleteByValueOperation;
import valnonix.apps.vd.db.operation.InsertOperation;
import valnonix.apps.vd.db.operation.UpdateOperation;
import valnonix.apps.vd.dm.model.DownloadInfo;
import valnonix.apps.vd.dm.model.DownloadItem;

public class DownloadFileDb {
	
	private DownloadDb downloads;
	private DownloadFileCache cache;
	private DbWriteQueue writer;

	private DownloadFileDb() {
		downloads = DaoProvider.getDownloadDao();
		cache = new DownloadFileCache();
		writer = DbWriteQueue.getInstance();
		loadCache();
		removeOrphans();
	}
	
	public boolean needsFlush() {
		synchronized (LockHolder.lock) {
			// Counts every pending operation in the shared queue, from all tables, not only this
			// one. It is true only above 50, so 50 pending gives false and 51 gives true.
			return writer.pendingCount() > 50;
		}
	}
	
	public void addFile(DownloadInfo mapping) {
		synchronized (LockHolder.lock) {
			// A mapping already in the cache is skipped, so no second insert reaches the composite
			// primary key.
			if (!cache.contains(mapping)) {
				cache.add(mapping);
		        writer.enqueue(new InsertOperation("download_files", DownloadFileMapper.toValues(mapping)));
		    }
		}
	}
	
	public void setDownloaded(DownloadInfo mapping) {
		synchronized (LockHolder.lock) {
			if (!cache.contains(mapping)) 
				return;
			
			// The cache takes the caller's values, while the queued row update writes only the
			// downloaded column.
			cache.update(mapping);
			writer.enqueue(new UpdateFileDownloaded(mapping));
		}
	}
	
	public void setFinished(DownloadInfo mapping) {
		synchronized (LockHolder.lock) {
			if (!cache.contains(mapping)) 
				return;
			
			cache.update(mapping);
			writer.enqueue(new UpdateFileFinished(mapping));
		}
	}
	
	public void setSize(DownloadInfo mapping) {
		synchronized (LockHolder.lock) {
			if (!cache.contains(mapping))
				return;
			
			cache.update(mapping);
			writer.enqueue(new UpdateFileSize(mapping));
		}
	}
	
	public void setResumeAllowed(DownloadInfo mapping) {
		synchronized (LockHolder.lock) {
			if (!cache.contains(mapping))
				return;
			
			cache.update(mapping);
			writer.enqueue(new UpdateFileResumeAllowed(mapping));
		}
	}
	
	public boolean contains(long downloadId) {
		synchronized (LockHolder.lock) {
			// True when the download has at least one cached file.
			return cache.hasDownloadId(downloadId);
		}
	}
	
	/**
	 * Returns {finished, total}; a file counts as finished when isFinished() is true. For example, 2
	 * of 5 flagged gives {2, 5}, and an unknown id gives {0, 0}.
	 */
	public long[] countFinished(long downloadId) {
		synchronized (LockHolder.lock) {
			long countFinished = 0L;
			long countTotal = 0L;
			// getByDownload takes the same monitor again, which is allowed because it is
			// reentrant.
			for (DownloadInfo file : getByDownload(downloadId)) {
				if (file.isFinished()) countFinished++;
				countTotal++;
			}
			return new long[] {countFinished, countTotal};
		}
	}

	public List<DownloadInfo> getAll() {
		synchronized (LockHolder.lock) {
			return cache.getAll();
		}
	}

	public List<DownloadInfo> getByDownload(long downloadId) {
		synchronized (LockHolder.lock) {
			return cache.getByDownloadId(downloadId);
		}
	}

	public void removeByDownload(long downloadId) {
		synchronized (LockHolder.lock) {
			cache.removeByDownloadId(downloadId);
	        // The id column holds the download id, so this one statement deletes all file rows of
	        // that download.
	        writer.enqueue(new DeleteByValueOperation("download_files", "id", downloadId));
		}
	}
	
	// Init

	private static List<DownloadInfo> loadAll() {
		final SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
		// Reads the whole table; the mapper turns the rows into DownloadInfo objects.
		final Cursor cursor = db.query("download_files", null, null, null, null, null, null);
		return DownloadFileMapper.fromCursor(cursor);
	}
	
	private void loadCache() {
		for (DownloadInfo mapping : loadAll())
			cache.add(mapping);
	}
	
	// Maintenance
	
	private void removeOrphans() {
		// Download ids are gathered into a set first, so each orphan group is removed once, and
		// only after the scan. For example, files under ids 2, 2 and 9 with only download 2
		// present give {9} and a single removeByDownload(9).
		final List<DownloadInfo> mappings = getAll();
		final List<DownloadItem> downloads = this.downloads.getAll();
		final Set<Long> orphanDownloadIds = new HashSet<Long>(mappings.size());
		for (DownloadInfo mapping : mappings) {
			if (findOwner(downloads, mapping) == null)
				orphanDownloadIds.add(mapping.getDownloadId());
		}
		for (long orphanDownloadId : orphanDownloadIds)
			removeByDownload(orphanDownloadId);
	}

	private DownloadItem findOwner(List<DownloadItem> downloads, DownloadInfo mapping) {
		// Linear search, so the orphan scan costs files times downloads comparisons.
		for (DownloadItem download : downloads)
			if (download.getDownloadId() == mapping.getDownloadId())
				return download;
		return null;
	}
	
	// Sql update ops

	private static long[] idsOf(DownloadInfo mapping) {
		// The order matches the "id=? AND fileId=?" placeholders of the update classes below.
		return new long[] {mapping.getDownloadId(), mapping.getFileId()};
	}
	
	private static class UpdateFileDownloaded extends UpdateOperation {

		private static final String TAG = "UpdateFileDownloaded";

		public UpdateFileDownloaded(DownloadInfo mapping) {
			// Targets one file row by both keys and writes only the downloaded column.
			super(TAG, "download_files", "id=? AND fileId=?", idsOf(mapping), toValues(mapping));
		}
		
		private static ContentValues toValues(DownloadInfo mapping) {
			ContentValues values = new ContentValues(1);
	        values.put("downloaded", mapping.getDownloaded());
	        return values;
		}
		
	}
	
	private static class UpdateFileSize extends UpdateOperation {

		private static final String TAG = "UpdateFileSize";

		public UpdateFileSize(DownloadInfo mapping) {
			// Writes only the size column of the matched row.
			super(TAG, "download_files", "id=? AND fileId=?", idsOf(mapping), toValues(mapping));
		}
		
		private static ContentValues toValues(DownloadInfo mapping) {
			ContentValues values = new ContentValues(1);
	        values.put("size", mapping.getSize());
	        return values;
		}
		
	}

	private static class UpdateFileFinished extends UpdateOperation {

		private static final String TAG = "UpdateFileFinished";

		public UpdateFileFinished(DownloadInfo mapping) {
			// Stores the boolean finished flag in isDownloadFinished.
			super(TAG, "download_files", "id=? AND fileId=?", idsOf(mapping), toValues(mapping));
		}
		
		private static ContentValues toValues(DownloadInfo mapping) {
			ContentValues values = new ContentValues(1);
	        values.put("isDownloadFinished", mapping.isFinished());
	        return values;
		}
		
	}
	
	private static class UpdateFileResumeAllowed extends UpdateOperation {

		private static final String TAG = "UpdateFileResumeAllowed";

		public UpdateFileResumeAllowed(DownloadInfo mapping) {
			// Writes only the resumeAllowed flag of the matched row.
			super(TAG, "download_files", "id=? AND fileId=?", idsOf(mapping), toValues(mapping));
		}
		
		private static ContentValues toValues(DownloadInfo mapping) {
			ContentValues values = new ContentValues(1);
	        values.put("resumeAllowed", mapping.isResumeAllowed());
	        return values;
		}
		
	}

	// Sql service
	
	private static void createTable(SQLiteDatabase db) {
		// The primary key (id, fileId) lets one download own many file rows. Each fileId is unique
		// only within its download.
		db.execSQL("CREATE TABLE download_files ("
				+ "id INTEGER NOT NULL"
		        + ",fileId INTEGER NOT NULL"
		        + ",url TEXT NOT NULL"
		        + ",path TEXT NOT NULL"
		        + ",downloaded INTEGER NOT NULL"
		        + ",size INTEGER NOT NULL"
		        + ",resumeAllowed INTEGER NOT NULL"
		        + ",isDownloadFinished INTEGER NOT NULL"
		        + ",PRIMARY KEY (id, fileId)"
		        + ");"
        );
	}
	private static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS download_files");
	}

	public static void onCreate(SQLiteDatabase db) {
		createTable(db);
	}
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only an old version below 1 drops and recreates the table, losing all file rows.
		if (oldVersion < 1) {
			dropTable(db);
			createTable(db);
		}
	}

}
