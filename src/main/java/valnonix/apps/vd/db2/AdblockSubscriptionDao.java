/*
 * Persists adblock filter subscriptions. Table rows hold each subscription's name, attribution,
 * URL and two time values, while the downloaded filter text is stored separately through
 * FilterCache under the subscription's name. Row ids are assigned in memory, seeded from the
 * highest id found when the object is built, so inserts must go through this instance. Each update
 * method first changes the passed object and then writes the single changed column with a
 * synchronous database call on the caller's thread.
 */
package valnonix.apps.vd.db2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import valnonix.apps.vd.cache.FilterCache;
import valnonix.apps.vd.db.DbHelper;
import valnonix.apps.vd.db.mapper.SubscriptionMapper;
import valnonix.apps.vd.db.operation.InsertOperation;
import valnonix.apps.vd.db.operation.UpdateOperation;
import valnonix.apps.vd.cache2.TableChecker;
import valnonix.apps.vd.cache3.AdblockSubscription;

/**
 * Stores adblock filter subscriptions. The filter text lives in FilterCache, keyed by the
 * subscription's name.
 */
public class AdblockSubscriptionDao {
    private final static String TAG = "AdblockSubscriptionDao";

    private static final String KEY_TABLE_NAME = "adblock_subscriptions";
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_ATTRIBUTION = "attribution";
    private static final String KEY_URL = "url";
    private static final String KEY_LAST_UPDATE_TIME = "lastUpdateTime";
    private static final String KEY_EXPIRE_TIME = "expireTime";

    /**
     * Next row id to hand out; only the constructor seeds it, and only takeNextId advances it.
     */
    private long nextId = 0;

    private AdblockSubscriptionDao() {
        initNextId();
    }

    public synchronized void insert(AdblockSubscription entry) {
        entry.setRowId(takeNextId());
        ContentValues values = SubscriptionMapper.toValues(entry);
        new InsertOperation(KEY_TABLE_NAME, values).execute(DbHelper.getInstance().getWritableDatabase());
    }

    public synchronized void updateHomepage(AdblockSubscription subscription, String attribution) {
        subscription.setAttribution(attribution);
        updateString(subscription.getRowId(), KEY_ATTRIBUTION, subscription.getAttribution());
    }

    public synchronized void updateRedirectUrl(AdblockSubscription subscription, String url) {
        subscription.setUrl(url);
        updateString(subscription.getRowId(), KEY_URL, subscription.getUrl());
    }

    public synchronized void updateContent(AdblockSubscription subscription, String content) {
        subscription.touchLastUpdateTime();
        // The table keeps only the update time. The filter text itself is saved to FilterCache
        // under the subscription's name, the same key delete later uses to remove it.
        updateLong(subscription.getRowId(), KEY_LAST_UPDATE_TIME, subscription.currentTimeSeconds());

        FilterCache filterCache = new FilterCache();
        filterCache.saveFilter(subscription.getName(), content);
    }

    public synchronized void updateTtl(AdblockSubscription subscription, long expireTime) {
        subscription.setTtl(expireTime);
        updateLong(subscription.getRowId(), KEY_EXPIRE_TIME, subscription.getTtl());
    }

    public synchronized boolean exists(String url) {
        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();

        // Only the URL column is fetched, and the limit of "1" stops at the first match because
        // the result is just a yes or no.
        Cursor cursor = db.query(KEY_TABLE_NAME,
                new String[]{KEY_URL},
                KEY_URL + " =?",
                new String[]{url},
                null, null, null, "1");

        boolean exists = (cursor.getCount() > 0);
        cursor.close();

        return exists;
    }

    public synchronized List<AdblockSubscription> getAll() {
        return queryAll();
    }

    public synchronized void delete(AdblockSubscription subscription) {
        FilterCache filterCache = new FilterCache();
        // The cached filter text is removed before the row and is keyed by name, so two
        // subscriptions with the same name share one cache entry.
        filterCache.deleteFilter(subscription.getName());

        DbHelper.getInstance().getWritableDatabase().delete(
                KEY_TABLE_NAME,
                KEY_ID + "=?",
                new String[]{Long.toString(subscription.getRowId())});
    }

    private void initNextId() {
        // Starting from -1 makes an empty table yield id 0, and rows 0 and 4 yield 5. After
        // createSchema the default row holds id 0, so the first insert gets 1.
        long maxId = -1;
        List<AdblockSubscription> subscriptions = queryAll();
        for (AdblockSubscription subscription : subscriptions) {
            if (subscription.getRowId() > maxId)
                maxId = subscription.getRowId();
        }

        nextId = maxId + 1;
    }

    private long takeNextId() {
        return nextId++;
    }

    private static List<AdblockSubscription> queryAll() {
        Cursor cursor = DbHelper.getInstance().getReadableDatabase().query(
                KEY_TABLE_NAME,
                null, null, null, null, null, null);

        return SubscriptionMapper.fromCursor(cursor);
    }

    private void updateString(long rowId, String key, String value) {
        ContentValues values = new ContentValues(1);
        values.put(key, value);
        update(rowId, values);
    }

    private void updateLong(long rowId, String key, long value) {
        ContentValues values = new ContentValues(1);
        values.put(key, value);
        update(rowId, values);
    }

    private void update(long rowId, ContentValues values) {
        // Runs on the caller's thread through the shared writable connection, unlike the whitelist
        // and bookmark writes, which are queued.
        new UpdateOperation(TAG, KEY_TABLE_NAME, KEY_ID + "=?", rowId, values).execute(DbHelper.getInstance().getWritableDatabase());
    }

    private static void createTable(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE " + KEY_TABLE_NAME + " (" +
                KEY_ID + " INTEGER PRIMARY KEY," +
                KEY_NAME + " TEXT NOT NULL," +
                KEY_ATTRIBUTION + " TEXT NOT NULL," +
                KEY_URL + " TEXT NOT NULL," +
                KEY_LAST_UPDATE_TIME + " INTEGER NOT NULL," +
                KEY_EXPIRE_TIME + " INTEGER NOT NULL" +
                ");");
    }

    private static void dropTable(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + KEY_TABLE_NAME);
    }

    private static void insertDefaultSubscription(SQLiteDatabase database) {
        // The default row is written with id 0 directly, bypassing nextId. This runs while the
        // database is being opened, before any DAO has read its rows and seeded its counter.
        insertSubscription(database, new AdblockSubscription(0, "EasyList", "https://easylist.to", "https://easylist.to/easylist/easylist.txt"));
    }

    private static void insertSubscription(SQLiteDatabase database, AdblockSubscription subscription) {
        // Takes the open database as an argument instead of asking DbHelper, because the helper is
        // still opening it when this runs.
        ContentValues values = SubscriptionMapper.toValues(subscription);
        new InsertOperation(KEY_TABLE_NAME, values).execute(database);
    }

    public static void createSchema(SQLiteDatabase database) {
        createTable(database);
        insertDefaultSubscription(database);
    }

    public static void upgradeSchema(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Upgrades from versions 1 and 2 rebuild the table empty, and the default subscription is
        // added only if the table did not exist before. From 2 with an existing table, the old
        // rows are dropped and none is added; from 1 without the table, the default row comes
        // back. Files already at version 3 are untouched.
        if (3 > oldVersion) {
            boolean needToInsertEasyList = !TableChecker.tableExists(database, KEY_TABLE_NAME);
            dropTable(database);
            createTable(database);
            if (needToInsertEasyList)
                insertDefaultSubscription(database);
        }
    }
}
