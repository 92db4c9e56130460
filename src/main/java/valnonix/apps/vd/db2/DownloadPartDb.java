/*
 * Mirrors the file store for download parts: rows of "download_parts" keyed by (download id, part
 * id) are cached in a DownloadPartCache, and each change is queued on the shared writer.
 * Construction loads all rows and then removes every part group whose download id has no item in
 * the download store. All public methods lock LockHolder.lock.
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
import valnonix.apps.vd.cache2.DownloadPartCache;
import valnonix.apps.vd.db.lock.LockHolder;
import valnonix.apps.vd.db.mapper.ChunkMapper;
import valnonix.apps.vd.db.mapper.DbWriteQueue;
import valnonix.apps.vd.db.operation.DeleteByValueOperation;
import valnonix.apps.vd.db.operation.InsertOperation;
import valnonix.apps.vd.db.operation.UpdateOperation;
import valnonix.apps.vd.dm.model.DownloadItem;
import valnonix.apps.vd.dm.model.ProgressRecord;

public class DownloadPartDb {
	
	private DownloadDb downloads;
	private DownloadPartCache cache;
	private DbWriteQueue writer;

	private DownloadPartDb() {
		downloads = DaoProvider.getDownloadDao();
		cache = new DownloadPartCache();
		writer = DbWriteQueue.getInstance();
		loadCache();
		removeOrphans();
	}
	
	public boolean needsFlush() {
		synchronized (LockHolder.lock) {
			// Counts every operation pending in the shared queue, not just part writes. It is true
			// only above 50.
			return writer.pendingCount() > 50;
		}
	}
	
	public void addPart(ProgressRecord progress) {
		synchronized (LockHolder.lock) {
			// A part already cached is not inserted again, so the composite key is not hit twice.
			if (!cache.contains(progress)) {
				cache.add(progress);
		        writer.enqueue(new InsertOperation("download_parts", ChunkMapper.toValues(progress)));
		    }
		}
	}

	/**
	 * Updates the chunk columns of a cached part; unknown parts are ignored.
	 */
	public void updatePart(ProgressRecord progress) {
		synchronized (LockHolder.lock) {
			if (!cache.contains(progress)) {
				return;
			}
			cache.update(progress);
	    	// The queued update writes chunkStart, chunkPos and downloaded only. chunkSize and
	    	// nextChunkOff are not touched by it.
	    	writer.enqueue(new UpdatePartChunk(progress));
	    }
	}
	
	public boolean contains(long downloadId) {
		synchronized (LockHolder.lock) {
			return cache.hasDownloadId(downloadId);
		}
	}
	
	public List<ProgressRecord> getAll() {
		synchronized (LockHolder.lock) {
			return cache.getAll();
		}
	}

	public List<ProgressRecord> getByDownload(long downloadId) {
		synchronized (LockHolder.lock) {
			return cache.getByDownloadId(downloadId);
		}
	}
	
	public void removeByDownload(long downloadId) {
		synchronized (LockHolder.lock) {
			cache.removeByDownloadId(downloadId);
	        // One delete on the id column removes every part row of the download.
	        writer.enqueue(new DeleteByValueOperation("download_parts", "id", downloadId));
		}
	}
	
	// Init

	private static List<ProgressRecord> loadAll() {
		final SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
		final Cursor cursor = db.query("download_parts", null, null, null, null, null, null);
		return ChunkMapper.fromCursor(cursor);
	}
	
	private void loadCache() {
		for (ProgressRecord progress : loadAll())
			cache.add(progress);
	}
	
	// Maintenance
	
	private void removeOrphans() {
		// Orphan ids go into a set before any removal, so each group is deleted once however many
		// parts it has.
		final List<ProgressRecord> parts = getAll();
		final List<DownloadItem> downloads = this.downloads.getAll();
		final Set<Long> orphanDownloadIds = new HashSet<Long>(parts.size());
		for (ProgressRecord part : parts) {
			if (findOwner(downloads, part) == null)
				orphanDownloadIds.add(part.getDownloadId());
		}
		for (long orphanDownloadId : orphanDownloadIds)
			removeByDownload(orphanDownloadId);
	}

	private DownloadItem findOwner(List<DownloadItem> downloads, ProgressRecord part) {
		for (DownloadItem download : downloads)
			if (download.getDownloadId() == part.getDownloadId())
				return download;
		return null;
	}
	
	// Sql update ops

	private static long[] idsOf(ProgressRecord progress) {
		// The order matches the "id=? AND partId=?" placeholders.
		return new long[] {progress.getDownloadId(), progress.getPartId()};
	}
	
	private static class UpdatePartChunk extends UpdateOperation {

		private static final String TAG = "UpdatePartChunk";

		public UpdatePartChunk(ProgressRecord progress) {
			super(TAG, "download_parts", "id=? AND partId=?", idsOf(progress), toValues(progress));
		}
		
		private static ContentValues toValues(ProgressRecord progress) {
			ContentValues values = new ContentValues(2);
	        values.put("chunkStart", progress.getStart());
	        values.put("chunkPos", progress.getPosition());
	        values.put("downloaded", progress.getDownloaded());
	        return values;
		}
		
	}

	// Sql service
	
	private static void createTable(SQLiteDatabase db) {
		// The primary key (id, partId) allows many parts per download.
		db.execSQL("CREATE TABLE download_parts ("
				+ "id INTEGER NOT NULL"
		        + ",partId INTEGER NOT NULL"
		        + ",chunkStart INTEGER NOT NULL"
		        + ",chunkPos INTEGER NOT NULL"
		        + ",chunkSize INTEGER NOT NULL"
		        + ",nextChunkOff INTEGER NOT NULL"
		        + ",downloaded INTEGER NOT NULL"
		        + ",PRIMARY KEY (id, partId)"
		        + ");"
        );
	}
	private static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS download_parts");
	}

	public static void onCreate(SQLiteDatabase db) {
		createTable(db);
	}
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The threshold is 2, unlike the other stores, so upgrading from version 1 also wipes all
		// part rows.
		if (oldVersion < 2) {
			dropTable(db);
			createTable(db);
		}
	}

}
