/*
 * Keeps browser history in a TrimmableList filled from the "history" table and capped by a size
 * from settings, and mirrors inserts, renames, trims and clears into the shared write queue. Its
 * methods synchronize on this instance, not on LockHolder.lock. Each new entry gets the next order
 * number from a static counter seeded from the loaded list. Whenever the list exceeds its limit,
 * the excess entries leave the cache and are deleted by URL in one composite operation.
 */
package valnonix.apps.vd.db2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import valnonix.apps.logging.Logger;
import valnonix.apps.vd.cache3.HistoryEntry;
import valnonix.apps.vd.common.Settings;
import valnonix.apps.vd.db.DbHelper;
import valnonix.apps.vd.cache2.TrimmableList;
import valnonix.apps.vd.db.mapper.DbWriteQueue;
import valnonix.apps.vd.db.mapper.HistoryMapper;
import valnonix.apps.vd.db.operation.CompositeOperation;
import valnonix.apps.vd.db.operation.DeleteAllOperation;
import valnonix.apps.vd.db.operation.DeleteByValueOperation;
import valnonix.apps.vd.db.operation.InsertOperation;
import valnonix.apps.vd.db.operation.UpdateOperation;

public class HistoryDb {

	private static final String TAG = "HistoryDb";

	public synchronized void saveRecord(HistoryEntry historyEntry) {
		// With history disabled, nothing is cached or queued.
		if (!Settings.isHistoryEnabled()) {
			Logger.warn(TAG, "Adding to browser history, but history is disabled in settings");
			return;
		}
		
		// The duplicate check comes before nextOrderNumber(), so a skipped entry uses no order
		// number.
		if (cache.contains(historyEntry))
			return;

		historyEntry.setId(nextOrderNumber());
		cache.addItem(historyEntry);
		writer.enqueue(new InsertOperation("history", HistoryMapper.toValues(historyEntry)));
		flushCache();
	}
	
	public synchronized void saveTitle(String url, String name) {
		final HistoryEntry historyEntry = cache.getItemByUrl(url);
		// An unknown URL or an unchanged name queues no write.
		if (historyEntry == null || historyEntry.getName().equals(name))
			return;

		cache.renameItem(url, name);
		writer.enqueue(new RenameEntry(url, name));
	}

	public synchronized List<HistoryEntry> getAll() {
		return cache.getItems();
	}

	public synchronized void deleteAll() {
		// nextOrderNumber is not reset, so numbering continues after a clear.
		cache.clear();
		// The queue runs in order, so a pending insert or rename runs before the delete-all and
		// cannot bring back a row; other tables' pending writes are kept.
		writer.enqueue(new DeleteAllOperation("history"));
	}
	
	public synchronized void trimToSize(int newSize) {
		// Lowering the limit makes flushCache delete the excess. Raising it deletes nothing.
		cache.setLimit(newSize);
		flushCache();
	}

	// Cache
	
	private void loadCache() {
		// The cache limit comes from settings when the cache is built; later changes come only
		// through trimToSize.
		cache = new TrimmableList(Settings.getBrowserHistorySize());
		for (HistoryEntry entry : queryAll()) {
			cache.addItem(entry);
		}
	}

	private List<HistoryEntry> queryAll() {
		final SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
		// Loads every row; the cache then applies its own limit as entries are added.
		final Cursor cursor = db.query("history", null, null, null, null, null, null);
		return HistoryMapper.fromCursor(cursor);
	}
	
	private void initNextOrderNumber() {
		// Needs the cache already loaded, so it must follow loadCache in the constructor.
		HistoryDb.nextOrderNumber = cache.nextId();
	}
	
	private int nextOrderNumber() {
		return HistoryDb.nextOrderNumber++;
	}

	private void flushCache() {
		// Returns at once while the list is within its limit.
		if (!cache.exceedsLimit()) return;
		
		CompositeOperation compositeOp = new CompositeOperation();
		for (HistoryEntry entry : cache.getExcess()) {
			// Each excess entry is removed from the cache by id and deleted from the table by url,
			// the table's primary key. All of the deletes are queued as one composite operation.
			cache.removeById(entry.getId());
			compositeOp.add(new DeleteByValueOperation("history", "url", entry.getUrl()));
		}
		writer.enqueue(compositeOp);
	}
	
	// Sql
	
	private static class RenameEntry extends UpdateOperation {

		public RenameEntry(String url, String newName) {
			// Matches the row by url and changes only its name.
			super(RenameEntry.class.getSimpleName(), "history", "url=?", url, toValues(newName));
		}
		
		private static ContentValues toValues(String name) {
			ContentValues values = new ContentValues(1);
			values.put("name", name);
			return values;
		}
		
	}

	private static void createTable(SQLiteDatabase db) {
		// url is the primary key and orderNumber is UNIQUE, so two rows can never share an order
		// number.
		db.execSQL("CREATE TABLE history ("
				+ "name TEXT NOT NULL,"
				+ "url TEXT PRIMARY KEY,"
				+ "orderNumber INTEGER NOT NULL UNIQUE);"
		);
	}
	private static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS history");
	}

	private TrimmableList cache;
	private DbWriteQueue writer;
	private static int nextOrderNumber;
	
	private HistoryDb() {
		writer = DbWriteQueue.getInstance();
		loadCache();
		initNextOrderNumber();
	}
	

	public static void onCreate(SQLiteDatabase db) {
		createTable(db);
	}
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only an old version below 1 drops and recreates the table, which loses all history.
		if (oldVersion < 1) {
			dropTable(db);
			createTable(db);
		}
	}

}
