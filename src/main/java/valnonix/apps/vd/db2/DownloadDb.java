/*
 * Keeps every download row in an in-memory map keyed by download id, filled from the "download"
 * table when the instance is built, and answers every read from that map. Each mutating method
 * changes the cached item first and then enqueues a matching SQL operation on the shared write
 * queue, so the table trails the map until the queue runs. Every public method synchronizes on
 * LockHolder.lock, the same monitor the part and file stores use. Reads that return items hand out
 * copy() results instead of the cached objects. New ids come from a counter seeded one past the
 * highest loaded id.
 */
package valnonix.apps.vd.db2;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valnonix.apps.logging.Logger;
import valnonix.apps.vd.db.DaoProvider;
import valnonix.apps.vd.db.DbHelper;
import valnonix.apps.vd.db.lock.LockHolder;
import valnonix.apps.vd.db.mapper.DbWriteQueue;
import valnonix.apps.vd.db.mapper.DownloadInfoMapper;
import valnonix.apps.vd.db.operation.DeleteByValueOperation;
import valnonix.apps.vd.db.operation.InsertOperation;
import valnonix.apps.vd.db.operation.UpdateOperation;
import valnonix.apps.vd.dm.model.DownloadInfo;
import valnonix.apps.vd.dm.model.DownloadItem;

public class DownloadDb {

	/**
	 * Unchecked, thrown by getById and getByUrl when no cached item matches, so callers get an
	 * exception instead of null.
	 */
	public static class NotFoundException extends RuntimeException {}

	private static final String TAG = "DownloadDb";

	/**
	 * The id is replaced with nextId() only when the incoming id is not already a key.
	 * setDownloadId runs before the copy, so the caller's object also carries the new id while the
	 * map keeps a separate copy. With loaded ids 0 to 4, nextId is 5: the item becomes id 5 and
	 * the insert row uses 5. If the incoming id is already a key, nothing is cached or queued and
	 * only an error is logged.
	 */
	public void add(DownloadItem item) {
		synchronized (LockHolder.lock) {
			if (!downloads.containsKey(item.getDownloadId())) {
				item.setDownloadId(nextId());
				item = item.copy();
				downloads.put(item.getDownloadId(), item);
				writer.enqueue(new InsertOperation("download", DownloadInfoMapper.toValues(item)));
			} else {
				Logger.error(TAG, "Download id already exists: " + item.getDownloadId() + ". Insert failed.");
			}
		}
	}
	
	public void setStatus(long downloadId, int status) {
		synchronized (LockHolder.lock) {
			// status 16 is stored with error code 1000, every other status with 0
			updateStatus(downloadId, status, status == DownloadManager.STATUS_FAILED ? DownloadManager.ERROR_UNKNOWN : 0);
		}
	}

	/**
	 * An id missing from the map is ignored, with nothing cached or queued. The cache change and
	 * the enqueue happen under one lock hold, so another thread never sees the new status before
	 * its write is queued.
	 */
	public void updateStatus(long downloadId, int status, int errorCode) {
		synchronized (LockHolder.lock) {
			final DownloadItem item = downloads.get(downloadId);
			if (item != null) {
				item.setStatusAndCode(status, errorCode);
				writer.enqueue(new UpdateStatus(downloadId, status, errorCode));
			}
		}
	}

	public void setPath(long downloadId, String path) {
		synchronized (LockHolder.lock) {
			final DownloadItem item = downloads.get(downloadId);
			if (item != null) {
				item.setPath(path);
				writer.enqueue(new UpdatePath(downloadId, path));
			}
		}
	}
	
	public void setSize(long downloadId, long size) {
		synchronized (LockHolder.lock) {
			final DownloadItem item = downloads.get(downloadId);
			if (item != null) {
				item.setSize(size);
				writer.enqueue(new UpdateSize(downloadId, size));
			}
		}
	}

    /**
     * Persists the byte count, unlike setDownloadedInCache, which changes only the map.
     */
    public void setDownloaded(long downloadId, long value) {
		synchronized (LockHolder.lock) {
			final DownloadItem item = downloads.get(downloadId);
			if (item != null) {
				item.setDownloadedBytes(value);
				writer.enqueue(new UpdateDownloaded(downloadId, value));
			}
		}
	}

	/**
	 * Memory only: no write is queued. A value set here is lost on restart, when the map is
	 * reloaded from the table, unless a later setDownloaded call stores it.
	 */
	public void setDownloadedInCache(long downloadId, long value) {
		synchronized (LockHolder.lock) {
			final DownloadItem item = downloads.get(downloadId);
			if (item != null) {
				item.setDownloadedBytes(value);
			}
		}
	}

