/*
 * Serves bookmarks from an in-memory ItemCache that is filled once from the table, and pushes
 * changes to the database through the shared DbWriteQueue. Each public method changes the cache
 * first and then queues an operation object. The insert, delete and update operations also save or
 * delete the bookmark's icon file through IconStorage. Ids are assigned here, seeded from the
 * largest id in the cache.
 */
package valnonix.apps.vd.db2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import valnonix.apps.logging.Logger;
import valnonix.apps.vd.db.DbHelper;
import valnonix.apps.vd.db.mapper.DbWriteQueue;
import valnonix.apps.vd.db.mapper.BookmarkMapper;
import valnonix.apps.vd.cache2.IconStorage;
import valnonix.apps.vd.cache2.ItemCache;
import valnonix.apps.vd.cache3.BookmarkItem;

public class BookmarkDao {
    private static final String KEY_TABLE_NAME = "bookmark";
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_URL = "url";
    private static final String KEY_ICON = "icon";

    private ItemCache bookmarkCache = new ItemCache();
    private DbWriteQueue writer;
    /**
     * Static, unlike the cache, so it is shared across instances and is reseeded by each
     * constructor run.
     */
    private static long nextId;

    private BookmarkDao() {
        writer = DbWriteQueue.getInstance();
        // The cache must be filled before initNextId reads its ids; in the other order the counter
        // would start at 0 and reuse stored ids.
        loadCache();
        initNextId();
    }

    public synchronized void add(BookmarkItem bookmarkItem) {
        // Duplicate URLs are refused silently, so no id is used up and no row is written.
        if (!bookmarkCache.hasSameUrl(bookmarkItem)) {
            bookmarkItem.setId(takeNextId());
            bookmarkCache.addItem(bookmarkItem);
            // The queue receives copy() of the item rather than the object placed in the cache.
            writer.enqueue(new BookmarkInsertAction(bookmarkItem.copy()));
        }
    }

    public synchronized void updateIcon(long recordId, Bitmap icon) {
        if (bookmarkCache.hasId(recordId)) {
            bookmarkCache.setBitmap(recordId, icon);
            // The queued action holds the cached object itself, and its execute writes only the
            // icon file; the table row is not touched.
            writer.enqueue(new BookmarkUpdateAction(bookmarkCache.getItemById(recordId)));
        }
    }

    public synchronized BookmarkItem find(String url) {
        return bookmarkCache.getItemByUrl(url);
    }

    public synchronized List<BookmarkItem> getAll() {
        return bookmarkCache.getItems();
    }

    public synchronized void remove(BookmarkItem bookmarkItem) {
        // The caller's object is queued as is; the delete relies on its id and icon name.
        bookmarkCache.removeItem(bookmarkItem);
        writer.enqueue(new BookmarkDeleteAction(bookmarkItem));
    }

    private void loadCache() {
        List<BookmarkItem> items = queryAll();
        for (BookmarkItem bookmarkItem : items)
            bookmarkCache.addItem(bookmarkItem);
    }

    private void initNextId() {
        Set<Long> ids = bookmarkCache.getIds();
        // An empty cache gives 0, and ids 2 and 7 give 8.
        nextId = ids.isEmpty() ? 0 : Collections.max(ids) + 1;
    }

    private long takeNextId() {
        return nextId++;
    }

    private List<BookmarkItem> queryAll() {
        Cursor cursor = DbHelper.getInstance().getReadableDatabase().query(KEY_TABLE_NAME, null, null, null, null, null, null);
        return BookmarkMapper.fromCursor(cursor);
    }

    private static void createTable(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE " + KEY_TABLE_NAME + " (" +
                KEY_ID + " INTEGER PRIMARY KEY," +
                KEY_NAME + " TEXT NOT NULL," +
                KEY_URL + " TEXT NOT NULL," +
                KEY_ICON + " TEXT NOT NULL" +
                ");");
    }

    private static void dropTable(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + KEY_TABLE_NAME);
    }

    public static void createSchema(SQLiteDatabase database) {
        createTable(database);
    }

    public static void upgradeSchema(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only an oldVersion below 1 rebuilds this table, so upgrades from version 1 or 2 keep
        // every bookmark row.
        if (1 > oldVersion) {
            dropTable(database);
            createTable(database);
        }
    }

    private static class BookmarkInsertAction implements DbWriteQueue.Operation {
        private final static String TAG = "BookmarkInsertAction";
        private BookmarkItem item;

        public BookmarkInsertAction(BookmarkItem item) {
            this.item = item;
        }

        @Override
        public void execute(SQLiteDatabase database) {
            // SQLiteDatabase.insert returns -1 on failure; in that case the icon is not saved and
            // only an error is logged.
            long resultId = database.insert(KEY_TABLE_NAME, null, BookmarkMapper.toValues(item));

            if (resultId != -1) {
                IconStorage iconStorage = new IconStorage();
                iconStorage.saveIcon(item.getIconName(), item.getIcon());
            } else
                Logger.error(TAG, "Can't insert bookmark id == " + item.getId() + ", name: " + item.getTitle());
        }
    }

    private static class BookmarkDeleteAction implements DbWriteQueue.Operation {
        private BookmarkItem item;

        public BookmarkDeleteAction(BookmarkItem item) {
            this.item = item;
        }

        @Override
        public void execute(SQLiteDatabase database) {
            // The result of the row delete is not checked, and the icon file is deleted in every
            // case.
            database.delete(
                    KEY_TABLE_NAME,
                    KEY_ID + "=?",
                    new String[]{Long.toString(item.getId())});
            IconStorage iconStorage = new IconStorage();
            iconStorage.deleteIcon(item.getIconName());
        }
    }

    private static class BookmarkUpdateAction implements DbWriteQueue.Operation {
        private BookmarkItem item;

        public BookmarkUpdateAction(BookmarkItem item) {
            this.item = item;
        }

        @Override
        public void execute(SQLiteDatabase database) {
            IconStorage iconStorage = new IconStorage();
            iconStorage.saveIcon(item.getIconName(), item.getIcon());
        }
    }
}