	/**
	 * Memory only: the table created below has no speed column, so speed lives only in the cached
	 * item.
	 */
	public void setSpeed(long downloadId, long value) {
		synchronized (LockHolder.lock) {
			final DownloadItem item = downloads.get(downloadId);
			if (item != null) {
				item.setSpeed(value);
			}
		}
	}

	public boolean contains(long downloadId) {
		synchronized (LockHolder.lock) {
			return downloads.containsKey(downloadId);
		}
	}
	
	/**
	 * Linear scan over all cached items, using exact string equality on the URL.
	 */
	public boolean containsUrl(String url) {
		synchronized (LockHolder.lock) {
			for (DownloadItem item : downloads.values())
				if (item.getUrl().equals(url))
					return true;
			return false;
		}
	}
	
	public DownloadItem getById(long id) {
		synchronized (LockHolder.lock) {
			if (!downloads.containsKey(id)) {
				throw new NotFoundException();
			}
			// Returns a copy, so later setter calls do not show up in an item the caller already
			// holds.
			return downloads.get(id).copy();
		}
	}
	
	/**
	 * Returns the first match in HashMap iteration order. If two downloads share a URL, which one
	 * comes back is unspecified.
	 */
	public DownloadItem getByUrl(String url) {
		synchronized (LockHolder.lock) {
			for (DownloadItem item : downloads.values())
				if (item.getUrl().equals(url))
					return item.copy();
			throw new NotFoundException();
		}
	}
	
	public List<DownloadItem> getByStatus(int status) {
		synchronized (LockHolder.lock) {
			Collection<DownloadItem> items = downloads.values();
			// Presized to the whole map. The result is an empty list when no item has the status.
			List<DownloadItem> result = new ArrayList<DownloadItem>(items.size());
			for (DownloadItem item : items)
				if (item.getStatus() == status)
					result.add(item.copy());
			return result;
		}
	}
	
	public List<DownloadItem> getAll() {
		synchronized (LockHolder.lock) {
			Collection<DownloadItem> items = downloads.values();
			List<DownloadItem> result = new ArrayList<DownloadItem>(items.size());
			for (DownloadItem item : items)
				result.add(item.copy());
			return result;
		}
	}

	/**
	 * An item with zero bytes downloaded counts as ready. Otherwise it is ready if it has part
	 * entries. With no part or file entries it is not ready, and it is also not ready if any file
	 * has a positive size and neither flag set.
	 */
	public boolean isReady(DownloadItem item) {
		synchronized (LockHolder.lock) {
			if (item.getDownloadedBytes() == 0L)
				return true;
			
			// These store calls take LockHolder.lock again while it is already held. Java monitors
			// are reentrant, so this does not block.
			if (DaoProvider.getDownloadPartDao().contains(item.getDownloadId()))
				return true;
			
			if (!DaoProvider.getDownloadFileDao().contains(item.getDownloadId()))
				return false;
			
			// A single file that has bytes but can neither resume nor is finished makes the whole
			// item not ready.
			for (DownloadInfo file : DaoProvider.getDownloadFileDao().getByDownload(item.getDownloadId()))
				if (file.getDownloaded() > 0L && !file.isResumeAllowed() && !file.isFinished())
					return false;
			return true;
		}
	}
	
	/**
	 * The map entry goes at once. The queued delete also clears the part and file rows for this id
	 * when it runs on the writer.
	 */
	public void remove(long downloadId) {
		synchronized (LockHolder.lock) {
			// Removing an id that is not cached is harmless: the map remove does nothing and the
			// queued deletes match no rows.
			downloads.remove(downloadId);
	    	writer.enqueue(new DeleteDownload(downloadId));
		}
	}

	public void remove(DownloadItem item) {
		synchronized (LockHolder.lock) {
			// Re-entering the same monitor is allowed, so the nested synchronized call does not
			// deadlock.
			remove(item.getDownloadId());
		}
	}
	
	// cache
	
	private void loadCache() {
		// Called only from the constructor, which holds no lock. A loaded item replaces any
		// earlier entry with the same id.
		for (DownloadItem item : loadAll())
			downloads.put(item.getDownloadId(), item);
	}
	
	private List<DownloadItem> loadAll() {
		final SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
		// Reads the whole table with no selection or ordering. The cursor goes straight to the
		// mapper.
		final Cursor cursor = db.query("download", null, null, null, null, null, null);
		return DownloadInfoMapper.fromCursor(cursor);
	}
	
	private void initNextId() {
		final Set<Long> downloadIdSet = downloads.keySet(); 
		// One past the largest loaded key. For example, keys {3, 7} give 8, and an empty map gives
		// 0. This relies on loadCache having filled the map.
		nextId = downloadIdSet.isEmpty() ? 0L : Collections.max(downloadIdSet) + 1L;
	}
	
	private long nextId() {
		// Post-increment returns the current value and then advances it. add calls this under the
		// lock. The counter is static, so it is shared by every instance.
		return nextId++;
	}

	// sql update ops
	
	private static class UpdateStatus extends UpdateOperation {

		public UpdateStatus(long downloadId, int status, int errorCode) {
			// Matches the row by id and sets status and errorCode together. The class simple name
			// is passed as the operation's tag.
			super(UpdateStatus.class.getSimpleName(), "download", "id=?", downloadId, toValues(status, errorCode));
		}
		
		private static ContentValues toValues(int status, int errorCode) {
			ContentValues values = new ContentValues(2);
	        values.put("status", status);
	        values.put("errorCode", errorCode);
	        return values;
		}
		
	}
	
	private static class UpdateSize extends UpdateOperation {

		/**
		 * Same pattern as UpdateStatus, writing only the size column.
		 */
		public UpdateSize(long downloadId, long size) {
			super(UpdateSize.class.getSimpleName(), "download", "id=?", downloadId, toValues(size));
		}
		
		private static ContentValues toValues(long size) {
			ContentValues values = new ContentValues(1);
	        values.put("size", size);
	        return values;
		}
		
	}
	
	private static class UpdateDownloaded extends UpdateOperation {

		/**
		 * Writes only the downloaded column.
		 */
		public UpdateDownloaded(long downloadId, long bytesDownloadedSoFar) {
			super(UpdateDownloaded.class.getSimpleName(), "download", "id=?", downloadId, toValues(bytesDownloadedSoFar));
		}
		
		private static ContentValues toValues(long bytesDownloadedSoFar) {
			ContentValues values = new ContentValues(1);
	        values.put("downloaded", bytesDownloadedSoFar);
	        return values;
		}
		
	}
	
	private static class UpdatePath extends UpdateOperation {

		/**
		 * Writes only the path column.
		 */
		public UpdatePath(long downloadId, String path) {
			super(UpdatePath.class.getSimpleName(), "download", "id=?", downloadId, toValues(path));
		}
		
		private static ContentValues toValues(String path) {
			ContentValues values = new ContentValues(1);
	        values.put("path", path);
	        return values;
		}
		
	}

	// sql delete ops
	
	private static class DeleteDownload implements DbWriteQueue.Operation {

		private long id;

		public DeleteDownload(long id) {
			this.id = id;
		}

		/**
		 * Runs on the write queue, not when remove is called. The part and file stores'
		 * removeByDownload also clear their own caches and enqueue their own deletes at that
		 * point.
		 */
		@Override
		public void execute(SQLiteDatabase db) {
			new DeleteByValueOperation("download", "id", id).execute(db);
			DaoProvider.getDownloadPartDao().removeByDownload(id);
			DaoProvider.getDownloadFileDao().removeByDownload(id);
		}
	}

	// sql service
	
	private static void createTable(SQLiteDatabase db) {
		// id is INTEGER PRIMARY KEY, and inserts supply the id explicitly from nextId(). Every
		// other column is NOT NULL, so DownloadInfoMapper.toValues must fill all of them.
		db.execSQL("CREATE TABLE download ("
				+ "id INTEGER PRIMARY KEY"
		        + ",path TEXT NOT NULL"
		        + ",url TEXT NOT NULL"
		        + ",downloaded INTEGER NOT NULL"
		        + ",size INTEGER NOT NULL"
		        + ",status INTEGER NOT NULL"
		        + ",errorCode INTEGER NOT NULL"
		        + ");"
        );
	}
	private static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS download");
	}

	/**
	 * The authoritative copy for reads; guarded by LockHolder.lock.
	 */
	private Map<Long, DownloadItem> downloads = new HashMap<Long, DownloadItem>();
	private DbWriteQueue writer;

	private static long nextId;

	private DownloadDb() {
		writer = DbWriteQueue.getInstance();
		// Order matters: initNextId reads the map's keys, so running it before loadCache would
		// restart ids at 0 and collide with loaded rows.
		loadCache();
		initNextId();
	}

	public static void onCreate(SQLiteDatabase db) {
		createTable(db);
	}
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Rebuilds only when the old version is below 1. That drops every row; higher versions
		// keep the table as is.
		if (oldVersion < 1) {
			dropTable(db);
			createTable(db);
		}
	}
}
